/*
 * Lets the user pick one device record for a home-screen widget and stores the choice in private
 * shared preferences keyed by widget id. When the application already holds a net service (local
 * mode), records come from its sessions. Otherwise the activity starts its own NetClient service,
 * connects on first resume, and adds records from received packets and from session history. Both
 * paths apply the same deviceTypeCode and userRight filter. Confirming turns the chosen record
 * into an ItemConfig, saves it, updates the widget through ItemWidgetProvider and returns
 * RESULT_OK with the widget id; static helpers also keep a comma-separated list of group ids under
 * one preference key.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.ItemWidgetProvider;
import com.box.satrizon.netservice.CSTBNetService;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;

import java.util.ArrayList;

/*
역할 : 설정 편의성을 고려하여 로딩된 목록에서 장치를 선택하도록 한다.
*/
public class ActivityItemWidgetConfig extends Activity {
    /**
     * Holds the widget's target as five fields that round-trip through a comma-separated string; a
     * new instance has zeros and an empty name.
     */
    public static class ItemConfig {
        public long id;
        public long key;
        public short type;
        public byte kind;
        public String name;

        public ItemConfig() {
            id = 0;
            key = 0;
            type = 0;
            kind = 0;
            name = "";
        }

        /**
         * Joins the fields in the order id, key, type, kind, name, so id 5, key 1200, type 7, kind
         * 1 and name "Door" give "5,1200,7,1,Door". A null name is replaced by "" on this object
         * itself before joining.
         */
        public String serialize() {
            String str = Long.toString(id);
            str += ",";
            str += Long.toString(key);
            str += ",";
            str += Short.toString(type);
            str += ",";
            str += Byte.toString(kind);
            str += ",";
            if (name == null) name = "";
            str += name;
            return str;
        }

        /**
         * Fills fields by position. An empty source leaves every field unchanged, a source with
         * fewer than five parts leaves the later fields unchanged, and a non-numeric number part
         * throws NumberFormatException. A null source throws on the equals call.
         */
        public void parse(String source) {
            boolean ok = true;
            if (source.equals("")) ok = false;
            if (!ok) return;
            int order = 0;
            // The limit keeps any commas inside the name, so "5,1200,7,1," yields five parts and
            // name becomes empty.
            String[] values = source.split(",", 5);
            for (String sub : values) {
                if (order == 0)
                    id = Long.parseLong(sub);
                else if (order == 1)
                    key = Long.parseLong(sub);
                else if (order == 2)
                    type = Short.parseShort(sub);
                else if (order == 3)
                    kind = Byte.parseByte(sub);
                else if (order == 4)
                    name = sub;
                ++order;
            }
        }
    }

    /**
     * Returns null when no entry exists for this widget id, so callers must check before reading
     * fields.
     */
    public static ItemConfig loadConfig(Context context, int widgetId) {
        SharedPreferences pref = context.getSharedPreferences("com.box.satrizon.iotshomeplus.ActivityItemWidgetConfig", MODE_PRIVATE);
        String source = pref.getString("iotappwidget_" + widgetId, "");
        if (source.equals("")) return null;
        ItemConfig config = new ItemConfig();
        config.parse(source);
        return config;
    }

