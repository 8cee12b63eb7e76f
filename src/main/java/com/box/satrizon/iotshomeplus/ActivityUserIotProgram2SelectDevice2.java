package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.Header;

import app.device.DeviceRecord;
import app.device.NetClient;

/**
 * Lists devices and returns the tapped one's identity and accessory fields through setResult.
 */
public class ActivityUserIotProgram2SelectDevice2 extends Activity {
    Receive_Foreground foregroundReceiver;
    private byte iotType;
    private int connectStatus;
    DeviceRecord device;
    DeviceRecord device2;
    GuardedConnection.SessionData connection;
    ListView deviceList;
    private boolean dismissed;
    private DialogManager progressDialog;
    private boolean connected;
    private boolean noRelay;
    private boolean disabled;
    private int lastOrientation = -1;

    private class DeviceItem {
        public DeviceItem() {
            // Fixed sizes: 32 bytes for the name buffers and 11 for the accessory id.
            buffer = new byte[32];
            // forceValue starts at -1 and is returned as FORCE_VALUE unless it is changed first.
            forceValue = -1;
            accName = new byte[32];
            accId = new byte[11];
            identify = new Header();
        }

        public Header identify;
        public byte[] buffer;
        public byte forceValue;
        public boolean enabled;
        public byte accType;
        public byte[] accName;
        public byte[] accId;
    }

    private DeviceAdapter adapter;

    public ActivityUserIotProgram2SelectDevice2() {
        // These listener and handler objects are created but never kept.
        new DialogManager.TimeoutListener() {
            @Override
            public void onTimeout() {
                progressDialog.dismissProgress();
            }
        };

        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Result code 0 equals RESULT_CANCELED, so the starting activity gets no
                // selection.
                ActivityUserIotProgram2SelectDevice2.this.setResult(0);
                ActivityUserIotProgram2SelectDevice2.this.finish();
            }
        };

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        progressDialog.dismissProgress();
                        break;
                    default:
                        break;
                }
            }
        };

    }

    NetClient.RecvListener dataListener = new NetClient.RecvListener() {

        @Override
        public void onRecv(byte[] buffer, GuardedConnection.SessionData connection, int offset, int length) {

            // Byte 1 of the packet is read as the command, so a buffer shorter than two bytes
            // throws here.
            byte command = buffer[1];
        }

        @Override
        public void onLargeDataRecv(String fileName, int result, byte[] additional) {

        }

    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData connection, int result) {
            // The session and status are stored before loadDeviceList runs, so the load sees this
            // connection.
            ActivityUserIotProgram2SelectDevice2.this.connection = connection;
            connectStatus = result;

            loadDeviceList();
        }

        @Override
        public void onConnectFail(int payload, GuardedConnection.SessionData connection, int flag) {
        }

        @Override
        public void onLargeDataFail(String fileName, int result) {

        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            switch (id) {
                // Only the back image is handled; clicks from any other view do nothing.
                case    R.id.imgBack_user_common_list:
                    ActivityUserIotProgram2SelectDevice2.this.onBackPressed();
                    break;
            }

        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The click position indexes adapter.items directly, so the list rows must stay in the
            // same order as that list.
            DeviceItem selectedDevice = adapter.items.get(position);

            Intent intent = new Intent();

            // These extra keys are how the chosen device reaches the starting activity; whoever
            // reads the result must use the same names.
            intent.putExtra("IDENTIFY", selectedDevice.identify);
            intent.putExtra("DEVICE_NAME", selectedDevice.buffer);
            intent.putExtra("ACC_TYPE", selectedDevice.accType);
            intent.putExtra("ACC_NAME", selectedDevice.accName);
            intent.putExtra("ACC_ID", selectedDevice.accId);
            intent.putExtra("FORCE_VALUE", selectedDevice.forceValue);

            ActivityUserIotProgram2SelectDevice2.this.setResult(RESULT_OK, intent);
            ActivityUserIotProgram2SelectDevice2.this.finish();
        }
    };

}
