/*
 * Edits a scene's name, icon and list of up to 30 device actions, then returns them to the caller.
 * The starting values come in as intent extras. Confirming sends the edited list, name and icon
 * number back with RESULT_OK. On resume it connects through the NetClient singleton, and the
 * connect callback rebuilds progList from the cached tasks, relinks each action to its device
 * record and only then installs the list adapter and listeners. Adding or editing an action opens
 * the action editor with request 62, picking an icon uses request 61, and hasResumed together with
 * the -77 result code closes this screen whenever it is resumed without a child result.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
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

import com.box.satrizon.iotshomeplus.utility.CameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;

import java.util.ArrayList;

public class ActivityUserNoBoxSceneSetting extends Activity
{
  /**
   * Set by onResume and cleared by onActivityResult, so a second onResume with no child result in
   * between finishes the screen.
   */
  private boolean hasResumed;
  
  private DialogManager dialogManager;
  
  private int lastOrientation = -1;
  
  /**
   * Device groups offered to the action editor; refilled on each connect completion from the tasks
   * that pass the type and userRight filter.
   */
  private CameraSlotStore progList;
  
  GuardedConnection.SessionData node;
  
  /**
   * Actions received in ACTION_LIST; when non-null, the adapter holds this same list, so edits
   * through actionAdapter.items are what the confirm button returns.
   */
  private ArrayList<CameraSlotStore.SlotItem> actionList;
  
  private String sceneName;
  
  private byte sceneIconNo;
  
  private ActionAdapter actionAdapter;
  
  /**
   * Position of the action being edited or deleted; -1 means the action editor result is a new
   * action to append.
   */
  private int selectedIndex;
  
  ImageView iconView;
  
  View contextMenuView;
  
  TextView nameView;
  
  private Receive_Foreground foregroundReceiver;
  
  /**
   * Device type codes, compared with key.deviceTypeCode, that may be offered as scene actions.
   */
  private static final short[] DEVICE_TYPES = new short[]{15, 301, 302, 303, 304, 305, 306, 307, 308, 309};

  NetClient.RecvListener recvListener = new NetClient.RecvListener() {
    public void onLargeDataRecv(String name, int length, byte[] data) {}
    
    public void onRecv(byte[] receiveData, GuardedConnection.SessionData session, int code, int extra) {
      byte cmd = receiveData[1];
    }
  };
  
  private DeviceIconLoader iconLoader;
  
  NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
    public void onConnectComplete(GuardedConnection.SessionData session, int result) {
      // Cleared first so repeated connect completions do not duplicate groups.
      ActivityUserNoBoxSceneSetting.this.progList.slots.clear();
      for (CacheItem item : NetClient.getInstance().getTasks()) {
        // While mainActive is set, every task is marked enabled (userRight 1), so it passes the
        // enabled check below.
        if (ApplicationIOTNoGroup.getInstance().mainActive) {
          item.payload.kind = 1;
          item.payload.level = 1;
          item.payload.flags = 1;
          item.key.userRight = 1;
        }
        int matched = 0;
        for (short type : DEVICE_TYPES) {
          if (item.key.deviceTypeCode == type) {
            matched = 1;
            break;
          }
        }
        // only supported device types that are enabled can be used as actions
        if (matched != 1 || item.key.userRight == 0)
          continue; 
        CameraSlotStore.SlotGroup groupSlot = new CameraSlotStore.SlotGroup();
        groupSlot.key = item;
        ActivityUserNoBoxSceneSetting.this.progList.slots.add(groupSlot);
      } 
      // Links each action to the current record of its device: when a group's cache item equals
      // the action's first group node, that group's key record becomes mainStreams[0], which the
      // adapter uses for the name and icon.
      for (CameraSlotStore.SlotItem slotItem1 : ActivityUserNoBoxSceneSetting.this.actionList) {
        for (CameraSlotStore.SlotGroup slotGroup : ActivityUserNoBoxSceneSetting.this.progList.slots) {
          if (slotGroup.key.equals(slotItem1.info.groupsA[0].node)) {
            slotItem1.mainStreams[0] = slotGroup.key.key;
            break;
          } 
        } 
      } 
      // The adapter and list listeners exist only after a connect completes, so until then the add
      // button returns early and list rows cannot be edited.
      ActivityUserNoBoxSceneSetting.this.actionAdapter = new ActivityUserNoBoxSceneSetting.ActionAdapter(ActivityUserNoBoxSceneSetting.this.getApplicationContext(), ActivityUserNoBoxSceneSetting.this.actionList);
      ActivityUserNoBoxSceneSetting.this.listView.setAdapter(ActivityUserNoBoxSceneSetting.this.actionAdapter);
      ActivityUserNoBoxSceneSetting.this.listView.setOnItemClickListener(ActivityUserNoBoxSceneSetting.this.itemClickListener);
      ActivityUserNoBoxSceneSetting.this.listView.setOnCreateContextMenuListener(ActivityUserNoBoxSceneSetting.this.contextMenuListener);
    }
    
    public void onConnectFail(int code, GuardedConnection.SessionData session, int extra) {}
    
    public void onLargeDataFail(String name, int code) {}
  };
  
  DialogInterface.OnClickListener cancelListener;
  
  View.OnClickListener clickListener = new View.OnClickListener() {
    public void onClick(View view) {
      Intent intent;
      switch (view.getId()) {
        default:
          return;
        // Tapping the name opens the rename dialog; tapping the icon opens the icon picker with
        // scene type 16 and the same suffix used by refreshSceneIcon.
        case R.id.txtName_user_scene_setting:
          ActivityUserNoBoxSceneSetting.this.showNameDialog();
          return;
        case R.id.imgBack_user_user_scene_setting:
          ActivityUserNoBoxSceneSetting.this.onBackPressed();
          return;
        case R.id.imgIcon_user_scene_setting:
          intent = new Intent(ActivityUserNoBoxSceneSetting.this, ActivitySetupSelectIcon.class);
          intent.putExtra("MAC", ActivityUserNoBoxSceneSetting.this.node.timestamp);
          intent.putExtra("DEVICE_TYPE", (short)16);
          intent.putExtra("NEEDRECEIVE", true);
          intent.putExtra("SUFFIXNAME", "noboxscene");
          intent.putExtra("NODE", ActivityUserNoBoxSceneSetting.this.node);
          intent.putExtra("KIND", 1);
          ActivityUserNoBoxSceneSetting.this.startActivityForResult(intent, 61);
          return;
        case R.id.imgActionAdd_user_scene_setting:
          if (ActivityUserNoBoxSceneSetting.this.actionAdapter == null)
            return; 
          // Caps a scene at 30 actions; with 30 rows a toast is shown and no editor opens.
          if (ActivityUserNoBoxSceneSetting.this.actionAdapter.items.size() >= 30) {
            Toast.makeText(ActivityUserNoBoxSceneSetting.this.getApplicationContext(), "資料已達上限", Toast.LENGTH_SHORT).show();
            return;
          } 
          // -1 tells onActivityResult to append a new SlotItem instead of overwriting an existing
          // row.
          ActivityUserNoBoxSceneSetting.this.selectedIndex = -1;
          intent = new Intent(ActivityUserNoBoxSceneSetting.this, ActivityUserIotProgramSettingAction.class);
          // A blank action with session id 0 is handed to the editor as the starting point.
          CameraSlotStore.SlotItem unit = new CameraSlotStore.SlotItem();
          unit.info = new NetMessage.BulkPacket();
          unit.info.groupsA[0].node.sessionId = 0;
          intent.putExtra("NODE", ActivityUserNoBoxSceneSetting.this.node);
          intent.putExtra("PROG_LIST", ActivityUserNoBoxSceneSetting.this.progList);
          intent.putExtra("PROG_UNIT_ONE", unit);
          intent.putExtra("PROG_INDEX", 0);
          intent.putExtra("DELAY_TIME_LIMIT", 10);
          ActivityUserNoBoxSceneSetting.this.startActivityForResult(intent, 62);
          return;
        // Only the confirm button falls through to the result intent below; every other case
        // returns inside the switch.
        case R.id.imgSure_user_user_scene_setting:
          break;
      } 
      Intent returnIntent = new Intent();
      returnIntent.putExtra("ACTION_LIST", ActivityUserNoBoxSceneSetting.this.actionList);
      returnIntent.putExtra("SCENE_NAME", ActivityUserNoBoxSceneSetting.this.sceneName);
      returnIntent.putExtra("SCENE_ICON_NO", ActivityUserNoBoxSceneSetting.this.sceneIconNo);
      ActivityUserNoBoxSceneSetting.this.setResult(RESULT_OK, returnIntent);
      ActivityUserNoBoxSceneSetting.this.finish();
    }
  };
  
  AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Remembered so the request 62 result overwrites this row.
      ActivityUserNoBoxSceneSetting.this.selectedIndex = position;
      Intent intent = new Intent(ActivityUserNoBoxSceneSetting.this, ActivityUserIotProgramSettingAction.class);
      CameraSlotStore.SlotItem unit = ActivityUserNoBoxSceneSetting.this.actionAdapter.items.get(position);
      intent.putExtra("NODE", ActivityUserNoBoxSceneSetting.this.node);
      intent.putExtra("PROG_LIST", ActivityUserNoBoxSceneSetting.this.progList);
      intent.putExtra("PROG_UNIT_ONE", unit);
      intent.putExtra("PROG_INDEX", 0);
      intent.putExtra("DELAY_TIME_LIMIT", 10);
      ActivityUserNoBoxSceneSetting.this.startActivityForResult(intent, 62);
    }
  };
  
  android.content.DialogInterface.OnClickListener dismissListener;
  
  ListView listView;
  
  android.content.DialogInterface.OnClickListener deleteListener;
  
  public ActivityUserNoBoxSceneSetting() {
    new DialogManager.TimeoutListener() {
      public void onTimeout() {
        ActivityUserNoBoxSceneSetting.this.dialogManager.dismissProgress();
        ActivityUserNoBoxSceneSetting.this.dialogManager.setNegativeListener(ActivityUserNoBoxSceneSetting.this.cancelListener);
        ActivityUserNoBoxSceneSetting.this.dialogManager.setNeutralListener(null);
        ActivityUserNoBoxSceneSetting.this.dialogManager.setPositiveListener(null);
        ActivityUserNoBoxSceneSetting.this.dialogManager.showAlert(true, ActivityUserNoBoxSceneSetting.this.getString(R.string.dialog_title_message), ActivityUserNoBoxSceneSetting.this.getString(R.string.dialog_content_timeout));
      }
    };
    // Ends the screen with RESULT_CANCELED when used as the alert's negative button.
    this.cancelListener = new android.content.DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        ActivityUserNoBoxSceneSetting.this.setResult(RESULT_CANCELED);
        ActivityUserNoBoxSceneSetting.this.finish();
      }
    };
    this.dismissListener = new android.content.DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {}
    };
    // Removes the row chosen through the context menu. The bounds check ignores a stale or -1
    // selectedIndex, so an out-of-range index deletes nothing.
    this.deleteListener = new android.content.DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (ActivityUserNoBoxSceneSetting.this.selectedIndex >= 0 && ActivityUserNoBoxSceneSetting.this.selectedIndex < ActivityUserNoBoxSceneSetting.this.actionAdapter.items.size()) {
          ActivityUserNoBoxSceneSetting.this.actionAdapter.items.remove(ActivityUserNoBoxSceneSetting.this.selectedIndex);
          ActivityUserNoBoxSceneSetting.this.actionAdapter.notifyDataSetChanged();
        } 
      }
    };
    new Handler() {
      public void handleMessage(Message message) {
        switch (message.what) {
          default:
            return;
          case 0:
            break;
        } 
        ActivityUserNoBoxSceneSetting.this.dialogManager.dismissProgress();
      }
    };
  }
  
  /**
   * Builds the row's action text: an optional delay prefix, an on/off wording when the first
   * group's kind is 2 (a command) or trigger/release wording otherwise, chosen by whether value is
   * positive, and then the device nickname. A null unit gives an empty string.
   */
  private String describeAction(CameraSlotStore.SlotItem unit) {
    if (unit == null)
      return ""; 
    StringBuilder sb = new StringBuilder();
    String actStr = "";
    byte isCmd = 0;
    if (unit.info.groupsA[0].kind == 2) {
      isCmd = 1;
    } else {
      isCmd = 0;
    } 
    // The delay is masked with 0xFF so it reads as 0 to 255 seconds; a stored -1 shows as 255.
    if (unit.info.groupsA[0].delay != 0)
      actStr = "延遲" + Integer.toString(unit.info.groupsA[0].delay & 0xFF) + "秒後 "; 
    if (isCmd != 0) {
      if (unit.info.groupsA[0].value > 0) {
        sb.append(actStr).append("打開 ");
      } else {
        sb.append(actStr).append("關閉 ");
      } 
    } else if (unit.info.groupsA[0].value > 0) {
      sb.append(actStr).append("觸發 ");
    } else {
      sb.append(actStr).append("解除 ");
    } 
    // The command flag selects how DeviceLabels names the device for this index.
    sb.append(DeviceLabels.getNicknameByIndex(getApplicationContext(), unit.mainStreams[0], isCmd != 0, unit.info.groupsA[0].device));
    return sb.toString();
  }
  
  /**
   * The OK label sits on the negative button and cancel on the positive one. The editor limits
   * input to 31 bytes, not characters.
   */
  private void showNameDialog() {
    AlertDialog.Builder mAlert = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
    final EditTextByteLength editText = new EditTextByteLength(mAlert.getContext());
    editText.setMaxByteLength(31);
    editText.setText(this.sceneName);
    editText.setSingleLine(true);
    mAlert.setTitle(getString(R.string.dialog_title_editName)).setIcon(android.R.drawable.ic_dialog_info).setView(editText).setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String name = editText.getText().toString().trim();
            // A blank or unchanged name is ignored; a new name is stored and the header is
            // redrawn.
            if (!name.equals("") && !name.equals(ActivityUserNoBoxSceneSetting.this.sceneName)) {
              ActivityUserNoBoxSceneSetting.this.sceneName = name;
              ActivityUserNoBoxSceneSetting.this.refreshSceneIcon();
            } 
          }
        }).setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {}
        }).show();
  }
  
  /**
   * Redraws the header by building a throwaway DeviceRecord of type 16 that carries the node
   * timestamp as both sequence and MAC, the scene name, and the icon number in count, so the
   * loader picks the scene's icon with the noboxscene suffix.
   */
  private void refreshSceneIcon() {
    DeviceRecord device = new DeviceRecord((short)0);
    device.macAddress = (device.sequence = this.node.timestamp);
    device.deviceTypeCode = 16;
    device.name = this.sceneName;
    device.count = this.sceneIconNo;
    this.nameView.setText(device.name);
    this.iconLoader.loadIconWithSuffix(getApplicationContext(), this.iconView, device, "noboxscene");
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result codes of -77 or lower come from a descendant that closed itself, so this screen
    // passes the same code up and finishes too.
    if (resultCode <= -77) {
      setResult(resultCode);
      finish();
      return;
    } 
    // A child result arrived, so the next onResume counts as a normal return and does not close
    // the screen.
    this.hasResumed = false;
    switch (requestCode) {
      case 61:
        if (resultCode == RESULT_OK) {
          // POS is the picked icon position; -1 when missing.
          int iconNo = data.getExtras().getInt("POS", -1);
          if ((iconNo < 0 || this.sceneIconNo == iconNo) && iconNo < DeviceIconLoader.iconResIds.length)
            return; 
          this.sceneIconNo = (byte)iconNo;
          refreshSceneIcon();
        } 
        return;
      case 62:
        if (resultCode == RESULT_OK && data != null) {
          // The editor returns the edited group header, the device it refers to, and which of the
          // action's group slots to fill.
          NetMessage.GroupHeader header = (NetMessage.GroupHeader)data.getSerializableExtra("PROG_ACTION");
          DeviceRecord dev = (DeviceRecord)data.getSerializableExtra("PROG_REF_DEV");
          int index = data.getIntExtra("PROG_INDEX", -1);
          // Only slot indexes 0 to 2 are accepted; this screen always sends PROG_INDEX 0. A
          // missing header leaves the list unchanged.
          if (index < 0 || index >= 3 || header == null)
            break; 
          CameraSlotStore.SlotItem unit = null;
          if (this.selectedIndex < 0) {
            unit = new CameraSlotStore.SlotItem();
            unit.info = new NetMessage.BulkPacket();
          } else {
            unit = this.actionAdapter.items.get(this.selectedIndex);
          } 
          // Slot index selects both the group header and its device record, which stay paired by
          // position.
          unit.info.groupsA[index] = header;
          unit.mainStreams[index] = dev;
          // A new unit is added only after its slot is filled; an edited unit is already in the
          // list and is changed in place.
          if (this.selectedIndex < 0)
            this.actionAdapter.items.add(unit); 
          this.actionAdapter.notifyDataSetChanged();
        } 
        return;
    } 
  }
  
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    if (this.lastOrientation != configuration.orientation)
      this.lastOrientation = configuration.orientation; 
  }
  
  /**
   * Menu ids match the ones added by contextMenuListener: 0 edits the row and 1 asks before
   * deleting it.
   */
  public boolean onContextItemSelected(MenuItem menuItem) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
    // Stored before either branch, because the delete alert's listener reads selectedIndex later,
    // after this method has returned.
    this.selectedIndex = info.position;
    switch (menuItem.getItemId()) {
      default:
        return super.onContextItemSelected(menuItem);
      case 0:
        Intent intent = new Intent(this, ActivityUserIotProgramSettingAction.class);
        CameraSlotStore.SlotItem unit = this.actionAdapter.items.get(this.selectedIndex);
        intent.putExtra("NODE", this.node);
        intent.putExtra("PROG_LIST", this.progList);
        intent.putExtra("PROG_UNIT_ONE", unit);
        intent.putExtra("PROG_INDEX", 0);
        intent.putExtra("DELAY_TIME_LIMIT", 10);
        startActivityForResult(intent, 62);
        return super.onContextItemSelected(menuItem);
      case 1:
        break;
    } 
    // Delete runs from the alert's negative button; the positive button only closes the alert.
    this.dialogManager.setPositiveListener(this.dismissListener);
    this.dialogManager.setNegativeListener(this.deleteListener);
    this.dialogManager.showAlert(false, "刪除", "將刪除這筆資料。");
    return super.onContextItemSelected(menuItem);
  }
  
  @SuppressLint({"InflateParams"})
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_nobox_scene_setting);
    AppLogger.logInfo("ActivityUserNoBoxSceneSetting", "onCreate");
    // The intent must carry NODE, ACTION_LIST, SCENE_NAME and SCENE_ICON_NO; a missing icon number
    // defaults to 0.
    this.node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
    this.actionList = (ArrayList<CameraSlotStore.SlotItem>)getIntent().getSerializableExtra("ACTION_LIST");
    this.sceneName = getIntent().getStringExtra("SCENE_NAME");
    this.sceneIconNo = getIntent().getByteExtra("SCENE_ICON_NO", (byte)0);
    this.hasResumed = false;
    // Starts at -1 so an editor result with nothing selected is treated as a new action.
    this.selectedIndex = -1;
    this.progList = new CameraSlotStore();
    this.iconLoader = new DeviceIconLoader();
    this.dialogManager = new DialogManager(this);
    this.foregroundReceiver = new Receive_Foreground(this);
    this.iconView = (ImageView)findViewById(R.id.imgIcon_user_scene_setting);
    this.nameView = (TextView)findViewById(R.id.txtName_user_scene_setting);
    this.listView = (ListView)findViewById(R.id.listviewMain_user_scene_setting);
    ImageView backView = (ImageView)findViewById(R.id.imgBack_user_user_scene_setting);
    ImageView addView = (ImageView)findViewById(R.id.imgActionAdd_user_scene_setting);
    ImageView sureView = (ImageView)findViewById(R.id.imgSure_user_user_scene_setting);
    // Opaque black (0xFF000000) dividers 5 pixels high between action rows.
    this.listView.setDivider(new ColorDrawable(-16777216));
    this.listView.setDividerHeight(5);
    // Needs iconLoader, nameView and iconView, which are set above, so it must stay after them.
    refreshSceneIcon();
    addView.setClickable(true);
    addView.setOnClickListener(this.clickListener);
    backView.setClickable(true);
    backView.setOnClickListener(this.clickListener);
    sureView.setClickable(true);
    sureView.setOnClickListener(this.clickListener);
    this.iconView.setClickable(true);
    this.iconView.setOnClickListener(this.clickListener);
    this.nameView.setClickable(true);
    this.nameView.setOnClickListener(this.clickListener);
  }
  
  AdapterView.OnCreateContextMenuListener contextMenuListener = new AdapterView.OnCreateContextMenuListener() {
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("標題");
        menu.add(0, 0, 0, ActivityUserNoBoxSceneSetting.this.getString(R.string.dialog_title_edit));
        menu.add(0, 1, 1, ActivityUserNoBoxSceneSetting.this.getString(R.string.dialog_title_delete));
        // Keeps the long-pressed row view; the menu handler itself uses the adapter position from
        // the menu info.
        ActivityUserNoBoxSceneSetting.this.contextMenuView = view;
      }
    };
  
  protected void onDestroy() {
    super.onDestroy();
    this.iconLoader.clearCache();
    this.iconLoader.releaseBitmap();
  }
  
  /**
   * Undoes what onResume set up when a node is present: the connection is dropped and the
   * foreground receiver unregistered. Any open alert is closed.
   */
  public void onPause() {
    super.onPause();
    if (this.node != null) {
      NetClient.getInstance().disconnect();
      this.foregroundReceiver.unregister();
    } 
    this.dialogManager.dismissAlert();
    this.iconLoader.clearCache();
  }
  
  public void onPointerCaptureChanged(boolean hasCapture) {}
  
  protected void onResume() {
    super.onResume();
    // resumed again without a child activity result: close this screen
    if (this.hasResumed) {
      setResult(-77);
      finish();
      return;
    } 
    this.hasResumed = true;
    // Without a node nothing connects, so the adapter is never installed and the list stays empty.
    if (this.node != null) {
      this.foregroundReceiver.register();
      GuardedConnection.SessionData node = new GuardedConnection.SessionData();
      // Completion is handled by connectListener, which fills progList and installs the adapter;
      // received data goes to recvListener.
      NetClient.getInstance().connect(getApplicationContext(), node, 0, this.recvListener, this.connectListener);
    } 
  }
  
  protected void onStart() {
    super.onStart();
  }
  
  /**
   * Shows one row per action and reads rows from the list it was given, or from a fresh empty list
   * when given null.
   */
  public class ActionAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    
    public ArrayList<CameraSlotStore.SlotItem> items;
    
    public ActionAdapter(Context context, ArrayList<CameraSlotStore.SlotItem> list) {
      this.inflater = LayoutInflater.from(context);
      if (list == null) {
        this.items = new ArrayList<CameraSlotStore.SlotItem>();
      } else {
        this.items = list;
      } 
    }
    
    public int getCount() {
      return this.items.size();
    }
    
    public Object getItem(int position) {
      return this.items.get(position);
    }
    
    public long getItemId(int position) {
      return position;
    }
    
    @SuppressLint({"InflateParams", "ViewHolder"})
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Inflates a row only when no recycled view is supplied and caches its child views in a
      // ViewHolder tag; a recycled view reuses its holder.
      if (convertView == null) {
        convertView = this.inflater.inflate(R.layout.item_iotprogram_action, null);
        holder = new ViewHolder();
        LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.llayoutIcon_item_iotprogram_action);
        holder.iconView = (ImageView)convertView.findViewById(R.id.imgIcon_item_iotprogram_action);
        holder.nameView = (TextView)convertView.findViewById(R.id.txtName_item_iotprogram_action);
        holder.actionView = (TextView)convertView.findViewById(R.id.txtAction_item_iotprogram_action);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      } 
      CameraSlotStore.SlotItem unit = this.items.get(position);
      String name = "";
      // The device name and icon are shown only when the record has a nonzero sequence and
      // macAddress, a non-empty name and a nonzero userRight. Otherwise the row is marked offline and
      // shows the default icon.
      if (unit.mainStreams[0] != null && unit.mainStreams[0].sequence != 0L && unit.mainStreams[0].macAddress != 0L && !unit.mainStreams[0].name.equals("") && unit.mainStreams[0].userRight != 0) {
        name = unit.mainStreams[0].name;
        ActivityUserNoBoxSceneSetting.this.iconLoader.loadIcon(ActivityUserNoBoxSceneSetting.this, holder.iconView, unit.mainStreams[0]);
      } else {
        name = "(離線裝置)";
        // With no device record at all, the row shows only the offline label without a type name.
        if (unit.mainStreams[0] != null)
          name = name + DeviceLabels.getDeviceTypeName(ActivityUserNoBoxSceneSetting.this.getApplicationContext(), unit.mainStreams[0].deviceTypeCode); 
        holder.iconView.setImageResource(R.drawable.img_select_icon00);
      } 
      holder.nameView.setText(name);
      holder.actionView.setText(ActivityUserNoBoxSceneSetting.this.describeAction(unit));
      return convertView;
    }
    
    class ViewHolder {
      ImageView iconView;
      
      TextView nameView;
      
      TextView actionView;
    }
  }
}