    /**
     * An empty source is ignored, so this cannot clear a saved entry; commit writes synchronously
     * on the calling thread.
     */
    public static void saveConfig(Context context, int widgetId, String source) {
        if (source.equals("")) return;
        SharedPreferences pref = context.getSharedPreferences("com.box.satrizon.iotshomeplus.ActivityItemWidgetConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("iotappwidget_" + widgetId, source);
        editor.commit();
    }

    /**
     * Merges the given ids after the stored ones, skipping duplicates and keeping order: stored
     * "3,7" plus {7, 9} gives "3,7,9". Ids equal to 0 are left out of the written string, and an
     * empty result removes the key.
     */
    public static void addGroupIds(Context context, int[] groupIds) {
        int[] widgetIds = null;
        widgetIds = getGroupIds(context);
        boolean ok;
        ArrayList<Integer> idList = new ArrayList<>();
        if (widgetIds != null) for (int id : widgetIds) {
            idList.add(id);
        }
        for (int id : groupIds) {
            ok = true;
            if (idList.contains(id)) ok = false;
            if (ok) idList.add(id);
        }
        int position = 0;
        int id;
        int count = idList.size();
        String str = "";
        for (position = 0; position < count; ++position) {
            id = idList.get(position);
            if (id == 0) continue;
            str += Integer.toString(id);
            if (position < count - 1) str += ",";
        }
        SharedPreferences pref = context.getSharedPreferences("com.box.satrizon.iotshomeplus.ActivityItemWidgetConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (str.equals("")) editor.remove("ID_GROUP");
        else editor.putString("ID_GROUP", str);
        editor.commit();
    }

    /**
     * Returns null, not an empty array, when nothing is stored, which addGroupIds and
     * removeGroupIds handle with a null check.
     */
    public static int[] getGroupIds(Context context) {
        int[] widgetIds = null;
        SharedPreferences pref = context.getSharedPreferences("com.box.satrizon.iotshomeplus.ActivityItemWidgetConfig", MODE_PRIVATE);
        String str = pref.getString("ID_GROUP", "");
        if (!str.equals("")) {
            String[] values = str.split(",");
            widgetIds = new int[values.length];
            int position = 0;
            for (String sub : values) widgetIds[position++] = Integer.parseInt(sub);
        }
        return widgetIds;
    }

    /**
     * Removes each given id that is present and rewrites the list the same way addGroupIds does:
     * stored "3,7,9" minus {7} gives "3,9".
     */
    public static void removeGroupIds(Context context, int[] groupIds) {
        int[] widgetIds = getGroupIds(context);
        boolean ok = true;
        ArrayList<Integer> idList = new ArrayList<>();
        if (widgetIds != null) for (int id : widgetIds) {
            idList.add(id);
        }
        for (int id : groupIds) {
            ok = true;
            if (!idList.contains(id)) ok = false;
            // Integer.valueOf makes remove match by value; an int argument would be taken as an
            // index.
            if (ok) idList.remove(Integer.valueOf(id));
        }
        int position = 0;
        int id;
        int count = idList.size();
        String str = "";
        for (position = 0; position < count; ++position) {
            id = idList.get(position);
            if (id == 0) continue;
            str += Integer.toString(id);
            if (position < count - 1) str += ",";
        }
        SharedPreferences pref = context.getSharedPreferences("com.box.satrizon.iotshomeplus.ActivityItemWidgetConfig", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (str.equals("")) editor.remove("ID_GROUP");
        else editor.putString("ID_GROUP", str);
        editor.commit();
    }

    /**
     * Shows device records with a check image on the single selected row; selected is a position
     * into items, with -1 meaning none.
     */
    public class ItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ArrayList<DeviceRecord> items;
        public int selected;

        class ViewHolder {
            LinearLayout iconLayout;
            TextView nameView;
            ImageView checkView;
        }

        public ItemAdapter(Context context, ArrayList<DeviceRecord> data) {
            inflater = LayoutInflater.from(context);
            items = data;
            selected = -1;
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
            // The position serves as the id, so ids shift when records are inserted before a row.
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final DeviceRecord item = items.get(position);
            // Views are inflated once and reused through the ViewHolder stored as the tag, so only
            // the text and the check image are set on each call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_itemwidget_rs, parent, false);
                holder = new ViewHolder();
                holder.iconLayout = (LinearLayout) convertView.findViewById(R.id.llayoutIcon_item_itemwidget_rs);
                ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon_item_itemwidget_rs);
                holder.nameView = (TextView) convertView.findViewById(R.id.txtName_item_itemwidget_rs);
                holder.checkView = (ImageView) convertView.findViewById(R.id.imgCheck_item_itemwidget_rs);
                ViewGroup.LayoutParams layoutParams = holder.iconLayout.getLayoutParams();
                if (layoutParams != null) {
                    ((LinearLayout.LayoutParams)layoutParams).setMargins(10, 10, 10, 10);
                    holder.iconLayout.setLayoutParams(layoutParams);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.nameView.setText(item.name);
            // The check image is set in both branches because a recycled view may still show the
            // previous row's state.
            if (selected == position) holder.checkView.setImageResource(R.drawable.img_checkbox2_c);
            else holder.checkView.setImageResource(R.drawable.img_checkbox1_u);
            return convertView;
        }
    }

    private ItemAdapter adapter;
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no widget id; in that case
     * confirming just goes back.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Set on the first onResume; any later onResume while it is still true finishes the activity
     * with result -77.
     */
    private boolean resumed;
    private int lastOrientation = -1;
    private boolean localMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);
        // In local mode, records are read from the existing service's sessions and no connection
        // of this activity's own is made.
        localMode = ApplicationIOTNoGroup.getInstance().netService != null;
        if (!localMode) NetClient.startServiceFromPackage(getApplicationContext(), "ActivityItemWidgetConfig", "");

        Bundle extras = getIntent().getExtras();
        if (extras != null) widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        resumed = false;

        ListView listView;
        TextView txtTitle;
        ImageView imgBack, imgTool2, imgTool3;
        txtTitle = (TextView) findViewById(R.id.txtTitle_user_common_list);
        listView = (ListView)findViewById(R.id.listviewMain_user_common_list);
        imgBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
        imgTool2 = (ImageView)findViewById(R.id.imgTool2_user_common_list);
        imgTool3 = (ImageView)findViewById(R.id.imgTool3_user_common_list);

        txtTitle.setText("\u8a2d\u5b9a\u5c0f\u5de5\u5177\u7684\u76ee\u6a19\u9580\u795e");
        imgTool2.setVisibility(View.INVISIBLE);
        imgTool3.setImageResource(R.drawable.img_sure);

        waitDialog = new DialogManager(this);

        ArrayList<DeviceRecord> items = new ArrayList<>();
        if (localMode) {
            CSTBNetService service = ApplicationIOTNoGroup.getInstance().netService;
            if (service != null) {
                NetClient.getInstance().setService(service);
            }
            if (service != null) {
                int kind;
                // A session is read only when it is active, selected or enabled, with that
                // precedence. Each case picks a different record list: lineItems, frames or
                // history.
                for (SessionData session : service.getSessions()) {
                    kind = 0;
                    if (session.active) kind = 1;
                    else if (session.selected) kind = 3;
                    else if (session.enabled) kind = 2;
                    if (kind == 0) continue;
                    ArrayList<DeviceRecord> array = null;
                    if (kind == 1) array = session.lineItems;
                    else if (kind == 3) array = session.frames;
                    else if (kind == 2) array = session.history;
                    if (array == null) continue;
                    for (DeviceRecord item : array) {
                        // While mainActive is set, userRight is forced to 1 on the shared record, so
                        // the userRight check below always passes.
                        if (ApplicationIOTNoGroup.getInstance().mainActive) item.userRight = 1;
                        if (item.deviceTypeCode != 302
                                && item.deviceTypeCode != 308
                                && item.deviceTypeCode != 305
                                && item.deviceTypeCode != 342
                                && item.deviceTypeCode != 335
                                && item.deviceTypeCode != 336
                                && item.deviceTypeCode != 337) continue;
                        if (item.userRight <= 0) continue;
                        items.add(item);
                    }
                }
            }
        }
        // The adapter holds this same list object, so later additions in loadNewItems and onRecv
        // go straight into what the list view shows.
        adapter = new ItemAdapter(getApplicationContext(), items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgTool3.setClickable(true);
        imgTool3.setOnClickListener(clickListener);

        // The spinner is dismissed early when loadNewItems adds a record; otherwise it runs for
        // the 5000 ms passed here.
        waitDialog.showSpinnerTimed(5000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Outside local mode, the service started in onCreate is stopped here. This pairs with the
        // disconnect in onPause and the connect in onResume.
        if (!localMode) NetClient.stopService(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!localMode) NetClient.getInstance().disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android calls onActivityResult before onResume. A returning child that reset resumed
        // therefore keeps this screen open, while any other return to the foreground closes it.
        if (resumed) {
            setResult(-77);
            finish();
            return;
        }
        resumed = true;
        if (!localMode) {
            SessionData session = new SessionData();
            // A fresh SessionData is used for each connection; received data arrive in
            // recvListener and completion in connectListener.
            NetClient.getInstance().connect(getApplicationContext(), session, 0, recvListener, connectListener, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of -77 or lower are passed up to this activity's own caller, so a chain of
        // screens closes together.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }
        resumed = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the orientation is recorded; the layout is not rebuilt here.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    private DialogManager waitDialog;

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] data, SessionData info, int id, int length) {
            // Only messages with id 2 whose byte at index 1 is 0 and whose byte at index 2 is 28
            // or 66 are parsed. Anything else is dropped before a record is built.
            if (id != 2) return;
            int index = 1;
            if (data[index++] != 0) return;
            if (data[index] != 28 && data[index] != 66) return;
            NetMessage message = new NetMessage(data);
            // The record built from the packet is filtered like the session records, except that
            // only a userRight of exactly 0 is rejected further down.
            DeviceRecord item = new DeviceRecord((short) 0);
            item.handlePacket(message);
            if (ApplicationIOTNoGroup.getInstance().mainActive) item.userRight = 1;
            if (item.deviceTypeCode != 302
                    && item.deviceTypeCode != 308
                    && item.deviceTypeCode != 305
                    && item.deviceTypeCode != 342
                    && item.deviceTypeCode != 335
                    && item.deviceTypeCode != 336
                    && item.deviceTypeCode != 337) return;

            // The sessions are reloaded even when this packet's own record is later skipped for
            // userRight.
            if (loadNewItems()) waitDialog.dismissProgress();
            if (item.userRight == 0) return;
            
            boolean found = false;
            // Null entries are skipped, and the record is added only when no existing entry equals
            // it, which keeps repeats out of the list.
            for (DeviceRecord record : adapter.items) {
                if (record == null) continue;
                if (record.equals(item)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                adapter.items.add(item);
                adapter.notifyDataSetChanged();
            }
        }
        @Override
        public void onLargeDataRecv(String attachId, int state, byte[] data) {}
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(SessionData data, int state) {
            // Session history may already hold records when the connection completes, so they are
            // loaded at once.
            if (loadNewItems()) waitDialog.dismissProgress();
        }
        @Override
        public void onConnectFail(int state, SessionData data, int errorNumber) { }
        @Override
        public void onLargeDataFail(String attachId, int state) { }
    };

    /**
     * Returns true only when at least one record was added. Only the history of enabled sessions
     * is read, with the same deviceTypeCode and userRight filter as in onCreate.
     */
    private boolean loadNewItems() {
        // Guards against calls that arrive before onCreate has built the adapter.
        if (adapter == null) return false;

        CSTBNetService service = ApplicationIOTNoGroup.getInstance().netService;
        if (service != null) {
            NetClient.getInstance().setService(service);
        }
        if (service == null) return false;

        boolean reload = false;
        ArrayList<DeviceRecord> items;
        int connMode;
        for (SessionData session : service.getSessions()) {
            connMode = 0;
            // connMode only tracks whether the session is enabled, so sessions that are active or
            // selected but not enabled are skipped here.
            if (session.enabled) connMode += 2;
            if (connMode == 0) continue;
            items = session.history;
            if (items == null || items.isEmpty()) continue;
            for (DeviceRecord item : items) {
                if (ApplicationIOTNoGroup.getInstance().mainActive) item.userRight = 1;
                if (item.deviceTypeCode != 302
                        && item.deviceTypeCode != 308
                        && item.deviceTypeCode != 305
                        && item.deviceTypeCode != 342
                        && item.deviceTypeCode != 335
                        && item.deviceTypeCode != 336
                        && item.deviceTypeCode != 337) continue;
                if (item.userRight <= 0) continue;
                // contains relies on DeviceRecord equality, as the duplicate check in onRecv does.
                if (!adapter.items.contains(item)) {
                    adapter.items.add(item);
                    reload = true;
                }
            }
        }
        if (reload) {
            adapter.notifyDataSetChanged();
        }


        return reload;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgBack_user_common_list:
                    onBackPressed();
                    break;
                case R.id.imgTool3_user_common_list:
                    // Without a widget id there is nothing to configure, so confirming acts like
                    // back.
                    if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                        onBackPressed();
                    else {
                        // A toast is shown and the activity stays open while no row is selected.
                        if (adapter.selected < 0) {
                            Toast.makeText(getApplicationContext(), "\u8acb\u5148\u9078\u64c7\u4e00\u500b\u76ee\u6a19", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            DeviceRecord item = adapter.items.get(adapter.selected);
                            ItemConfig config = new ItemConfig();
                            // The config is stored only for a record with a nonzero macAddress.
                            // Otherwise the widget is updated with the default config, nothing is
                            // saved, and the result is still RESULT_OK.
                            if (item != null && item.macAddress != 0) {
                                // The record's sequence, macAddress, deviceTypeCode, kind and name
                                // map in turn to the config's id, key, type, kind and name.
                                config.id = item.sequence;
                                config.key = item.macAddress;
                                config.type = item.deviceTypeCode;
                                config.kind = item.kind;
                                config.name = item.name;
                                saveConfig(ActivityItemWidgetConfig.this, widgetId, config.serialize());
                            }
                            ItemWidgetProvider.updateWidget(ActivityItemWidgetConfig.this, widgetId, config);
                            Intent resultValue = new Intent();
                            // The widget id is returned with RESULT_OK so the widget host knows
                            // which widget the configuration applies to.
                            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            setResult(RESULT_OK, resultValue);
                            finish();
                        }
                    }
                    break;
                case R.id.imgTool2_user_common_list:
                    setResult(-77);
                    finish();
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int id, long l) {
            // Selecting the already selected row does nothing; otherwise the list redraws so the
            // old check clears and the new one shows. The parameter named id holds the row
            // position.
            if (adapter.selected != id) {
                adapter.selected = id;
                adapter.notifyDataSetChanged();
            }
        }
    };
}
