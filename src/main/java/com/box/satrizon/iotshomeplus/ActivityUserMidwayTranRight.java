/*
 * Changes the administrator to a new phone number entered on this screen. The user picks a zone
 * code from a spinner and types a number, and Next builds the full number and asks for
 * confirmation. Confirming starts a background thread that keeps resending a change request with
 * the stored user phone, the new number and the session timestamp, while an 8-second timed spinner
 * runs. Replies arrive through receiveListener, which ends polling and shows success or failure.
 * onResume connects through the NetClient singleton when kind is nonzero and onPause disconnects,
 * and the result code passed to finish tells the caller how the screen ended.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.PhoneNumberFormatter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;

import java.util.Arrays;

public class ActivityUserMidwayTranRight extends Activity {
    private DialogManager dialog;
    private Receive_Foreground foregroundReceiver;
    /**
     * True after the first onResume; onActivityResult clears it, so any later resume not preceded
     * by a result (for example returning from another app) finishes this screen with 0xFFFFFFB3.
     */
    private boolean returnedFromSub;
    private int lastOrientation = -1;
    /**
     * Tick count shared across poll threads and never reset when a new thread starts, so the first
     * send of a new thread waits until the count next wraps to 0.
     */
    private int pollCounter;
    /**
     * Volatile because the poll thread reads it while UI callbacks write it; every place that
     * interrupts the poll thread also sets it, since the interrupt flag is cleared when sleep is
     * interrupted.
     */
    private volatile boolean stopPolling;
    private Thread pollThread;
    /**
     * Connection type from the KIND extra; 0 skips connect and disconnect, and callbacks for any
     * other type are ignored.
     */
    private int kind;
    /**
     * Session for the connection, replaced by onConnectComplete; its timestamp is sent in requests
     * and matched against replies.
     */
    GuardedConnection.SessionData node;
    private SettingsStore accountStore;
    private String phoneNumber = "";
    private String[] zoneDescs;
    private String[] zoneCodes;
    Spinner spinner;
    EditTextByteLength phoneEditText;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that ended with 0xFFFFFFB3 passes the same code up and closes this screen; any
        // other result keeps the screen open and lets onResume reconnect.
        if(resultCode == 0xFFFFFFB3) {
            setResult(0xFFFFFFB3);
            finish();
        } else {
            returnedFromSub = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the orientation; nothing else here reads lastOrientation.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_midway_tranright);
        AppLogger.logInfo("ActivityUserMidwayTranRight", "onCreate");

        // NODE may be null if the extra is absent, and onConnectFail and the poll task read node.timestamp
        // without a null check.
        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        dialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        accountStore = new SettingsStore(getApplicationContext());

        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_midway_tranright);
        ImageView imgNext = (ImageView)findViewById(R.id.imgNext_user_midway_tranright);
        spinner = (Spinner)findViewById(R.id.spinnerPhone_user_midway_tranright);
        phoneEditText = (EditTextByteLength)findViewById(R.id.editPhone_user_midway_tranright);
        LinearLayout layout = (LinearLayout)findViewById(R.id.llayoutPhone_user_midway_tranright);
        returnedFromSub = false;
        zoneDescs = getResources().getStringArray(R.array.act_user_share_phone_zone_desc);
        zoneCodes = getResources().getStringArray(R.array.act_user_share_phone_zone_no);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, zoneDescs);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(zoneSelectedListener);
        spinner.setSelection(0);

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);

        imgNext.setClickable(true);
        imgNext.setOnClickListener(clickListener);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (accountStore != null) {
            accountStore.close();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        dialog.dismissProgress();
        stopPolling = true;
        if(pollThread != null && pollThread.isAlive()) {
            pollThread.interrupt();
        }
        // Must mirror the connect in onResume, which is likewise skipped when kind is 0.
        if (kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.stop();
        dialog.dismissAlert();
    }
    @Override
    protected void onResume() {
        super.onResume();
        stopPolling = false;
        if(returnedFromSub) {
            setResult(0xFFFFFFB3);
            finish();
        } else {
            returnedFromSub = true;
            foregroundReceiver.start();
            if (kind != 0) {
                NetClient.getInstance().connect(getApplicationContext(), node, kind, receiveListener, connectListener);
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    NetClient.RecvListener receiveListener = new NetClient.RecvListener() {

        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData node, int type, int param) {
            // Only messages for this screen's connection type are handled; types 1 and 3 also need
            // a session.
            if(type != kind) { return; }
            if (type == 1 && node == null) return;
            if (type == 3 && node == null) return;

            switch (data[1]) {
                case 0x00: {
                    // A 0x00 message counts only with subtype 126 on a kind 2 connection, and
                    // causes the failure dialog only when its status is 1 and its value equals the
                    // current session timestamp.
                    if (data[2] != 126 || kind != 2) {
                        return;
                    }
                    NetMessage msg = new NetMessage(data);
                    NetMessage.LargeRecord rv = new NetMessage.LargeRecord();
                    rv.fromBytes(msg.buffer);
                    if (rv.status == 1 && ActivityUserMidwayTranRight.this.node.timestamp == rv.value) {
                        dialog.dismissProgress();
                        dialog.setNegativeListener(closeListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true, getString(R.string.dialog_title_message),
                                ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                    }
                    break;
                }

                case 0x04: {
                    // Subtype 32 is taken as the reply to the change request; the spinner is
                    // dismissed before the status is checked.
                    if (data[2] != 32) {
                        return;
                    }

                    dialog.dismissProgress();

                    NetMessage msg = new NetMessage(data);

                    NetMessage.LargeRecord rv = new NetMessage.LargeRecord();
                    rv.fromBytes(msg.buffer);
                    if (rv.status == 0) {
                        // Success is shown only while the poll thread is still alive, so a
                        // repeated reply arriving after polling ended shows nothing more.
                        if (pollThread != null && pollThread.isAlive()) {
                            pollThread.interrupt();
                            stopPolling = true;

                            dialog.setNegativeListener(successListener);
                            dialog.setPositiveListener(null);
                            dialog.showAlert(false, getString(R.string.dialog_title_message), "變更管理者成功");
                        }
                    } else {
                        dialog.setNegativeListener(noopListener);
                        dialog.setPositiveListener(null);
                        dialog.showAlert(true, getString(R.string.dialog_title_message), "設定失敗");
                    }
                    break;
                }
            }
        }

        @Override
        public void onLargeDataRecv(String retkey, int classextend, byte[] data) {}
    };


    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int type) {
            if(type != kind) { return; }
            if(node == null) { return; }

            ActivityUserMidwayTranRight.this.node = node;

            // States 2 and 3 are accepted silently; any other state stops polling and shows the
            // error-mode dialog, which closes the screen.
            int serviceState = NetClient.getInstance().getServiceState();
            if(serviceState == 2 || serviceState == 3) {
                return;
            }

            stopPolling = true;
            if(pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
            }

            dialog.dismissProgress();
            dialog.setNegativeListener(closeListener);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_errormode));
        }

        @Override
        public void onConnectFail(int reason, GuardedConnection.SessionData node, int type) {
            if(node == null) { return; }
            // Ignores failures for another session timestamp or another connection type, so a
            // stale session cannot stop the current poll.
            if(node.timestamp != ActivityUserMidwayTranRight.this.node.timestamp || kind != type) { return; }

            stopPolling = true;
            if(pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();
            }
        }

        @Override
        public void onLargeDataFail(String retkey, int classextend) {}
    };

    AdapterView.OnItemSelectedListener zoneSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String no = zoneCodes[position];

            int nationNo = 0;
            try {
                // A code that does not parse stays 0 and is treated as numeric; for example "886"
                // gives phone input, while a negative code such as "-1" allows free text.
                nationNo = Integer.parseInt(no);
            } catch (NumberFormatException e) { }

            if(nationNo < 0) {
                phoneEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) { }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_midway_tranright: {
                    onBackPressed();
                    break;
                }
                case R.id.imgNext_user_midway_tranright: {
                    String str = phoneEditText.getText().toString();

                    // The empty check runs on the raw text before the zone code is added, so a
                    // zone code alone is never sent.
                    if(str.equals("")) {
                        Toast.makeText(getApplicationContext(),
                                "請輸入電話號碼", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String code = zoneCodes[spinner.getSelectedItemPosition()];
                    int nationNo = 0;
                    try {
                        nationNo = Integer.parseInt(code);
                    } catch (NumberFormatException e) { }

                    // A negative zone code means the typed text is used as is; otherwise the code
                    // is prefixed and the result normalized, and an empty normalized result is
                    // reported as a format error.
                    if(nationNo < 0) {
                        phoneNumber = phoneEditText.getText().toString();
                    } else {
                        phoneNumber = code + str;
                        phoneNumber = PhoneNumberFormatter.normalizePhoneNumber(phoneNumber, nationNo);
                    }

                    if(!phoneNumber.equals("")) {
                        // The listener set as negative here starts the change; the positive one
                        // does nothing.
                        dialog.setNegativeListener(confirmChangeListener);
                        dialog.setPositiveListener(noopListener);
                        dialog.showAlert(false, "警告", "將號碼變更為" + phoneNumber + "\n" +
                                "變更管理者可能會讓之前設定的分享資訊消失 " + " 是否繼續");
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "電話號碼格式有誤", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    };


    DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            setResult(0xFFFFFFB3);
            finish();
        }
    };

    DialogInterface.OnClickListener noopListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {

        }
    };


    DialogInterface.OnClickListener confirmChangeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // Stops any earlier poller and waits until it has exited, so only one thread sends
            // requests; stopPolling is cleared only afterwards, or the new thread would return at
            // once.
            if (pollThread != null && pollThread.isAlive()) {
                pollThread.interrupt();

                stopPolling = true;
                while (pollThread.isAlive()) { }
            }
            pollThread = null;
            stopPolling = false;

            pollThread = new Thread(pollTask);
            pollThread.start();

            dialog.setTimeoutListener(timeoutListener);
            // If no reply ends the wait within 8000 ms, timeoutListener shows the timeout dialog
            // instead.
            dialog.showSpinnerTimed(8 * 1000);
        }
    };

    DialogInterface.OnClickListener successListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // 0xFFFFFFFF is -1, the value of Activity.RESULT_OK, whereas closeListener finishes
            // with 0xFFFFFFB3.
            setResult(0xFFFFFFFF);
            finish();
        }
    };

    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialog.dismissProgress();
            dialog.setNegativeListener(closeListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
        }
    };

    // Resends the change-admin request on every 41st tick until stopped
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            while (true) {
                // Checked once more after the sleep so a stop requested during the 60 ms wait
                // sends nothing further.
                if (Thread.interrupted() || stopPolling) return;
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {

                }
                if (stopPolling) return;

                // At 60 ms per tick and a reset after 40, the request goes out about every 41 × 60
                // = 2460 ms, so roughly four times within the 8-second spinner.
                if (pollCounter == 0) {
                    NetMessage msg = new NetMessage();
                    msg.flags = (byte)0x04;
                    msg.flags2 = 0x1F;

                    NetMessage.ChainMessage chain = new NetMessage.ChainMessage();

                    // Both numbers become fixed 20-byte fields: shorter byte arrays are padded
                    // with zero bytes and longer ones are cut at 20.
                    chain.first.data = Arrays.copyOf(accountStore.getUserPhoneNumber().getBytes(), 20);
                    chain.second.data = Arrays.copyOf(phoneNumber.getBytes(), 20);
                    chain.value = node.timestamp;

                    msg.buffer = chain.toBytes();
                    msg.subtype = 48;

                    // The request uses type 0x04, flags2 0x1F and subtype 48; a reply with type
                    // 0x04 and subtype 32 is what receiveListener handles.
                    NetClient.getInstance().sendData(msg.toBytes());
                }

                pollCounter++;
                // Wraps the counter from 41 back to 0, which sets the next send tick.
                if(pollCounter > 40) {
                    pollCounter = 0;
                }
            }
        }
    };

}
