/*
 * Shows the memos stored locally for one friend and lets the user add, edit and delete them.
 * onCreate loads the friend's memo triggers from AppDatabase into the adapter's items list, which
 * every handler here then changes directly before calling notifyDataSetChanged. Adding and editing
 * both open ActivityUserSBIR1FriendMemoAdd with request code 61, and selectedPosition tells
 * onActivityResult whether to append the returned memo or update an existing row. Deleting goes
 * through a context menu and a confirm dialog, then sends a JSON request and removes the row
 * locally. isResultPending works with onResume and onActivityResult to close this screen, with
 * result -77, when it resumes without a child having returned.
 */
package com.box.satrizon.iotshomeplus.sbir;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.ResponseRequestTask;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.NetClient;
import app.util.AppDatabase;
import app.util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserSBIR1FriendMemoList extends Activity {

    /**
     * Trigger received under FRIEND_OBJ; its userPhone keys the database query and is sent as
     * TARGET_PHONE for new memos, and onCreate dereferences it without a null check, so the
     * starting intent must carry it.
     */
    AppDatabase.Trigger friend;
    private String rootPhone;

    //============================================================
    // UI
    //============================================================
    ListView listView;
    private FriendMemoAdapter adapter;

    //============================================================
    // Variable: UI, Misc
    //============================================================
    private int orientation = -1;
    /**
     * -1 means the next result for request 61 is a new memo to append; otherwise it is the index
     * of the row being edited or deleted, set just before the editor or the delete dialog opens.
     */
    private int selectedPosition;

    //============================================================
    // ValueCnetrol
    //============================================================
    private AppDatabase memoStore;

    //============================================================
    // Listener
    //============================================================
    NetClient.RecvListener dataListener = new NetClient.RecvListener() {
        @Override
        public void onLargeDataRecv(String phone, int err_code, byte[] bs){}
        @Override
        public void onRecv(byte[] bs, GuardedConnection.SessionData sessionData, int i, int i1) {
            // Frames whose byte at index 1 is 4 are indexed at 2, so such frames must be at least
            // three bytes long or this throws.
            if(bs[1] == 4) {
                byte code = bs[2];
            }
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData data, int ok_connections) {
        }
        @Override
        public void onConnectFail(int ok_connections, GuardedConnection.SessionData data, int err_code){}
        @Override
        public void onLargeDataFail(String fail, int err_code){}
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.imgBack_user_common_list:
                    ActivityUserSBIR1FriendMemoList.this.onBackPressed();
                    break;
                case R.id.imgTool3_user_common_list:
                    // Caps the list at 10 memos: at 10 or more a toast is shown and the editor is
                    // not opened.
                    if(adapter.items.size() >= 10)
                        Toast.makeText(getApplicationContext(),"留言數目已達上限",Toast.LENGTH_SHORT).show();
                    else
                    {
                        // Marks the coming result as an addition, so onActivityResult appends
                        // instead of overwriting a row.
                        selectedPosition = -1;
                        Intent intent1 = new Intent(ActivityUserSBIR1FriendMemoList.this, ActivityUserSBIR1FriendMemoAdd.class);
                        intent1.putExtra("ROOT_PHONE", ActivityUserSBIR1FriendMemoList.this.rootPhone);
                        intent1.putExtra("TARGET_PHONE", ActivityUserSBIR1FriendMemoList.this.friend.userPhone);
                        ActivityUserSBIR1FriendMemoList.this.startActivityForResult(intent1, 61);
                    }

                    break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This local shadows the field: it is the tapped memo, sent with EDIT_MODE so the
            // editor changes it; no TARGET_PHONE is sent on this path.
            AppDatabase.Trigger friend = adapter.items.get(position);

            selectedPosition = position;
            Intent intent1 = new Intent(ActivityUserSBIR1FriendMemoList.this, ActivityUserSBIR1FriendMemoAdd.class);
            intent1.putExtra("EDIT_MODE", true);
            intent1.putExtra("FRIEND_OBJ", friend);
            intent1.putExtra("ROOT_PHONE", ActivityUserSBIR1FriendMemoList.this.rootPhone);
            ActivityUserSBIR1FriendMemoList.this.startActivityForResult(intent1, 61);
        }
    };

    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle("選單");
            // Item id 0 is the value onContextItemSelected matches to start a delete.
            menu.add(0, 0, 0, getString(R.string.dialog_title_delete));
        }
    };

    //============================================================
    // Dialog
    //============================================================
    private Receive_Foreground foregroundReceiver;
    private DialogManager dialog;
    DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Guards against a stale index, for example -1 left over from an add, before items.get
            // can throw.
            if(selectedPosition < 0 || selectedPosition >= adapter.items.size())
                return;
            AppDatabase.Trigger trigger = adapter.items.get(selectedPosition);

            // Body carries Action Delete, SerialNo as the decimal row id, the memo's phone as
            // ToUserName and rootPhone as FromUserName; a JSONException is only printed, and the
            // request still goes out with the fields set so far.
            JSONObject json1 = new JSONObject();
            try {
                json1.put("Action", "Delete");
                json1.put("SerialNo", Long.toString(trigger.rowId));
                json1.put("ToUserName", trigger.userPhone);
                json1.put("FromUserName", rootPhone );
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String fullPassCode = json1.toString();
            ResponseRequestTask RequestTask = new ResponseRequestTask(ActivityUserSBIR1FriendMemoList.this);
            String path = "https://messages.example:51190/EventMessage";
            // The request task is started without waiting for its reply; the local delete below
            // runs straight away.
            RequestTask.execute(path, fullPassCode);

            // Deleting from the store before removing by index keeps the database and the list
            // matched; removing shifts later rows down by one.
            memoStore.deleteTrigger(trigger);
            adapter.items.remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        }
    };

    /**
     * Swaps any progress display for an alert whose only button is the negative one, wired to
     * cancelListener.
     */
    private DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            dialog.dismissProgress();
            dialog.setNegativeListener(cancelListener);
            dialog.setNeutralListener(null);
            dialog.setPositiveListener(null);
            dialog.showAlert(true, getString(R.string.dialog_title_message),
                    getString(R.string.dialog_content_timeout));
        }
    };

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled, showing the disconnect alert; other what values are
            // ignored.
            if (msg.what == 0) {
                dialog.dismissProgress();
                dialog.setNegativeListener(cancelListener);
                dialog.setNeutralListener(null);
                dialog.setPositiveListener(null);
                dialog.showAlert(true, getString(R.string.dialog_title_message),
                        getString(R.string.dialog_content_disconnect));
            }
        }
    };

    /**
     * Set true in onResume and cleared in onActivityResult; because a returning child's result is
     * delivered before onResume, a resume that finds it still true had no child return and
     * finishes this screen.
     */
    private boolean isResultPending;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes of -77 or below are passed up unchanged and this screen finishes, so a stack of
        // such screens unwinds; for example a child returning -77 makes this one return -77 to its
        // own caller.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            isResultPending = false;
            // Only request 61 with RESULT_OK and a non-null FRIEND_OBJ changes the list; with
            // selectedPosition -1 it appends, otherwise copyFrom updates the existing row object
            // in place.
            if(requestCode == 61 && resultCode == RESULT_OK) {
                if (data != null) {
                    AppDatabase.Trigger friend = (AppDatabase.Trigger) data.getSerializableExtra("FRIEND_OBJ");
                    if(null != friend) {
                        if(selectedPosition < 0)
                            adapter.items.add(friend);
                        else
                            adapter.items.get(selectedPosition).copyFrom(friend);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the new orientation; nothing is laid out again.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast assumes the menu came from an AdapterView row, which holds for listView's
        // context menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        switch(item.getItemId())
        {
            // Id 0 is the delete entry: remember the row, wire cancel and delete to the dialog
            // buttons, then ask for confirmation.
            case 0:
                selectedPosition = position;
                dialog.setNegativeListener(cancelListener);
                dialog.setPositiveListener(deleteListener);
                dialog.showAlertButtons(false, "刪除", "將刪除這筆留言", "取消", "", "確定");

                break;
        }
        // The superclass result is returned even after the delete has been handled.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);
        AppLogger.logInfo("ActivityUserSBIR1FriendMemoList", "onCreate");

        //接收其它Activity傳遞來的變數
        friend = (AppDatabase.Trigger)getIntent().getSerializableExtra("FRIEND_OBJ");
        // Phone sent as ROOT_PHONE to the editor and as FromUserName in delete requests.
        rootPhone = getIntent().getStringExtra("ROOT_PHONE");

        selectedPosition = -1;

        //============================================================
        // Control: UI
        //============================================================
        dialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        memoStore = new AppDatabase(this);

        //============================================================
        // Variables
        //============================================================
        isResultPending = false;

        listView = (ListView)findViewById(R.id.listviewMain_user_common_list);

        ImageView imageViewBack = (ImageView)findViewById(R.id.imgBack_user_common_list);
        ImageView imageViewTool2 = (ImageView)findViewById(R.id.imgTool2_user_common_list);
        ImageView imageViewTool3 = (ImageView)findViewById(R.id.imgTool3_user_common_list);
        TextView textViewTitle = (TextView)findViewById(R.id.txtTitle_user_common_list);

        imageViewTool2.setVisibility(View.INVISIBLE);
        imageViewTool3.setImageResource(R.drawable.img_add);
        textViewTitle.setText(getString(R.string.act_user_sbir1_friend_memo_list_title));

        // Looks up memos by the friend's phone with argument 1; a null result leaves trigArray
        // null, which the adapter turns into an empty list.
        AppDatabase.Trigger[] triggers = memoStore.query01Timers(friend.userPhone, 1);

        ArrayList<AppDatabase.Trigger> trigArray = null;
        if(triggers != null)
            trigArray = new ArrayList<>(Arrays.asList(triggers));

        adapter = new FriendMemoAdapter(getApplicationContext(), trigArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnCreateContextMenuListener(contextMenuListener);

        imageViewTool3.setClickable(true);
        imageViewTool3.setOnClickListener(clickListener);
        imageViewBack.setClickable(true);
        imageViewBack.setOnClickListener(clickListener);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(memoStore != null)
            memoStore.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnecting here and reconnecting in onResume keeps the NetClient connection open only
        // while this screen is in front.
        NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        dialog.dismissAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed without a child activity having returned: leave this screen
        if (isResultPending) {
            setResult(-77);
            finish();
        } else {
            isResultPending = true;
            foregroundReceiver.register();

            GuardedConnection.SessionData data = new GuardedConnection.SessionData();
            // Opens a fresh session; replies go to dataListener and connection events to
            // connectListener.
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

    public class FriendMemoAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * The same list the activity adds to, removes from and edits; anyone changing it must call
         * notifyDataSetChanged afterwards.
         */
        public ArrayList<AppDatabase.Trigger> items;


        /**
         * A null list becomes an empty one, so getCount and get never see null.
         */
        public FriendMemoAdapter(Context context, ArrayList<AppDatabase.Trigger> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
            if (this.items == null)
                this.items = new ArrayList<AppDatabase.Trigger>();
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
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent; the ViewHolder is kept as the tag, so reused rows
                // skip the findViewById lookups.
                convertView = inflater.inflate(R.layout.item_hgboxwa_guard, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.txtName_item_hgboxwa_guard);
                viewHolder.statusView = (TextView) convertView.findViewById(R.id.txtStatus_item_hgboxwa_guard);
                viewHolder.descLayout = (LinearLayout) convertView.findViewById(R.id.llayoutDesc_item_hgboxwa_guard);
                TextView descText = (TextView)convertView.findViewById(R.id.txtDesc_item_hgboxwa_guard);

                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            AppDatabase.Trigger trigger = items.get(position);
            String memo = trigger.content;
            // Content longer than 6 characters is cut to its first 5, trimmed, plus " ......":
            // "Buy milk today" gives "Buy m ......", while 6 characters show in full; content must
            // not be null.
            if(memo.length() > 6) {
                memo = memo.substring(0, 5).trim() + " ......";
            }
            holder.nameView.setText(memo);
            // Only the name line is used for memo text; the status and description parts are
            // hidden on each bind.
            holder.statusView.setVisibility(View.GONE);
            holder.descLayout.setVisibility(View.GONE);

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView statusView;
            LinearLayout descLayout;
        }
    }
}
