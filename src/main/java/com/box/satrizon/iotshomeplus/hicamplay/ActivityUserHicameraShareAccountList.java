/*
 * Lists the accounts that the signed-in user shares cameras with, as fetched from a server, and
 * lets the user add, edit or delete them. onCreate posts two JSON requests, one for the shared
 * accounts and one for how many extra shares are allowed, and both replies come back to
 * updateListener, which fills the adapter's list and sets shareLimit. Adding and editing go
 * through a config screen started for a result, and editIndex records which row is being edited so
 * onActivityResult can append or replace. Deleting goes through a context menu and a confirmation
 * dialog, then a server request and an immediate local removal. The exitPending flag, set in
 * onResume and cleared in onActivityResult, closes the screen with -77 when it is resumed without
 * a result, and any child result of -77 or lower is passed up the same way.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.ActionRequestTask;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;

import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NumericCodec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All listeners below share one list, adapter.shares, which is read by clicks and the context menu
 * and written by the server reply, the config result and the delete confirmation.
 */
public class ActivityUserHicameraShareAccountList extends Activity {
    private final static String TAG = "ActivityUserHicameraShareAccountList";

    /**
     * Request code for the config screen. Add and edit both use it, and editIndex tells them apart
     * when the result comes back.
     */
    private static final int RESULT_SHARE_CONTROL = 42;

    private AppDatabase database;
    private SettingsStore userSession;
    ListView listView;
    private ShareAccountAdapter adapter;
    private DialogManager loadingDialog;
    /**
     * Number of share accounts at which the add button refuses. It starts at 5 and becomes the
     * server's AddShareNumber plus 5 once that reply arrives, so a reply of 3 allows 8.
     */
    private int shareLimit = 5;

    private int lastOrientation = -1;

    private Receive_Foreground foregroundReceiver;
    /**
     * Set in onResume and cleared in onActivityResult. If it is still set at the next onResume, no
     * result came back in between and the screen closes with -77.
     */
    private boolean exitPending;

