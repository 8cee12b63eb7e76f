/*
 * Lists the external devices kept in the device database and lets the user add, edit or delete
 * them. onStart reloads every record into DeviceAdapter's list, so changes saved on the add/edit
 * screen appear when this screen comes back. The add button opens that screen empty. The
 * long-press menu's edit item opens it with the record's fields as extras, and its delete item
 * asks for confirmation before removing the record from both the store and the list. The same
 * resultPending and -77 handling as the add screen closes this screen when a child returns -77 or
 * lower, or when it resumes with no child result.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.database.DeviceInfo;
import com.box.satrizon.netservice.database.IotDeviceDatabase;

import app.device.DeviceRecord;
import app.util.AppLogger;

import java.util.ArrayList;

public class ActivityUserExternalList extends Activity {
    private int lastOrientation = -1;
    private DeviceIconLoader iconManager;
    private IotDeviceDatabase deviceStore;
    private DeviceAdapter adapter;
    private DialogHelper messageDialog;
    private boolean resultPending;
    /**
     * The row chosen for deletion, kept between the menu pick and the dialog's confirm. It is -1
     * until a delete is picked.
     */
    private int selectedPosition;
    ListView deviceList;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.imgBack_user_common_list:
                    onBackPressed();
                    break;

                case R.id.imgTool3_user_common_list:
                    Intent addIntent = new Intent(ActivityUserExternalList.this, ActivityUserExternalAdd.class);
                    // No result is read back from this request; onStart's reload picks up whatever
                    // the add screen saved.
                    ActivityUserExternalList.this.startActivityForResult(addIntent, 0);
                    break;
            }
        }
    };

    /**
     * Plain taps do nothing; edit and delete are reached through the long-press context menu.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // These item ids must stay equal to the ones onContextItemSelected switches on.
            final int ID_EDIT = 0;
            final int ID_DELETE = 1;
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // The menu position indexes devices directly, because each row maps to one list entry
            // at the same index.
            DeviceInfo item = adapter.devices.get(adapterMenuInfo.position);
            menu.setHeaderTitle(item.name);
            menu.add(0, ID_EDIT, 0, getString(R.string.dialog_title_edit));
            menu.add(0, ID_DELETE, 1, getString(R.string.dialog_title_delete));
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int ID_EDIT = 0;
        final int ID_DELETE = 1;
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = adapterMenuInfo.position;

        switch(item.getItemId()) {
            case ID_EDIT:
                DeviceInfo deviceInfo = adapter.devices.get(position);
                Intent intent = new Intent(ActivityUserExternalList.this, ActivityUserExternalAdd.class);

                // These keys match the ones ActivityUserExternalAdd reads in onCreate. EDIT_MODE
                // true makes it prefill from them instead of creating a new uuid.
                intent.putExtra("EDIT_MODE", true);
                intent.putExtra("UID", deviceInfo.uid);
                intent.putExtra("IP", deviceInfo.ip);
                intent.putExtra("PORT", deviceInfo.port);
                intent.putExtra("NAME", deviceInfo.name);
                intent.putExtra("PASSWORD", deviceInfo.password);
                intent.putExtra("ICON_NO", deviceInfo.iconNo);
                intent.putExtra("AUTO_LOGIN", deviceInfo.autoLogin);
                intent.putExtra("UUID", deviceInfo.uuid);

                startActivityForResult(intent, 0);
                break;

            case ID_DELETE: {
                DeviceInfo di = adapter.devices.get(position);
                // The dialog answers later through deleteListener, so the position is stored here
                // rather than passed along.
                selectedPosition = position;
                String confirmText = "將刪除" + di.name + "裝置。";
                messageDialog.setNegativeListener(cancelListener);
                messageDialog.setPositiveListener(deleteListener);
                messageDialog.showAlertButtons(false, "刪除", confirmText, "取消", "", "確定");
            }
            break;
        }

        return super.onContextItemSelected(item);
    }

    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Checked again because onStart may reload the list between the menu pick and the
            // confirm. For example, a list that now holds 2 rows rejects a saved position of 2.
            if (selectedPosition >= 0 && selectedPosition < adapter.devices.size()) {
                DeviceInfo di = adapter.devices.get(selectedPosition);
                // The store row is deleted first, then the in-memory entry; notifyDataSetChanged
                // redraws the rows without reloading from the store.
                deviceStore.deleteExternalDevice(di);
                adapter.devices.remove(selectedPosition);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * On timeout, dismisses the progress dialog and shows a message alert whose only listener is
     * the empty cancel one.
     */
    private DialogHelper.TimeoutListener timeoutListner = new DialogHelper.TimeoutListener() {
        @Override
        public void onTimeout() {
            messageDialog.dismissProgress();
            messageDialog.setNegativeListener(cancelListener);
            messageDialog.setNeutralListener(null);
            messageDialog.setPositiveListener(null);
            messageDialog.showAlert(true, getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    };

    /**
     * Message what 0 swaps the progress dialog for a disconnect alert; any other code is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what)
            {
                case 0: // Disconnected
                    messageDialog.dismissProgress();
                    messageDialog.setNegativeListener(cancelListener);
                    messageDialog.setNeutralListener(null);
                    messageDialog.setPositiveListener(null);
                    messageDialog.showAlert(true, getString(R.string.dialog_title_message),
                            getString(R.string.dialog_content_disconnect));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);

        AppLogger.logInfo("ActivityUserExternalList", "onCreate");

        deviceStore = new IotDeviceDatabase(getApplicationContext());
        selectedPosition = -1;
        messageDialog = new DialogHelper(this);
        iconManager = new DeviceIconLoader();
        resultPending = false;

        deviceList = (ListView) findViewById(R.id.listviewMain_user_common_list);

        ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_common_list);

        ImageView imgTool2 = (ImageView) findViewById(R.id.imgTool2_user_common_list);
        ImageView imgTool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);
        imgTool2.setVisibility(View.INVISIBLE);
        imgTool3.setImageResource(R.drawable.img_add);

        ArrayList<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
        // The adapter starts empty and keeps this same list object, which onStart fills.
        adapter = new DeviceAdapter(getApplicationContext(), deviceInfos);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(itemClickListener);
        deviceList.setOnCreateContextMenuListener(contextMenuListener);

        imgTool3.setClickable(true);
        imgTool3.setOnClickListener(clickListener);
        backButton.setClickable(true);
        backButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results of -77 or lower are passed up and this screen finishes. Any other result only
        // records that a child came back.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else
            resultPending = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(lastOrientation != newConfig.orientation)
            lastOrientation = newConfig.orientation;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clearing first keeps repeated onStart calls from adding duplicates. A null array from
        // the store leaves the list empty.
        adapter.devices.clear();
        DeviceInfo[] nodes = deviceStore.getExternalDevices();
        if (nodes != null) {
            for (DeviceInfo de : nodes)
                adapter.devices.add(de);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the flag is still set, no child result arrived since the last resume, so the screen
        // finishes with -77.
        if (resultPending) {
            setResult(-77);
            finish();
        } else
            resultPending = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        iconManager.clearCache();
        // Besides clearing the icon cache, pausing also dismisses any open alert.
        messageDialog.dismissAlert();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closed only here, because onStart reads the store every time the screen returns.
        if (deviceStore != null)
            deviceStore.close();

        iconManager.clearCache();
        iconManager.releaseBitmap();
    }

    public class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        /**
         * Public and changed in place by the activity. Each change must be followed by
         * notifyDataSetChanged for the list to redraw.
         */
        public ArrayList<DeviceInfo> devices;

        public DeviceAdapter(Context context, ArrayList<DeviceInfo> devices) {
            this.inflater = LayoutInflater.from(context);
            this.devices = devices;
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
            // Ids are row positions, which matches how the context menu uses its position to pick
            // an entry.
            return position;
        }

        @Override
        @SuppressLint({"InflateParams", "ViewHolder"})
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a new row is inflated; a recycled row already carries its ViewHolder in the
            // tag, so the lookups run once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_externaldevice, null);

                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.txtName_item_externaldevice);
                holder.ipText = (TextView) convertView.findViewById(R.id.txtIP_item_externaldevice);
                holder.iconImage = (ImageView) convertView.findViewById(R.id.imgIcon_item_externaldevice);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceInfo deviceInfo = devices.get(position);

            holder.position = position;
            holder.nameText.setText(deviceInfo.name);
            holder.ipText.setText(deviceInfo.ip);

            holder.iconImage.setScaleType(ImageView.ScaleType.FIT_XY);

            // Uses the same icon rule as the add screen. An index inside iconResIds is a built-in
            // icon; anything else loads the picture stored for the uuid with the _external suffix,
            // falling back to icon 0.
            if (deviceInfo.iconNo >= 0 && deviceInfo.iconNo < DeviceIconLoader.iconResIds.length) {
                holder.iconImage.setImageResource(DeviceIconLoader.iconResIds[deviceInfo.iconNo]);
            } else {
                DeviceRecord dr = new DeviceRecord((short) 0);
                dr.macAddress = deviceInfo.uuid;
                dr.deviceTypeCode = 0;
                if (!iconManager.loadPictureWithSuffix(ActivityUserExternalList.this,
                        holder.iconImage, dr, "_external")) {
                    holder.iconImage.setImageResource(DeviceIconLoader.iconResIds[0]);
                }
            }
            return convertView;
        }

        class ViewHolder {
            TextView nameText;
            TextView ipText;
            ImageView iconImage;
            int position;
        }
    }
}
