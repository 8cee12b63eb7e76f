/*
 * Lets the user switch one setting of an IoT program on or off, writes it into the
 * NetMessage.ProgramPacket's qos, and moves the packet on. In edit mode the packet goes straight
 * back to the caller. Otherwise it goes forward to ActivityUserIotProgram2SetSchedule. Device,
 * node, kind and program arrive as the DEVICE, NODE, KIND and IOTPROG extras and are forwarded
 * under the same keys. While the screen is in front and kind is nonzero, onResume connects through
 * the NetClient singleton with recvListener and onPause disconnects. A packet that recvListener
 * matches raises a disconnect alert whose button ends the screen with result -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.DeviceRecord;
import app.device.NetClient;

public class ActivityUserIotProgram2SetNotify extends Activity {
    /**
     * Session handed in by the NODE extra. Its timestamp is what incoming '~' records are compared
     * with, and it is forwarded to the next screen as is.
     */
    GuardedConnection.SessionData node;
    /**
     * Connection kind from KIND, 0 by default. With 0 no connection is opened and device is
     * replaced by a blank record; the value also filters which callbacks recvListener accepts.
     */
    private int kind;
    private DeviceRecord device;
    private NetMessage.ProgramPacket iotProgram;

    ToggleButton enableToggle;

    private DialogHelper loadingDialog;

    private Receive_Foreground foregroundReceiver;
    /**
     * True from onResume until a child screen returns a result. If onResume finds it still true,
     * the screen came back without such a result and exits with -77.
     */
    private boolean resultPending;

    private boolean editMode;
    private int orientation = -1;

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] buf, GuardedConnection.SessionData node, int kind, int errcode) {
            if(kind != ActivityUserIotProgram2SetNotify.this.kind) return; // this is not the callback we're looking for

            // Kinds 1 and 3 need a node in the callback; kind 2 is let through without one.
            if(kind == 1 && (node == null)) return;
            if(kind == 3 && (node == null)) return;

            if(buf[1] != 0 || buf[2] == 28 || buf[2] == 'B') return; // not traffic we're looking for

            // On kind 2 a '~' packet is read as a LargeRecord. It raises the alert only when minor
            // is 1 and its id equals the timestamp of the node this screen was given; every other
            // '~' packet on kind 2 is dropped here.
            if(buf[2] == '~' && kind == 2) {
                NetMessage largePkt = new NetMessage(buf);
                NetMessage.LargeRecord record = new NetMessage.LargeRecord();
                record.fromBytes(largePkt.buffer);

                if(record.minor != 1) return;

                if(record.id != ActivityUserIotProgram2SetNotify.this.node.timestamp) {
                    return;
                }
                // Any progress spinner is closed first. Then the listeners are rebound so the
                // alert's negative button runs dialogListener and the alert has no positive
                // action.
                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(dialogListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true,
                        getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
                return;
            }
            // Otherwise only 'v' packets count, and only with flag 0 and a header naming this
            // device's sequence and macAddress.
            if(buf[2] != 'v') return;

            NetMessage statusPacket = new NetMessage(buf);
            NetMessage.FlagBlock flags = new NetMessage.FlagBlock();
            flags.fromBytes(statusPacket.buffer);

            if(flags.flag != 0) return;

            if(device.sequence != flags.header.sessionId || device.macAddress != flags.header.timestamp) {
                return;
            }

            loadingDialog.dismissProgress();
            loadingDialog.setNegativeListener(dialogListener);
            loadingDialog.setPositiveListener(null);
            loadingDialog.showAlert(true,
                    getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
        }

        @Override
        public void onLargeDataRecv(String filename, int gid, byte[] data) {

        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.imgBack_user_iotprogram2_set_notify:  // Back
                    {
                        onBackPressed();
                    }
                    break;

                case R.id.imgNext_user_iotprogram2_set_notify: // Next
                    {
                        // Checked stores 1 and unchecked stores 0. A stored qos such as 2 shows as
                        // checked in refreshToggle and so leaves this screen as 1.
                        if(enableToggle.isChecked())
                            iotProgram.qos = 1;
                        else
                            iotProgram.qos = 0;

                        // In edit mode the program goes back to the caller with RESULT_OK under
                        // the same extra keys, and no further screen is opened.
                        if(editMode) {
                            Intent nextIntent = new Intent();
                            nextIntent.putExtra("DEVICE", device);
                            nextIntent.putExtra("NODE", node);
                            nextIntent.putExtra("KIND", kind);
                            nextIntent.putExtra("IOTPROG", iotProgram);
                            setResult(RESULT_OK, nextIntent);
                            finish();
                        } else {
                            Intent nextIntent = new Intent(ActivityUserIotProgram2SetNotify.this, ActivityUserIotProgram2SetSchedule.class);
                            nextIntent.putExtra("DEVICE", device);
                            nextIntent.putExtra("NODE", node);
                            nextIntent.putExtra("KIND", kind);
                            nextIntent.putExtra("IOTPROG", iotProgram);
                            startActivityForResult(nextIntent, 61);
                        }
                    }

                    break;
            }
        }
    };

    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any button of the alert ends the screen with -77. That is the code these screens
            // pass up through onActivityResult to close each earlier step.
            setResult(-77);
            finish();
        }
    };

    private void refreshToggle() {
        if(iotProgram.qos != 0) enableToggle.setChecked(true);
        else enableToggle.setChecked(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes at or below -77 are passed up unchanged and close this screen too, without
        // clearing resultPending, so a chain of screens unwinds one by one.
        if(resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
        resultPending = false;
        switch(requestCode) {
            case 61:
                // A reply to request 61 reaches this screen's caller only when it is RESULT_OK
                // with data. The intent is copied whole, so the next screen's IOTPROG and other
                // extras reach the caller; any other reply leaves this screen open.
                if(resultCode == RESULT_OK && data != null) {
                    Intent nextIntent = new Intent(data);
                    setResult(RESULT_OK, nextIntent);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        if(orientation != newConfiguration.orientation) {
            orientation = newConfiguration.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_iotprogram2_set_notify);

        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        iotProgram = (NetMessage.ProgramPacket) getIntent().getSerializableExtra("IOTPROG");

        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);

        // With kind 0 any DEVICE extra is replaced by a blank record built from 0, and that record
        // is what Next forwards.
        if(kind == 0) {
            device = new DeviceRecord((short) 0);
        }

        loadingDialog = new DialogHelper(this);
        loadingDialog.setNegativeListener(dialogListener);

        foregroundReceiver = new Receive_Foreground(this);

        enableToggle = (ToggleButton) findViewById(R.id.tbtnEnable_user_iotprogram2_set_notify);

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_iotprogram2_set_notify);
        ImageView imgNext = (ImageView) findViewById(R.id.imgNext_user_iotprogram2_set_notify);

        // Starts false so the first onResume connects instead of leaving.
        resultPending = false;
        refreshToggle();

        imgBack.setOnClickListener(clickListener);
        imgNext.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume's setup: no spinner or alert outlives the pause, and the connection
        // opened for a nonzero kind is closed so the next onResume can open it again.
        loadingDialog.dismissProgress();
        if(kind != 0) {
            NetClient.getInstance().disconnect();
        }
        foregroundReceiver.unregister();
        loadingDialog.dismissAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resumed again without a result from the next screen: leave the flow
        if(resultPending) {
            setResult(-77);
            finish();
            return;
        }

        resultPending = true;
        foregroundReceiver.register();
        if(kind != 0) {
            long[] ids = new long[1];
            // The id given to connect is device.macAddress, the same value incoming status headers
            // are checked against.
            ids[0] = device.macAddress;
            // No connect listener is passed; this screen only reacts to received packets.
            NetClient.getInstance().connect(getApplicationContext(), node, kind, ids, recvListener, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
