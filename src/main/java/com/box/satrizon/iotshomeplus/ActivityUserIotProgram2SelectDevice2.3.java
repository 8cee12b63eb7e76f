package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.util.ArrayList;

public class ActivityUserIotProgram2SelectDevice2 extends Activity {
    DeviceRecord controller;
    DeviceRecord device;
    ListView deviceList;
    GuardedConnection.SessionData connection;

    private int connectStatus;
    private DialogManager progressDialog;
    private Receive_Foreground foregroundReceiver;
    private boolean disabled;
    private boolean noRelay;
    private boolean connected;
    private boolean dismissed;
    private int lastOrientation = -1;
    private byte iotType;

    private DeviceAdapter adapter;

    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] netBuffer, GuardedConnection.SessionData connection, int connectionId, int netBufferLen) {
            byte msgTypeSub = netBuffer[1];
        }

        @Override
        public void onLargeDataRecv(String fendpointName, int len, byte[] buffData) {

        }
    };

    public class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ArrayList<DeviceItem> items;

        public DeviceAdapter(Context context, ArrayList<DeviceItem> items) {
            inflater = LayoutInflater.from(context);
            // A null list becomes an empty one, so getCount and getItem never see null.
            if (items == null) this.items = new ArrayList<>();
            else this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so it changes if items are reordered.
            return position;
        }

        class ViewHolder {
            TextView label;
            ImageView icon;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused. The holder caches both child views on the first inflate, so later
            // calls skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_iotprogram_device, null);
                holder = new ViewHolder();

                holder.icon = convertView.findViewById(R.id.imgIcon_item_iotprogram_device);
                holder.label = convertView.findViewById(R.id.txtName_item_iotprogram_device);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null entry is a placeholder row that shows the "no select" text and icon instead
            // of a device.
            DeviceItem item = items.get(position);
            if (item != null) {
                String text = NetworkUtils.bytesToString(item.accName);

                // Remote-type accessories show which remote button mode they are bound to
                if ((item.identify.port == 0x136 || item.identify.port == 0x142 || item.identify.port == 0x155 || item.identify.port == 0x15F || item.identify.port == 0x13F || item.identify.port == 0x140) && item.accType == 7)
                    if (item.forceValue == 2) text = text + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "1";
                    else if (item.forceValue == 3) text = text + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "2";
                    else if (item.forceValue == 4) text = text + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "3";
                    else if (item.forceValue == 5) text = text + " " + getString(R.string.act_user_iotprogram2_selcetdevice_remotenummode) + "4";

                holder.label.setText(text);
                if (item.enabled) holder.icon.setImageResource(R.drawable.img_hgboxrelay);
                else holder.icon.setImageResource(R.drawable.img_hgbox_sensor);
            } else {
                holder.label.setText(getString(R.string.act_user_iotprogram2_selcetdevice_noselect));
                holder.icon.setImageResource(R.drawable.img_select_icon00);
            }

            return convertView;
        }
    }

    /**
     * The name buffers are fixed at 32 bytes and data at 11 bytes. accName is converted to text
     * only for display.
     */
    private class DeviceItem {
        public boolean enabled;
        public byte accType;
        public NetMessage.DeviceIdentity identify = new NetMessage.DeviceIdentity();
        public byte[] deviceName = new byte[32];
        public byte[] accName = new byte[32];
        public byte[] data = new byte[11];
        /**
         * -1 means no remote mode is bound, so the row shows no mode suffix.
         */
        public byte forceValue = -1;

        public DeviceItem() {}
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the title bar back image triggers back navigation.
            if (v.getId() == R.id.imgBack_user_common_list) ActivityUserIotProgram2SelectDevice2.this.onBackPressed();
        }
    };

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The value stays -1 until the first configuration change arrives.
        if (lastOrientation != newConfig.orientation) lastOrientation = newConfig.orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_common_list);

        connection = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        // KIND defaults to 0, which means no connect or disconnect for this screen.
        connectStatus = getIntent().getIntExtra("KIND", 0);
        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
        controller = (DeviceRecord) getIntent().getSerializableExtra("SELECT_DEVICE");
        noRelay = getIntent().getBooleanExtra("NO_RELAY", false);
        disabled = getIntent().getBooleanExtra("NO_SENSOR", false);
        dismissed = getIntent().getBooleanExtra("IS_CONDITION", false);
        iotType = getIntent().getByteExtra("IOT_TYPE", (byte) 0x0A);

        progressDialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        connected = false;

        deviceList = findViewById(R.id.listviewMain_user_common_list);
        RelativeLayout layout = findViewById(R.id.rlayoutTitle_user_common_list);
        TextView txtTitle = findViewById(R.id.txtTitle_user_common_list);
        ImageView back = findViewById(R.id.imgBack_user_common_list);
        ImageView tool2 = findViewById(R.id.imgTool2_user_common_list);
        ImageView tool3 = findViewById(R.id.imgTool3_user_common_list);

        layout.setBackgroundResource(R.drawable.img_background_top);
        txtTitle.setText(getString(R.string.act_user_iotprogram_setting_select_device_title));
        tool2.setVisibility(View.INVISIBLE);
        tool3.setVisibility(View.INVISIBLE);

        // The list starts empty and is filled later through adapter.items.
        adapter = new DeviceAdapter(getApplicationContext(), null);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(itemClickListener);
        deviceList.setDivider(new ColorDrawable(Color.BLACK));
        deviceList.setDividerHeight(5);

        back.setClickable(true);
        back.setOnClickListener(backClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after creation (or after a child returned a result above -77) connects
        // and sets this flag. Any other resume finishes this screen with -77, so the caller also
        // closes.
        if (connected) {
            // -77 is within the range that onActivityResult passes up, so a chain of these screens
            // unwinds together.
            setResult(-77);
            finish();
        } else {
            connected = true;
            if (connection != null) {
                foregroundReceiver.register();
                // Connects only when KIND is nonzero. DEVICE must then be present, because its
                // endTime is read here.
                if (connectStatus != 0) NetClient.getInstance().connect(getApplicationContext(), connection, connectStatus, new long[] {device.endTime}, dataListener, connectListener);

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes at or below -77 are passed back up and close this screen too
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else
            connected = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnects under the same KIND check that guards connect in onResume, so a screen
        // opened with KIND 0 never touches the shared client.
        if (connectStatus != 0) NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        progressDialog.dismissAlert();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
