/*
 * Lets the user pick one device and returns it to the caller. onResume opens a NetClient
 * connection, and when it completes, cached entries with a non-zero userRight and one of three
 * deviceTypeCode values are appended to the adapter's devices list. Tapping a row returns its
 * DeviceRecord under DEVICE with RESULT_OK and closes the screen. It shares the -77 lifecycle rule
 * with the memo list: a resume with no child result ends this screen, and codes of -77 or below
 * from a child are passed up. Row icons come from DeviceIconLoader, whose cache is cleared on
 * pause and on destroy.
 */
package com.box.satrizon.iotshomeplus.sbir;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;

import java.util.ArrayList;

public class ActivityUserSBIR1FriendMemoSelectDevice extends Activity {

    //============================================================
    // Control: Value
    //============================================================
    private DeviceIconLoader iconLoader;

    //============================================================
    // UI
    //============================================================
    ListView listView;
    /**
     * Empty until a connection completes, then filled by connectListener from NetClient's task
     * cache.
     */
    private DeviceAdapter adapter;

    //============================================================
    // Variable: UI, Misc
    //============================================================
    private int orientation = -1;

    //============================================================
    // Listener
    //============================================================
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String phone, int err_code, byte[] bs){}
        @Override
        public void onRecv(byte[] bs, GuardedConnection.SessionData sessionData, int i, int i1) {
            // Reads index 1, so each frame must be at least two bytes long.
            byte STX = bs[1];
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData data, int ok_connections) {
            // Each completed connection walks the whole task cache, appends the matching entries
            // and refreshes the list once at the end.
            for(CacheItem item : NetClient.getInstance().getTasks())
            {
                // The entry's key is dereferenced without a check, so each cached entry must carry
                // a DeviceRecord.
                DeviceRecord key = item.key;
                // Entries whose userRight is 0 are skipped.
                if(key.userRight == 0)
                    continue;
                short code = key.deviceTypeCode;
                // Only these three deviceTypeCode values are offered for selection.
                if(code == 0x012e || code == 0x0134 || code == 0x0131)
                    adapter.devices.add(item);
            }

            adapter.notifyDataSetChanged();
        }
        @Override
        public void onConnectFail(int ok_connections, GuardedConnection.SessionData data, int err_code){}
        @Override
        public void onLargeDataFail(String fail, int err_code){}
    };

    View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.imgBack_user_common_list:
                    ActivityUserSBIR1FriendMemoSelectDevice.this.onBackPressed();
                    break;

                default:
                    break;
            }
        }
    };


    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows with a null entry or key ignore the tap and leave the screen open.
            CacheItem item = adapter.devices.get(position);
            if(item == null || item.key == null)
                return;
            Intent intent = new Intent();
            // The caller reads the chosen DeviceRecord from the DEVICE extra of the RESULT_OK
            // intent.
            intent.putExtra("DEVICE", item.key);
            ActivityUserSBIR1FriendMemoSelectDevice.this.setResult(RESULT_OK, intent);
            ActivityUserSBIR1FriendMemoSelectDevice.this.finish();
        }
    };

    //============================================================
    // Dialog
    //============================================================
    private Receive_Foreground foregroundReceiver;
    private DialogManager dialog;
    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        }
    };

    /**
     * Ends the screen as cancelled whenever a dialog button is wired to this listener.
     */
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            ActivityUserSBIR1FriendMemoSelectDevice.this.setResult(RESULT_CANCELED);
            ActivityUserSBIR1FriendMemoSelectDevice.this.finish();
        }
    };

    /**
     * On timeout the progress display is dismissed and no alert is shown.
     */
    private DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialog.dismissProgress();
        }
    };

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled, and it just dismisses the progress display.
            if (msg.what == 0) {
                dialog.dismissProgress();
            }
        }
    };

    /**
     * Same rule as the memo list: set in onResume, cleared when a child returns, and still true on
     * a resume means no child returned, so the screen finishes.
     */
    private boolean isResultPending;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child's code of -77 or below is returned as-is and this screen finishes, passing the
        // unwind up.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            // Any other child result only clears the flag; its data is not read.
            isResultPending = false;

        }
    }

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
        setContentView(R.layout.activity_user_common_list);
        AppLogger.logInfo("ActivityUserSBIR1FriendMemoSelectDevice", "onCreate");

        //============================================================
        // Control: UI
        //============================================================
        iconLoader = new DeviceIconLoader();
        dialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);

        //============================================================
        // Variables
        //============================================================
        isResultPending = false;

        listView = (ListView)findViewById(R.id.listviewMain_user_common_list);

        RelativeLayout rlayoutTitle = (RelativeLayout)findViewById(R.id.rlayoutTitle_user_common_list);
        TextView textViewTitle = (TextView)findViewById(R.id.txtTitle_user_common_list);
        ImageView imageViewBack = (ImageView)findViewById(R.id.imgBack_user_common_list);
        ImageView imageViewTool2 = (ImageView)findViewById(R.id.imgTool2_user_common_list);
        ImageView imageViewTool3 = (ImageView)findViewById(R.id.imgTool3_user_common_list);

        // Header gets its own background image; both tool icons are hidden, so back is the only
        // header action.
        rlayoutTitle.setBackgroundResource(R.drawable.img_background_top);
        textViewTitle.setText("選擇裝置");

        imageViewTool2.setVisibility(View.INVISIBLE);
        imageViewTool3.setVisibility(View.INVISIBLE);

        // Starts with an empty list; rows appear only after onConnectComplete fills it.
        adapter = new DeviceAdapter(getApplicationContext(), null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Five-pixel black dividers between device rows.
        listView.setDivider(new ColorDrawable(0xff000000)); // black
        listView.setDividerHeight(5);

        imageViewBack.setClickable(true);
        imageViewBack.setOnClickListener(backListener);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        iconLoader.clearCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        dialog.dismissAll();

        // Clearing the cache on pause as well means icons are loaded again after the screen
        // resumes.
        iconLoader.clearCache();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed without a child activity having returned: leave this screen
        if (isResultPending) {
            // Returns -77 so the caller, whose onActivityResult treats codes of -77 or below as an
            // unwind, also finishes.
            setResult(-77);
            finish();
        } else {
            isResultPending = true;
            foregroundReceiver.register();

            GuardedConnection.SessionData data = new GuardedConnection.SessionData();
            // A successful connect reaches onConnectComplete, which fills the device list.
            NetClient.getInstance().connect(getApplicationContext(), data, 0, dataListener, connectListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    //==================================================
    // Structure
    //==================================================

    public class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * Public so connectListener and the item click handler can read and change it; callers
         * must notify after changes.
         */
        public ArrayList<CacheItem> devices;


        public DeviceAdapter(Context context, ArrayList<CacheItem> array) {
            inflater = LayoutInflater.from(context);
            // A null list becomes an empty one, so getCount and get never see null.
            if (array == null)
                devices = new ArrayList<CacheItem>();
            else
                devices = array;
        }


        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_iotprogram_device, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.imgIcon_item_iotprogram_device);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.txtName_item_iotprogram_device);

                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            CacheItem item = devices.get(position);

            if(item != null)
            {
                String sName = item.key.name;
                // An empty name falls back to the type name that DeviceLabels gives for the
                // deviceTypeCode; the name must not be null.
                if (sName.equals(""))
                    sName = DeviceLabels.getDeviceTypeName(getApplicationContext(), item.key.deviceTypeCode);

                holder.nameView.setText(sName);
            }
            else
                holder.nameView.setText("未選定裝置");


            // The loader fills the holder's ImageView with the icon for this row's DeviceRecord; a
            // recycled row reuses the same ImageView.
            iconLoader.loadIcon(ActivityUserSBIR1FriendMemoSelectDevice.this, holder.iconView, item.key);
            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            TextView nameView;
        }


    }
}