    /**
     * Row chosen for deletion from the context menu. It starts at -1 in onCreate, and the confirm
     * listener rejects any value outside the current list.
     */
    private int deletePosition;
    /**
     * Row being edited, or -1 when adding. onActivityResult reads it to choose between append and
     * replace, so it must be set before the config screen is started.
     */
    private int editIndex;

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBack_user_common_list:
                    onBackPressed();
                    break;
                case R.id.imgTool3_user_common_list:
                    //add new share account
                    if (adapter.shares.size() >= shareLimit) {
                        Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_shareaccountLimit), Toast.LENGTH_SHORT).show();
                    } else {
                        // -1 marks an add, so the returned share is appended rather than replacing
                        // a row.
                        editIndex = -1;
                        Intent controlIntent = new Intent(ActivityUserHicameraShareAccountList.this, ActivityUserHicameraShareAccountConfig.class);
                        controlIntent.putExtra("EDIT_MODE", false);
                        startActivityForResult(controlIntent, RESULT_SHARE_CONTROL);
                    }
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The whole share object, including its cameras and period, goes to the config screen
            // as a Serializable extra. On RESULT_OK, the object it returns replaces this row in
            // onActivityResult.
            HiCamManager.CameraGroupInfo cameraGroup = adapter.shares.get(position);
            editIndex = position;
            Intent controlIntent = new Intent(ActivityUserHicameraShareAccountList.this, ActivityUserHicameraShareAccountConfig.class);
            controlIntent.putExtra("PHONE", cameraGroup.shareUserNumber);

            controlIntent.putExtra("EDIT_MODE", true);

            controlIntent.putExtra("CAMERA_SHARE_DATA", cameraGroup);

            startActivityForResult(controlIntent, RESULT_SHARE_CONTROL);
        }
    };

    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo) menuInfo);
            menu.setHeaderTitle(adapter.shares.get(info.position).shareUserNumber);
            // Item id 1 is the delete entry matched in onContextItemSelected.
            menu.add(0, 1, 1, getString(R.string.dialog_title_delete));
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        switch (item.getItemId()) {
            case 1:
                HiCamManager.CameraGroupInfo cameraGroup = adapter.shares.get(position);

                // Stored because the dialog's confirm listener receives no position of its own.
                deletePosition = position;

                String text = "將刪除" + cameraGroup.shareUserNumber + "帳號。";
                loadingDialog.setNegativeListener(cancelListener);
                loadingDialog.setPositiveListener(deleteConfirmListener);
                // The confirmation text names the share user number. The positive button runs
                // deleteConfirmListener and the negative one does nothing.
                loadingDialog.showAlertButtons(false, "刪除", text, "取消", "", "確定");
                break;
        }

        return super.onContextItemSelected(item);
    }

    ActionRequestTask.UpdateListener updateListener = new ActionRequestTask.UpdateListener() {
        @Override
        public void OnUpdate(String action, int status, String message, JSONObject jsonResult) {
            if (action.equals("GetSharedCameras")) {
                // A failed list reply leaves the spinner up until its six-second timeout dismisses
                // it.
                if (status != 1) {
                    return;
                }

                loadingDialog.dismissProgress();

                if (jsonResult != null) {
                    JSONArray shareArray = null;
                    try {
                        shareArray = jsonResult.getJSONArray("ShareUsers");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Rows are appended to whatever the list already holds; the list is not
                    // cleared first.
                    if (shareArray != null) {
                        int count = shareArray.length();
                        for (int index = 0; index < count; index++) {
                            HiCamManager.CameraGroupInfo cameraGroup = new HiCamManager.CameraGroupInfo();
                            // A missing string key or a bad camera entry throws out of this try
                            // before the add below, so that whole share is skipped while the
                            // others still load.
                            try {
                                JSONObject share = shareArray.getJSONObject(index);
                                cameraGroup.shareUserNumber = share.getString("ShareUserNumber");
                                cameraGroup.shareNickName = share.getString("ShareUserNickName");
                                String start = share.getString("StartTime");
                                String end = share.getString("EndTime");
                                // Both times are split into byte and short fields. For example, a
                                // start at 14:30 gives startHour = 14 and startMinute = 30, and the
                                // start year goes into startYear.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                // If either time fails to parse, the exception comes before any
                                // field is set, so all date fields keep their initial values and
                                // the share is still added.
                                try {
                                    Date startTime = format.parse(start);
                                    Date endTime = format.parse(end);
                                    Calendar startCalendar = Calendar.getInstance();
                                    Calendar endCalendar = Calendar.getInstance();
                                    startCalendar.setTime(startTime);
                                    endCalendar.setTime(endTime);
                                    cameraGroup.startYear = (short)startCalendar.get(Calendar.YEAR);
                                    // Calendar.MONTH counts from 0, so 1 is added to store months
                                    // as 1 to 12. The end month in endMonth works the same way.
                                    cameraGroup.startMonth = (byte)(startCalendar.get(Calendar.MONTH) + 1);
                                    cameraGroup.startDay = (byte)startCalendar.get(Calendar.DAY_OF_MONTH);
                                    cameraGroup.startHour = (byte)startCalendar.get(Calendar.HOUR_OF_DAY);
                                    cameraGroup.startMinute = (byte)startCalendar.get(Calendar.MINUTE);
                                    cameraGroup.endYear = (short)endCalendar.get(Calendar.YEAR);
                                    cameraGroup.endMonth = (byte)(endCalendar.get(Calendar.MONTH) + 1);
                                    cameraGroup.endDay = (byte)endCalendar.get(Calendar.DAY_OF_MONTH);
                                    cameraGroup.endHour = (byte)endCalendar.get(Calendar.HOUR_OF_DAY);
                                    cameraGroup.endMinute = (byte)endCalendar.get(Calendar.MINUTE);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                JSONArray cameraArray = null;
                                try {
                                    // A missing Cameras array is logged, and the share is still
                                    // added with cameras left unset.
                                    cameraArray = share.getJSONArray("Cameras");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (cameraArray != null) {
                                    int limit = cameraArray.length();
                                    // An empty Cameras array leaves cameras as the constructor left
                                    // it. No zero-length array is created.
                                    if (limit > 0) cameraGroup.cameras = new HiCamManager.CameraInfo[limit];

                                    for (int camIndex=0;camIndex<limit;camIndex++) {
                                        JSONObject camera = cameraArray.getJSONObject(camIndex);
                                        HiCamManager.CameraInfo cameraInfo = new HiCamManager.CameraInfo();
                                        cameraInfo.cameraId = camera.getString("CameraID");
                                        cameraInfo.kitMac = NumericCodec.parseWrappedLong(cameraInfo.cameraId);
                                        cameraInfo.cameraUid = camera.getString("CameraUID");
                                        cameraInfo.name = camera.getString("CameraName");
                                        // Every camera listed under a share is marked as shared
                                        // with the value 1.
                                        cameraInfo.shareEnabled = 1;
                                        cameraInfo.enableNotify = camera.getInt("EnableNotify");
                                        cameraInfo.enablePlayback = camera.getInt("EnablePlayback");
                                        cameraGroup.cameras[camIndex] = cameraInfo;
                                    }
                                }
                                adapter.shares.add(cameraGroup);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Runs even when jsonResult or its ShareUsers array was absent, so the list
                // redraws with whatever it already held.
                adapter.notifyDataSetChanged();
            } else if (action.equals("GetAddShareNumber")) {
                if (status != 1) return;

                try {
                    // getInt throws before the assignment when the key is missing, so shareLimit
                    // then keeps its previous value.
                    shareLimit = jsonResult.getInt("AddShareNumber");
                    // A reply of 0 leaves the limit at the base of 5.
                    shareLimit += 5;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
        @Override
        public void onTimeout() {
            // Called by the loading dialog when the timed spinner from onCreate runs out without a
            // successful list reply having closed it.
            loadingDialog.dismissProgress();
        }
    };

    DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Guards against the initial -1 and against any position past the end of the list.
            if (deletePosition < 0 || deletePosition >= adapter.shares.size()) return;
            HiCamManager.CameraGroupInfo cameraGroup = adapter.shares.get(deletePosition);

            //revoke this share account's camera rights on the server
            JSONObject dataObject = new JSONObject();
            try {
                dataObject.put("UserName", userSession.getUserPhoneNumber());
                dataObject.put("Action", "DeleteCameraUserRight");
                dataObject.put("ShareUserNumber", cameraGroup.shareUserNumber);

                // The request names the share user and sends an empty Cameras array.
                JSONArray dataArray = new JSONArray();

                dataObject.put("Cameras", dataArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String pack = dataObject.toString();

            ActionRequestTask task = new ActionRequestTask(ActivityUserHicameraShareAccountList.this);
            task.setListener(updateListener);

            task.execute("https://auth.service.example:51191/camerauserright", pack);

            // The row is removed locally right after the request is started, without waiting for
            // its reply.
            adapter.shares.remove(deletePosition);
            adapter.notifyDataSetChanged();
        }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        // Does nothing, so cancelling leaves the list and deletePosition unchanged.
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    loadingDialog.dismissProgress();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_common_list);

        AppLogger.logInfo(TAG, "onCreate");

        // -1 means no row has been chosen for deletion yet.
        deletePosition = -1;

        loadingDialog = new DialogManager(this);

        database = new AppDatabase(this);
        userSession = new SettingsStore(this.getApplicationContext());

        foregroundReceiver = new Receive_Foreground(this);
        // Starts false, so the first onResume after creation arms the flag instead of closing the
        // screen.
        exitPending = false;

        listView = (ListView) findViewById(R.id.listviewMain_user_common_list);
        RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_common_list);
        TextView titleView = (TextView) findViewById(R.id.txtTitle_user_common_list);
        ImageView backView = (ImageView) findViewById(R.id.imgBack_user_common_list);
        ImageView imgTool2View = (ImageView) findViewById(R.id.imgTool2_user_common_list);
        ImageView imgTool3View = (ImageView) findViewById(R.id.imgTool3_user_common_list);

        topLayout.setBackgroundResource(R.drawable.img_background_top);
        titleView.setText(getString(R.string.act_user_shareaccount_list_title));

        imgTool2View.setVisibility(View.INVISIBLE);
        imgTool3View.setImageResource(R.drawable.img_add);

        // Passing null makes the adapter create its own empty list, which every listener then
        // edits directly through adapter.shares.
        adapter = new ShareAccountAdapter(getApplicationContext(), null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnCreateContextMenuListener(contextMenuListener);

        imgTool3View.setClickable(true);
        imgTool3View.setOnClickListener(buttonClickListener);
        backView.setClickable(true);
        backView.setOnClickListener(buttonClickListener);

        loadingDialog.setTimeoutListener(timeoutListener);
        // Six seconds. The spinner closes on a successful list reply, or otherwise through
        // timeoutListener.
        loadingDialog.showSpinnerTimed(1000 * 6);

        //get share account list from server
        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("UserName", userSession.getUserPhoneNumber());
            dataObject.put("Action", "GetSharedCameras");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String pack = dataObject.toString();

        // Both tasks report to the same updateListener. The order of their replies does not change
        // the list, because the limit reply only affects later add clicks.
        ActionRequestTask task = new ActionRequestTask(this);
        task.setListener(updateListener);
        task.execute("https://auth.service.example:51191/camerauserright", pack);

        //get share number limit
        JSONObject dataObjectTwo = new JSONObject();
        try {
            dataObjectTwo.put("UserName", userSession.getUserPhoneNumber());
            dataObjectTwo.put("Action", "GetAddShareNumber");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String packTwo = dataObjectTwo.toString();

        ActionRequestTask taskTwo = new ActionRequestTask(this);
        taskTwo.setListener(updateListener);
        taskTwo.execute("https://auth.service.example:51191/cameramaxshare", packTwo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any code of -77 or lower from a child screen is forwarded to this screen's caller and
        // closes this screen too.
        if (resultCode <= -77) {
            setResult(resultCode);
            finish();
        } else {
            // Android delivers the result before onResume, so clearing the flag here keeps
            // onResume from treating this return as an unexpected resume.
            exitPending = false;
            if (requestCode == RESULT_SHARE_CONTROL) {
                if (data == null) return;
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // The config screen returns the finished share under SHARE_DATA.
                    HiCamManager.CameraGroupInfo accepted = (HiCamManager.CameraGroupInfo)extras.getSerializable("SHARE_DATA");
                    if (accepted != null) {
                        // editIndex was set when the config screen was opened: -1 appends, and a
                        // row index replaces that row.
                        if (editIndex < 0) {
                            adapter.shares.add(accepted);
                        } else {
                            adapter.shares.set(editIndex, accepted);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed again without passing through onActivityResult: leave with -77
        if (exitPending) {
            setResult(-77);
            finish();
        } else {
            // Armed on each normal resume. The receiver registered here is unregistered in
            // onPause.
            exitPending = true;
            foregroundReceiver.register();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        foregroundReceiver.unregister();
        loadingDialog.dismissAlert();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only records the new orientation; nothing else here reacts to it.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the database and settings store opened in onCreate.
        if (database != null) database.close();
        if (userSession != null) userSession.close();
    }

    /**
     * Supplies adapter.shares to the ListView. Row positions here are the same positions used by
     * the click, context menu, edit and delete code.
     */
    public class ShareAccountAdapter extends BaseAdapter {
        public ArrayList<HiCamManager.CameraGroupInfo> shares;

        private LayoutInflater inflater;

        public ShareAccountAdapter(Context ctx, ArrayList<HiCamManager.CameraGroupInfo> shares) {
            inflater = LayoutInflater.from(ctx);

            // A null list is replaced with a new empty one, so shares is never null afterwards.
            if (shares == null) {
                this.shares = new ArrayList<>();
            } else {
                this.shares = shares;
            }
        }

        @Override
        public int getCount() {
            return shares.size();
        }

        @Override
        public Object getItem(int position) {
            return shares.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so the ids of later rows shift when a row is
            // removed.
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a row once and caches its three text views in a ViewHolder tag. Recycled
            // rows reuse the cached views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_shareaccount, null);
                holder = new ViewHolder();

                holder.nameView = (TextView) convertView.findViewById(R.id.txtName_item_shareaccount);
                holder.nickNameView = (TextView) convertView.findViewById(R.id.txtNickName_item_shareaccount);
                holder.periodView = (TextView) convertView.findViewById(R.id.txtPeriod_item_shareaccount);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HiCamManager.CameraGroupInfo cameraGroup = shares.get(position);

            holder.position = position;
            holder.nameView.setText(cameraGroup.shareUserNumber);
            holder.nickNameView.setText(cameraGroup.shareNickName);

            // Each part is zero padded, so month 3 and day 7 give 03/07 and the year is padded to
            // four digits. Times work the same way: hour 9 with minute 5 gives 09:05.
            String startDate = String.format(Locale.US, "%04d", cameraGroup.startYear) + "/" + String.format(Locale.US, "%02d", cameraGroup.startMonth) + "/" + String.format(Locale.US, "%02d", cameraGroup.startDay);
            String startTime = String.format(Locale.US, "%02d", cameraGroup.startHour) + ":" + String.format(Locale.US, "%02d", cameraGroup.startMinute);
            String endDate = String.format(Locale.US, "%04d", cameraGroup.endYear) + "/" + String.format(Locale.US, "%02d", cameraGroup.endMonth) + "/" + String.format(Locale.US, "%02d", cameraGroup.endDay);
            String endTime = String.format(Locale.US, "%02d", cameraGroup.endHour) + ":" + String.format(Locale.US, "%02d", cameraGroup.endMinute);

            // The period line is a fixed label followed by the start and the end, each written as
            // date then time.
            String period = "有效時間 : " + startDate + " " + startTime + " - " + endDate + " " + endTime;
            holder.periodView.setText(period);

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView nickNameView;
            TextView periodView;

            int position;
        }
    }
}
