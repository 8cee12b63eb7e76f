/*
 * Shows one device's name and icon and sends up, pause and down commands for it through the shared
 * NetClient. The device, session node and connection kind come from the launching Intent. onResume
 * connects, and the connect listener finds the matching record in the node's list for that kind
 * and redraws. The receive listener then applies status packets that differ from deviceBackup, or
 * shows a failure alert. A connection failure starts one ConnectWaiter retry, and a failure after
 * that shows an alert whose dismissal finishes the screen with -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;

import java.util.ArrayList;

public class ActivityUserOverheaddoorConfig extends Activity {
    NetClient.RecvListener receiveListener;
    NetClient.ConnectListener connectListener;
    View.OnClickListener clickListener;
    DialogInterface.OnClickListener dismissListener;
    DialogHelper progressDialog;

    ImageView imgIcon, btnUp, btnDown, btnPause;
    TextView txtName;

    private ConnectWaiter reconnectTask;
    private DeviceIconLoader deviceIconHelper;

    /**
     * Set by the first onResume and cleared only by a result below -77 in onActivityResult, so a
     * return from the setup screen reconnects while any other second resume finishes the screen
     * with -77.
     */
    private boolean resumedOnce;
    private Receive_Foreground foregroundReceiver;
    private int orientation = -1;

    DeviceRecord device;
    GuardedConnection.SessionData node;
    /**
     * Connection kind taken from the Intent and replaced by onConnectComplete. A value of 0 turns
     * off connecting, disconnecting and sending; 1, 3 and 2 choose lineItems, frames and history
     * in onConnectComplete.
     */
    private int kind;
    /**
     * Snapshot of device at the last sync. Its sequence, macAddress and kind are the identity that
     * status packets must carry, and its state is what incoming status is compared against.
     */
    DeviceRecord deviceBackup;

    private void refreshDeviceView() {
        txtName.setText(device.name);
        // A count inside iconResIds picks a built-in icon; any other value, negative ones
        // included, tries a custom picture and falls back to icon 0 when that fails.
        if (device.count >= 0 && device.count < DeviceIconLoader.iconResIds.length) {
            imgIcon.setImageResource(DeviceIconLoader.iconResIds[device.count]);
        } else {
            if (!deviceIconHelper.loadPicture(this, imgIcon, device))
                imgIcon.setImageResource(DeviceIconLoader.iconResIds[0]);
        }
    }
    /**
     * Called only for kind 2, from onConnectComplete. It writes node.timestamp little-endian into
     * buffer bytes 0 to 7, so timestamp 0x0102 gives buffer[0]=0x02, buffer[1]=0x01 and zeros
     * after, and sends with kind 2 and node.mode.
     */
    private void sendPing(GuardedConnection.SessionData node) {
        if (node == null) return;
        NetMessage message = new NetMessage();
        message.flags2 = 0x7A;
        message.subtype = 0x08;
        long data = node.timestamp;
        message.buffer[0] = (byte)(data & 0xFF);
        message.buffer[1] = (byte)((data >> 8) & 0xFF);
        message.buffer[2] = (byte)((data >> 16) & 0xFF);
        message.buffer[3] = (byte)((data >> 24) & 0xFF);
        message.buffer[4] = (byte)((data >> 32) & 0xFF);
        message.buffer[5] = (byte)((data >> 40) & 0xFF);
        message.buffer[6] = (byte)((data >> 48) & 0xFF);
        message.buffer[7] = (byte)((data >> 56) & 0xFF);
        NetClient.getInstance().sendData(message.toBytes(), node, 2, node.mode);
    }
    /**
     * The index is the direction stored in reserveF: the buttons pass 1 for up, 0 for pause and 2
     * for down. The whole device state is copied into the status first so the packet carries its
     * identity; type is then set to 0x02.
     */
    private void sendControl(DeviceRecord device, byte index) {
        if (kind == 0) return;
        if (device == null) return;

        NetMessage message = new NetMessage();
        message.flags2 = 0x1D;
        NetMessage.ExtendedStatus status = new NetMessage.ExtendedStatus();
        device.storeToExtendedStatus(status);
        status.type = 0x02;
        status.reserveF = index; // 調整方向
        message.buffer = status.toBytes();
        message.subtype = 0x60;

        NetClient.getInstance().sendData(message.toBytes(), node, kind);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of -77 or lower finish this screen too and pass the same code on; any other
        // result clears resumedOnce so the next onResume reconnects instead of finishing.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else
            resumedOnce = false;
    }
    @Override
    public void onBackPressed() {
        // The device, possibly updated by status packets, goes back with RESULT_OK; with kind 0 or
        // no device the default back handling runs and no result Intent is set.
        if (kind != 0 && device != null && deviceBackup != null) {
            Intent intent = new Intent();
            intent.putExtra("DEVICE", device);
            setResult(RESULT_OK, intent);
            finish();
        } else
            super.onBackPressed();
    }
    @Override
    public void onConfigurationChanged(Configuration newconfig) {
        super.onConfigurationChanged(newconfig);
        // The orientation is only recorded, starting from -1.
        if (orientation != newconfig.orientation) {
            orientation = newconfig.orientation;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_overheaddoor_config);

        imgIcon = findViewById(R.id.imgIcon_user_overheaddoor_config);
        txtName = findViewById(R.id.txtName_user_overheaddoor_config);
        ImageView btnBack = findViewById(R.id.imgBack_user_overheaddoor_config);
        ImageView btnHome = findViewById(R.id.imgHome_user_overheaddoor_config);
        ImageView btnSetup = findViewById(R.id.imgSetup_user_overheaddoor_config);
        btnUp = findViewById(R.id.imgUp_user_overheaddoor_config);
        btnPause = findViewById(R.id.imgPause_user_overheaddoor_config);
        btnDown = findViewById(R.id.imgDown_user_overheaddoor_config);

        progressDialog = new DialogHelper(this);
        foregroundReceiver = new Receive_Foreground(this);
        deviceIconHelper = new DeviceIconLoader();

        receiveListener = new NetClient.RecvListener() {
            @Override
            public void onLargeDataRecv(String ip, int kind, byte[] data) {

            }
            @Override
            public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int hint) {
                // Packets for another connection kind are dropped, and kinds 1 and 3 also need a
                // session node. data[1] must be zero, and data[2] selects the packet type.
                if (kind != ActivityUserOverheaddoorConfig.this.kind) return;

                if (kind == 1 && node == null) return;
                if (kind == 3 & node == null) return;

                if (data[1] != (byte) 0x00) return;

                if (data[2] == (byte) 0x1C || data[2] == (byte) 0x42) {
                    // Type = 0x1C / 28 or 0x42 / 66
                    NetMessage message = new NetMessage(data);
                    NetMessage.ExtendedStatus status = new NetMessage.ExtendedStatus();
                    status.fromBytes(message.buffer);

                    // Status packets are accepted only when sessionId, timestamp and flags match
                    // the backup's sequence, macAddress and kind. Packets for any other device are
                    // ignored.
                    if (!(status.header.sessionId == deviceBackup.sequence && status.header.timestamp == deviceBackup.macAddress && status.header.flags == deviceBackup.kind)) return;

                    if (status.header.port != 12) return;

                    // The status is decoded into a throwaway record first. Only a state that
                    // differs from deviceBackup is loaded into device, snapshotted again and
                    // redrawn, so repeats of the same status cause no redraw.
                    DeviceRecord reserved = new DeviceRecord((short) 0);
                    reserved.loadFromExtendedStatus(status);
                    if (!reserved.matches(deviceBackup)) {
                        device.loadFromExtendedStatus(status);
                        deviceBackup = device.copy();
                        refreshDeviceView();
                    }

                } else if (data[2] == (byte) 0x76) {
                    // Type = 0x76 / 118
                    NetMessage message = new NetMessage(data);
                    NetMessage.FlagBlock errormessage = new NetMessage.FlagBlock();
                    errormessage.fromBytes(message.buffer);

                    // Only a flag block with flag 0 addressed to this device's sequence and
                    // macAddress counts as a failure. The spinner closes and fail text 4 is shown,
                    // and its negative button finishes the screen with -77.
                    if (errormessage.flag != 0) return;
                    if (device.sequence != errormessage.header.sessionId || device.macAddress != errormessage.header.timestamp) return;

                    progressDialog.dismissProgress();
                    progressDialog.setNegativeListener(dismissListener);
                    progressDialog.setPositiveListener(null);
                    progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                } else if (data[2] == (byte) 0x7E) {
                    // Type = 0x7E / 126
                    if (ActivityUserOverheaddoorConfig.this.kind != 2) return;
                    // Handled only for kind 2: the record must have minor 1 and carry the
                    // session's timestamp as id before the same alert as 0x76 is shown.
                    NetMessage message = new NetMessage(data);
                    NetMessage.LargeRecord errormessage = new NetMessage.LargeRecord();
                    errormessage.fromBytes(message.buffer);

                    if (errormessage.minor != 1) return;
                    if (errormessage.id != ActivityUserOverheaddoorConfig.this.node.timestamp) return;

                    progressDialog.dismissProgress();
                    progressDialog.setNegativeListener(dismissListener);
                    progressDialog.setPositiveListener(null);
                    progressDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
            }
        };
        connectListener = new NetClient.ConnectListener() {
            @Override
            public void onLargeDataFail(String ip, int kind) {

            }
            @Override
            public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
                if (node == null) return;

                // Clearing the retry means a later failure on this connection counts as a first
                // failure again and may start a new ConnectWaiter.
                ActivityUserOverheaddoorConfig.this.reconnectTask = null;
                progressDialog.dismissProgress();
                ActivityUserOverheaddoorConfig.this.node = node;
                ActivityUserOverheaddoorConfig.this.kind = kind;

                ArrayList<DeviceRecord> set = null;
                if (kind == 1) set = node.lineItems;
                else if (kind == 3) set = node.frames;
                else if (kind == 2) set = node.history;

                if (set != null) {
                    // The first record matching sequence, macAddress and kind is assigned into
                    // device. If none matches, the copy from the Intent stays as it is.
                    for (DeviceRecord item : set)
                        if (item.sequence == device.sequence && item.macAddress == device.macAddress && item.kind == device.kind) {
                            device.assign(item);
                            deviceBackup = device.copy();
                            refreshDeviceView();
                            break;
                        }
                }

                int state = NetClient.getInstance().getServiceState();
                // Service states 2 and 3 are accepted, and kind 2 also gets a ping unless
                // node.dirty. Any other state shows the error-mode alert, which finishes the
                // screen.
                if (state == 2 || state == 3) {
                    if (ActivityUserOverheaddoorConfig.this.kind == 2) {
                        if (!node.dirty)
                            sendPing(node);
                    }
                    return;
                }
                progressDialog.setNegativeListener(dismissListener);
                progressDialog.setPositiveListener(null);
                progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
            }
            @Override
            public void onConnectFail(int errormessage, GuardedConnection.SessionData node, int kind) {
                if (node == null) return;
                // Failures for another session timestamp or another kind are ignored.
                if (node.timestamp != ActivityUserOverheaddoorConfig.this.node.timestamp) return;
                if (ActivityUserOverheaddoorConfig.this.kind != kind) return;

                // A failure while a reconnect attempt exists is final; it is marked by an offset of 10000
                if (reconnectTask != null)
                    errormessage += 10000;

                // For example, a first failure with code 3 and no retry starts a ConnectWaiter
                // with 3. If that retry also fails with 3 while reconnectTask is still set, the
                // code becomes 10003 and fail text 3 is shown.
                if (errormessage >= 10000) {
                    progressDialog.dismissProgress();
                    progressDialog.setNegativeListener(dismissListener);
                    progressDialog.setPositiveListener(null);
                    progressDialog.showAlert(true, getString(R.string.dialog_title_message),
                            ConnectFailText.getConnectFailText(getApplicationContext(), errormessage - 10000));
                } else {
                    // While a retry is running, further failures are absorbed, and the spinner is
                    // shown only if it is not already up.
                    if (reconnectTask != null && reconnectTask.isRunning()) return;
                    if (!progressDialog.isProgressShowing()) {
                        progressDialog.showSpinner();
                    }

                    // The device macAddress is passed as a one-element array, as in onResume.
                    long[] data = {device.macAddress};
                    reconnectTask = new ConnectWaiter(ActivityUserOverheaddoorConfig.this, errormessage, ActivityUserOverheaddoorConfig.this.node, ActivityUserOverheaddoorConfig.this.kind, data, receiveListener, connectListener);
                    reconnectTask.start();
                }
            }
        };
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.imgBack_user_overheaddoor_config:
                        onBackPressed();
                        break;
                    case R.id.imgHome_user_overheaddoor_config:
                        // -77 is the value that onActivityResult here treats as finish and pass
                        // on.
                        setResult(-77);
                        finish();
                        break;
                    case R.id.imgSetup_user_overheaddoor_config:
                        // The setup screen gets the device, node and kind. Request code 42 is not
                        // checked, so only its result code matters.
                        Intent intent_setup = new Intent(ActivityUserOverheaddoorConfig.this, ActivityUserDoorbellVersion.class);
                        intent_setup.putExtra("DEVICE", device);
                        intent_setup.putExtra("NODE", node);
                        intent_setup.putExtra("KIND", kind);
                        startActivityForResult(intent_setup, 42);
                        break;
                    case R.id.imgUp_user_overheaddoor_config:
                        sendControl(device, (byte) 1);
                        break;
                    case R.id.imgPause_user_overheaddoor_config:
                        sendControl(device, (byte) 0);
                        break;
                    case R.id.imgDown_user_overheaddoor_config:
                        sendControl(device, (byte) 2);
                        break;
                }
            }
        };
        dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(-77);
                finish();
            }
        };

        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        kind = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        // The snapshot is taken at once because the receive filter reads deviceBackup. The Intent
        // must carry a DEVICE, since copy is called on it.
        deviceBackup = device.copy();

        resumedOnce = false;

        // Each kind reads a different node field. The setup button stays visible only when
        // mainActive is set or that field equals 1.
        byte props = 0;
        if (kind == 1) props = node.kind;
        else if (kind == 2) props = node.flags;
        else if (kind == 3) props = node.level;
        if ((ApplicationIOTNoGroup.getInstance().mainActive ? (byte) 1 : props) != 1)
            btnSetup.setVisibility(View.INVISIBLE);

        // With kind 0 a fixed name is shown and no icon is loaded.
        if (kind == 0)
            txtName.setText("\u9435\u6372\u95801\u865f");
        else
            refreshDeviceView();

        btnBack.setClickable(true);
        btnBack.setOnClickListener(clickListener);
        btnHome.setClickable(true);
        btnHome.setOnClickListener(clickListener);
        btnSetup.setClickable(true);
        btnSetup.setOnClickListener(clickListener);
        btnUp.setClickable(true);
        btnUp.setOnClickListener(clickListener);
        btnPause.setClickable(true);
        btnPause.setOnClickListener(clickListener);
        btnDown.setClickable(true);
        btnDown.setOnClickListener(clickListener);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loader's cached pictures and bitmap for good.
        deviceIconHelper.clearCache();
        deviceIconHelper.releaseBitmap();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops the connection and stops any retry, so no ConnectWaiter
        // callback runs while paused; onResume connects again. Alerts are dismissed last.
        progressDialog.dismissProgress();
        if (kind != 0)
            NetClient.getInstance().disconnect();

        foregroundReceiver.unregister();
        deviceIconHelper.clearCache();

        if (reconnectTask != null) {
            reconnectTask.stop();
            reconnectTask = null;
        }

        progressDialog.dismissAlert();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // A second resume without a cleared flag ends the screen; see resumedOnce.
        if (resumedOnce) {
            setResult(-77);
            finish();
            return;
        } else
            resumedOnce = true;

        foregroundReceiver.register();

        if (kind != 0) {
            // The device macAddress goes to connect as a one-element array, the same form the
            // retry in onConnectFail uses. Results arrive through connectListener.
            long[] data = {device.macAddress};
            NetClient.getInstance().connect(getApplicationContext(), node, kind, data, receiveListener, connectListener);
        }
    }
    @Override
    protected void onStart() {
        // Adds nothing to the default start handling.
        super.onStart();
    }

}
