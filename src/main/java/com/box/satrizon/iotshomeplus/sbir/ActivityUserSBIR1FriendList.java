/*
 * Shows the user's friend entries, loaded from the local AppDatabase as Trigger rows, in a list
 * and routes taps into call, memo, edit and delete flows. A tap opens a four-option dialog, a long
 * press asks to confirm deletion, and the add button opens the friend editor. Results from the
 * add/edit screen update the adapter's shared in-memory list. Deleting a friend also sends a
 * delete request to the server for each of that friend's memos. A network session is opened in
 * onResume and closed in onPause, and a resumedOnce flag makes the screen finish itself when it is
 * resumed without first getting a child result.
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

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.ResponseRequestTask;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.view.ListDialog;

import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserSBIR1FriendList extends Activity {
    /**
     * Written only by onConfigurationChanged; nothing in this class reads it back.
     */
    private int lastOrientation = -1;
    /**
     * Chooses the call screen: true opens the JPG communication activity, false opens the plain
     * one.
     */
    private boolean jpgMode = true;

    private DialogManager messageDialog;
    private Receive_Foreground foregroundReceiver;
    private AppDatabase friendDb;
    /**
     * The signed-in user's phone number, read once in onCreate and passed to every child screen
     * and to the memo delete requests.
     */
    private String rootPhone;
    /**
     * Set by the first onResume and cleared by onActivityResult, so a later onResume with the flag
     * still set means no child result came back in between.
     */
    private boolean resumedOnce;

    ListView listView;

    /**
     * Its public friends list is the single in-memory copy that onActivityResult and the delete
     * handler change directly before calling notifyDataSetChanged.
     */
    private FriendListAdapter adapter;

    // 當前選取的項目
    private int selectedPosition;

    /**
     * Both listeners are handed to NetClient.connect in onResume, and neither one changes any
     * state of this screen.
     */
    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
        @Override
        public void onRecv(byte[] buffer, GuardedConnection.SessionData data, int index, int result) {

            // The buffer needs at least three bytes, because indexes 1 and 2 are read without a
            // length check.
            if (buffer[1] == 0x04) {
                byte command = buffer[2];
            }
        }

        @Override
        public void onLargeDataRecv(String id, int index, byte[] data) {
        }
    };

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData data, int index) {

        }

        @Override
        public void onConnectFail(int error, GuardedConnection.SessionData data, int index) {

        }

        @Override
        public void onLargeDataFail(String id, int index) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);
        AppLogger.logInfo("ActivityUserSBIR1FriendList", "onCreate");

        // -1 means no row is selected, so a later request-61 result is appended instead of copied
        // over an existing row.
        selectedPosition = -1;
        messageDialog = new DialogManager(this);
        foregroundReceiver = new Receive_Foreground(this);
        friendDb = new AppDatabase(this);
        resumedOnce = false;

        listView = (ListView) findViewById(R.id.listviewMain_user_common_list);

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
        ImageView imgTool2 = (ImageView) findViewById(R.id.imgTool2_user_common_list);
        ImageView imgTool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_user_common_list);

        imgTool2.setVisibility(View.INVISIBLE);

        imgTool3.setImageResource(R.drawable.img_add);

        txtTitle.setText(getString(R.string.act_user_sbir1_friend_list_title));

        // Friend rows are queried with an empty filter and kind 0; a null result leaves friends
        // null, and the adapter turns that into an empty list.
        AppDatabase.Trigger[] friendArray = friendDb.query01Timers("", 0);
        ArrayList<AppDatabase.Trigger> friends = null;

        if (friendArray != null)
            friends = new ArrayList<>(Arrays.asList(friendArray));

        adapter = new FriendListAdapter(getApplicationContext(), friends);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // Stores the pressed row so that deleteConfirmListener knows which friend to remove once
        // the dialog is confirmed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedPosition = position;

                messageDialog.setNegativeListener(cancelListener);
                messageDialog.setPositiveListener(deleteConfirmListener);

                messageDialog.showAlertButtons(false, "刪除",
                        "是否刪除", "取消",
                        "", "確定");
                return true;
            }
        });

        // The store is closed right after the phone number is read, so it is not kept open for the
        // life of the activity.
        SettingsStore preferences = new SettingsStore(getApplicationContext());
        rootPhone = preferences.getUserPhoneNumber();
        preferences.close();

        imgTool3.setClickable(true);
        imgTool3.setOnClickListener(toolbarClickListener);

        imgBack.setClickable(true);
        imgBack.setOnClickListener(toolbarClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppDatabase.Trigger friend;

        // Codes of -77 or lower pass up the activity chain. A child that finished on its own
        // returns -77, this screen sets the same code and finishes, and so on up to the parent.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
            return;
        }

        // Clearing the flag before onResume runs lets the screen stay open after any child
        // returns, including the call and memo screens, whose codes 63 and 62 need no other
        // handling.
        resumedOnce = false;

        switch (requestCode) {
            case 61:
                if (resultCode == RESULT_OK && data != null) {
                    friend = (AppDatabase.Trigger) data.getSerializableExtra("FRIEND_OBJ");

                    if (friend != null) {
                        // With 3 friends, the add button sets selectedPosition to -1 and the
                        // result is appended at index 3. Editing row 1 sets it to 1, and copyFrom
                        // overwrites friends.get(1) in place.
                        if (selectedPosition < 0)
                            adapter.friends.add(friend);
                        else
                            adapter.friends.get(selectedPosition).copyFrom(friend);

                        adapter.notifyDataSetChanged();
                    }
                }

                break;

            default:
                // do nothing
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Because this method is called, the activity is not recreated on this change, so list
        // state and selectedPosition are kept.
        if (lastOrientation != newConfig.orientation)
            lastOrientation = newConfig.orientation;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 0, 1 and 2 match the items added in contextMenuListener, and position is an
        // index into adapter.friends.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = menuInfo.position;
        Intent intent;
        AppDatabase.Trigger friend;

        switch (item.getItemId()) {
            case 0:
                // 通話
                friend = adapter.friends.get(position);

                if (jpgMode)
                    intent = new Intent(this, ActivityUserSBIR1FriendCommunication_JPG.class);
                else
                    intent = new Intent(this, ActivityUserSBIR1FriendCommunication.class);

                // The call screen gets the caller flag, server number 0, the friend object, and
                // both phone numbers. Request code 63 has no case in onActivityResult.
                intent.putExtra("IS_CALLER", true);
                intent.putExtra("SERVER_NO", (byte) 0);
                intent.putExtra("FRIEND_OBJ", friend);
                intent.putExtra("CALLER_ROOT_PHONE", rootPhone);
                intent.putExtra("CALLER_TARGET_PHONE", friend.userPhone);
                startActivityForResult(intent, 63);

                break;

            case 1:
                // 留言
                friend = adapter.friends.get(position);
                selectedPosition = position;
                intent = new Intent(this, ActivityUserSBIR1FriendMemoList.class);
                intent.putExtra("FRIEND_OBJ", friend);
                intent.putExtra("ROOT_PHONE", rootPhone);
                startActivityForResult(intent, 62);

                break;

            case 2:
                // 刪除
                friend = adapter.friends.get(position);
                selectedPosition = position;

                String content = "將刪除" + friend.content;

                messageDialog.setNegativeListener(cancelListener);
                messageDialog.setPositiveListener(deleteConfirmListener);

                messageDialog.showAlertButtons(false, "刪除",
                        content, "取消",
                        "", "確定");
                break;
        }

        // Each menu choice is handled above, yet the result still comes from the superclass
        // instead of true.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (friendDb != null)
            friendDb.close();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes what onResume set up, so every resume opens a new connection and registers the
        // receiver again.
        NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
        messageDialog.dismissDialogs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reaching this point with the flag set means the user came back without a child result,
        // such as from another app. The screen then returns -77 and closes.
        if (resumedOnce){
            setResult(-77);
            finish();
            return;
        }

        resumedOnce = true;
        foregroundReceiver.register();
        GuardedConnection.SessionData sessionData = new GuardedConnection.SessionData();
        NetClient.getInstance().connect(getApplicationContext(), sessionData, 0, recvListener, connectListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            // The tool2 id is checked here even though onCreate hides that icon and never gives it
            // this listener.
            if (id == R.id.imgBack_user_common_list || id == R.id.imgTool2_user_common_list) {
                ActivityUserSBIR1FriendList.this.onBackPressed();
            } else if (id == R.id.imgTool3_user_common_list) {
                // Resetting the selection makes onActivityResult append the new friend instead of
                // overwriting the last selected row.
                selectedPosition = -1;
                Intent intent = new Intent(ActivityUserSBIR1FriendList.this, ActivityUserSBIR1FriendAdd.class);
                intent.putExtra("ROOT_PHONE", rootPhone);
                startActivityForResult(intent, 61);
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            selectedPosition = position;
            // The dialog's which index follows this array order: 0 call, 1 memo, 2 edit, 3 leave.
            String[] items = {"通話", "留言", "修改", "離開"};
            ListDialog listDialog = new ListDialog(ActivityUserSBIR1FriendList.this, items);
            listDialog.setOnItemSelectedListener(new ListDialog.OnItemSelectedListener() {
                @Override
                public void OnItemSelected(int which) {
                    Intent intent;
                    AppDatabase.Trigger friend;

                    switch (which) {
                        case 0:
                            // 通話
                            friend = adapter.friends.get(selectedPosition);

                            if (jpgMode)
                                intent = new Intent(ActivityUserSBIR1FriendList.this, ActivityUserSBIR1FriendCommunication_JPG.class);
                            else
                                intent = new Intent(ActivityUserSBIR1FriendList.this, ActivityUserSBIR1FriendCommunication.class);

                            intent.putExtra("IS_CALLER", true);
                            intent.putExtra("SERVER_NO", (byte) 0);
                            intent.putExtra("FRIEND_OBJ", friend);
                            intent.putExtra("CALLER_ROOT_PHONE", rootPhone);
                            intent.putExtra("CALLER_TARGET_PHONE", friend.userPhone);
                            startActivityForResult(intent, 63);

                            break;

                        case 1:
                            // 留言
                            friend = adapter.friends.get(selectedPosition);
                            intent = new Intent(ActivityUserSBIR1FriendList.this, ActivityUserSBIR1FriendMemoList.class);
                            intent.putExtra("FRIEND_OBJ", friend);
                            intent.putExtra("ROOT_PHONE", rootPhone);
                            startActivityForResult(intent, 62);

                            break;

                        // Uses the same request code 61 as add, but selectedPosition is already
                        // set here, so the returned friend is copied into the existing row.
                        case 2:
                            // 修改
                            friend = adapter.friends.get(selectedPosition);
                            intent = new Intent(ActivityUserSBIR1FriendList.this, ActivityUserSBIR1FriendAdd.class);
                            intent.putExtra("EDIT_MODE", true);
                            intent.putExtra("FRIEND_OBJ", friend);
                            intent.putExtra("ROOT_PHONE", rootPhone);
                            startActivityForResult(intent, 61);

                            break;

                        // Closing the dialog needs no action.
                        case 3:
                            // 離開
                            break;
                    }
                }
            });

            listDialog.show();
        }
    };

    DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Guards against the dialog being confirmed when no row is selected or the list has
            // shrunk since the row was chosen.
            if (selectedPosition < 0 || selectedPosition >= adapter.friends.size())
                return;

            AppDatabase.Trigger friend = adapter.friends.get(selectedPosition);

            // Kind 1 with the friend's phone selects that friend's memos, which must be removed on
            // the server as well as locally.
            AppDatabase.Trigger[] memos = friendDb.query01Timers(friend.userPhone, 1);

            if (memos != null && memos.length > 0) {
                for (AppDatabase.Trigger memo : memos) {
                    JSONObject jsonObject = new JSONObject();

                    // If put throws, the exception is only printed, and the request still goes out
                    // with whatever fields were set before the failure.
                    try {
                        jsonObject.put("Action", "Delete");
                        // For memos with rowIds 5 and 9, two requests are sent with SerialNo "5"
                        // and "9".
                        jsonObject.put("SerialNo", Long.toString(memo.rowId));
                        jsonObject.put("ToUserName", memo.userPhone);
                        jsonObject.put("FromUserName", rootPhone);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String memoMessage = jsonObject.toString();
                    // A new task is created for each memo, since one task object runs a single
                    // execute call.
                    ResponseRequestTask requestTask = new ResponseRequestTask(ActivityUserSBIR1FriendList.this);
                    requestTask.execute("https://cms.example:51190/EventMessage", memoMessage);
                }
            }

            // Local removal does not wait for the server requests. The database row is deleted
            // first, then the adapter entry at the same index.
            friendDb.deleteTrigger(friend);
            adapter.friends.remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Keeps the dialog's negative button with no action, apart from the dialog closing.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    };

    /**
     * Builds a header and three items whose ids 0, 1 and 2 select the call, memo and delete
     * branches of onContextItemSelected.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            contextMenu.setHeaderTitle("選單");
            contextMenu.add(0, 0, 0, "通話");
            contextMenu.add(0, 1, 1, "小叮嚀");
            contextMenu.add(0, 2, 2, getString(R.string.dialog_title_delete));
        }
    };

    /**
     * Swaps the progress indicator for a timeout alert. The neutral and positive listeners are
     * cleared so the delete handler left by an earlier prompt cannot run from this alert.
     */
    private DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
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

    /**
     * Message what 0 shows the disconnect alert, with the same clearing of listeners as the
     * timeout case. Any other message is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    messageDialog.dismissProgress();
                    messageDialog.setNegativeListener(cancelListener);
                    messageDialog.setNeutralListener(null);
                    messageDialog.setPositiveListener(null);
                    messageDialog.showAlert(true, getString(R.string.dialog_title_message),
                            getString(R.string.dialog_content_disconnect));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Declared as an inner class so the activity can reach friends directly. The list passed in is
     * used as is, not copied.
     */
    public class FriendListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ArrayList<AppDatabase.Trigger> friends;

        public FriendListAdapter(Context context, ArrayList<AppDatabase.Trigger> target) {
            inflater = LayoutInflater.from(context);
            friends = target;

            // A null list becomes an empty one, so getCount and the activity's add path never see
            // null.
            if (friends == null)
                friends = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int i) {
            return friends.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids move when rows are removed.
            return i;
        }

        @Override
        @SuppressLint({"InflateParams", "ViewHolder"})
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated with their views cached in a ViewHolder tag. A recycled row
            // reuses those views and only has its text reset below.
            if (view == null) {
                view = inflater.inflate(R.layout.item_hgboxwa_guard, null);
                holder = new ViewHolder();

                holder.nameView = (TextView) view.findViewById(R.id.txtName_item_hgboxwa_guard);
                holder.statusView = (TextView) view.findViewById(R.id.txtStatus_item_hgboxwa_guard);
                holder.descLayout = (LinearLayout) view.findViewById(R.id.llayoutDesc_item_hgboxwa_guard);

                TextView textView = (TextView) view.findViewById(R.id.txtDesc_item_hgboxwa_guard);

                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();

            AppDatabase.Trigger friend = friends.get(position);

            holder.nameView.setText(friend.userPhone);
            holder.statusView.setText(friend.content);
            // The description area is hidden on every bind, so a recycled view never shows it.
            holder.descLayout.setVisibility(View.GONE);

            return view;
        }

        class ViewHolder {
            TextView nameView;
            TextView statusView;
            LinearLayout descLayout;
        }
    }
}
