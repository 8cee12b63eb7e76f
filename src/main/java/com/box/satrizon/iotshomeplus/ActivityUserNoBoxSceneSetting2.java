/*
 * Android screen for editing a scene that runs without a box: its name, its icon and a list of up
 * to 30 device actions, which it returns to the caller when confirmed. onCreate reads the node,
 * action list, name and icon number from the intent. onResume connects through NetClient, and
 * onConnectComplete filters the cached devices into progList and only then attaches the adapter to
 * the list. Adding or tapping an action opens the action editor with progList, and
 * onActivityResult writes the returned action back into the shared list. onPause disconnects
 * again, so the device list is rebuilt on every resume.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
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

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore.LegacySlotGroup;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore.LegacySlotItem;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage.DetailHeader;
import com.box.satrizon.netservice.NetMessage.DataPacket;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.ArrayList;

public class ActivityUserNoBoxSceneSetting2 extends Activity {
	/**
	 * List adapter over the scene's actions. After onConnectComplete its actions field is the
	 * activity's own actions list, so edits made through adapter.actions are what the confirm
	 * button returns.
	 */
	public class ProgramAdapter extends BaseAdapter {
		private LayoutInflater myInflater;
		public ArrayList<LegacySlotItem> actions;

		/**
		 * A null list is replaced by an empty one so getCount never dereferences null.
		 */
		public ProgramAdapter(Context c, ArrayList<LegacySlotItem> list) {
			myInflater = LayoutInflater.from(c);
			if (list == null)
				actions = new ArrayList<LegacySlotItem>();
			else
				actions = list;
		}

		@Override
		public int getCount() {
			return actions.size();
		}

		@Override
		public Object getItem(int position) {
			return actions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint({ "InflateParams", "ViewHolder" })
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are inflated once and then reused with their ViewHolder from the tag, so the
			// three child lookups happen only for new rows.
			if (convertView == null) {
				convertView = myInflater.inflate(R.layout.item_iotprogram_action, null);

				holder = new ViewHolder();
				LinearLayout ll_left = (LinearLayout)convertView.findViewById(R.id.llayoutIcon_item_iotprogram_action);
				holder.icon = (ImageView)convertView.findViewById(R.id.imgIcon_item_iotprogram_action);
				holder.name = (TextView)convertView.findViewById(R.id.txtName_item_iotprogram_action);
				holder.action = (TextView)convertView.findViewById(R.id.txtAction_item_iotprogram_action);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			LegacySlotItem item = actions.get(position);
			String name, action;
			// A record with sequence, macAddress or userRight of 0, or an empty name, is shown with the
			// placeholder icon and a label built from its deviceTypeCode. The record's own icon is not
			// used.
			if(item.mainStream == null || item.mainStream.sequence == 0 || item.mainStream.macAddress == 0 || item.mainStream.name.equals("") || item.mainStream.userRight == 0) {
				name = "(\u96e2\u7dda\u88dd\u7f6e)" + (item.mainStream == null ? "" : DeviceLabels.getDeviceTypeName(getApplicationContext(), item.mainStream.deviceTypeCode));
				holder.icon.setImageResource(R.drawable.img_select_icon00);
			}
			else {
				name = item.mainStream.name;
				// Only records that passed the check above have their own icon loaded; the loader
				// receives the whole record.
				iconLoader.loadIcon(ActivityUserNoBoxSceneSetting2.this, holder.icon, item.mainStream);
			}
			holder.name.setText(name);
			
			// The second line of the row is built by describeAction from the action's packet, not
			// from the device record.
			String s = ActivityUserNoBoxSceneSetting2.this.describeAction(item);
			holder.action.setText(s);

			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			TextView name;
			TextView action;
		}
	}
	
	/**
	 * Device type codes that may be chosen as action targets; onConnectComplete drops cached
	 * devices whose type is not in this table.
	 */
	private static final short[] supportedDeviceTypes = {
		15, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 319, 320, 321, 322,
		341, 328, 339, 329, 330, 331, 335, 336, 337
	};
	GuardedConnection.SessionData node;

	ImageView iconView;
	TextView nameView;
	ImageView backBtn;
	ListView listView;
	ImageView addBtn;
	ImageView sureBtn;
	private LegacyCameraSlotStore progList;
	private ProgramAdapter adapter;
	private String sceneName;
	private byte sceneIconNo;
	private ArrayList<LegacySlotItem> actions;
	View contextView;
	/**
	 * Set on each resume and cleared when a child activity returns a result; onResume uses it to
	 * tell a return from a child activity from any other resume.
	 */
	private boolean resultPending;
	
	private int curOrientation = -1;
	
	private DeviceIconLoader iconLoader;
	private DialogManager dialog;
	/**
	 * Row the next editor result or delete applies to; -1 means the editor result is a new action
	 * to append.
	 */
	private int selectedIndex;
	private Receive_Foreground receiver;
	
	NetClient.RecvListener recv = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int returning, int socketIndex) {
			byte s3cmd = data[1];
		}

		@Override
		public void onLargeDataRecv(String server, int port, byte[] data) {
		}
	};
	NetClient.ConnectListener conn = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int socketIndex) {
			// Cleared first because this runs after every connect, and each resume connects again;
			// without it the slots would be duplicated.
			progList.slots.clear();
			ArrayList<CacheItem> cacheArray = NetClient.getInstance().getTasks();
			for(CacheItem item : cacheArray) {
				// While mainActive is set, every cached item gets userRight forced to 1, so only its
				// device type decides whether it passes the filter below.
				if(ApplicationIOTNoGroup.getInstance().mainActive) {
					item.payload.kind = 1;
					item.payload.level = 1;
					item.payload.flags = 1;
					item.key.userRight = 1;
				}
				
				boolean enable = false;
				// Linear scan, so the order of supportedDeviceTypes does not matter. Items whose
				// deviceTypeCode is not listed never become selectable targets.
				for(int i=0; i<supportedDeviceTypes.length; i++) {
					if(item.key.deviceTypeCode == supportedDeviceTypes[i]) {
						enable = true;
						break;
					}
				}
				if(enable == true && item.key.userRight != 0) {
					LegacySlotGroup unit = new LegacySlotGroup();
					unit.key = item;
					progList.slots.add(unit);
				}
			}
			
			// Links each existing action to the device it targets: the first slot whose key equals
			// the action's node supplies mainStream. Actions with no match keep their old
			// mainStream, which may be null and then shows as the offline label.
			for(LegacySlotItem item : actions) {
				for(LegacySlotGroup unit : progList.slots) {
					if(unit.key.equals(item.info.detailB.node)) {
						item.mainStream = unit.key.key;
						break;
					}
				}
			}
			
			// The adapter is created only here, so until the first connect completes the list is
			// empty, clicks do nothing and the add button returns early.
			adapter = new ProgramAdapter(getApplicationContext(), actions);
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(itemClickListener);
			listView.setOnCreateContextMenuListener(contextMenuListener);
		}
		@Override
		public void onConnectFail(int returning, GuardedConnection.SessionData node, int socketIndex) {
		}
		@Override
		public void onLargeDataFail(String server, int port) {
		}
	};
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Activity mask;
			Intent intent;
			int what;
			switch(v.getId()) {
			case R.id.imgIcon_user_scene_setting:
				intent = new Intent(ActivityUserNoBoxSceneSetting2.this, ActivitySetupSelectIcon.class);
		        // The scene's timestamp doubles as the MAC extra, matching the value
		        // updateSceneIcon uses, and the suffix matches the one passed to
		        // loadIconWithSuffix so the chosen icon is found again.
		        intent.putExtra("MAC", node.timestamp);
		        intent.putExtra("DEVICE_TYPE", (short) 16);
		        intent.putExtra("NEEDRECEIVE", true);
		        intent.putExtra("SUFFIXNAME", "noboxscene");
		        intent.putExtra("NODE", node);
		        intent.putExtra("KIND", 1);
		        
				mask = ActivityUserNoBoxSceneSetting2.this;
				what = CODE_ONLY_MESSAGE;
				break;
			case R.id.imgBack_user_user_scene_setting:
				ActivityUserNoBoxSceneSetting2.this.onBackPressed();
				return;
			case R.id.imgActionAdd_user_scene_setting:
				if(adapter == null)
					return;
				// Caps a scene at 30 actions; a 31st add only shows a toast.
				if(adapter.actions.size() >= 30) {
					Toast.makeText(getApplicationContext(), "資料已達上限", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// -1 tells onActivityResult to append the returned action instead of replacing a
				// row.
				selectedIndex = -1;
				
				intent = new Intent(ActivityUserNoBoxSceneSetting2.this, ActivityUserIotProgramSettingAction2.class);
				LegacySlotItem one = new LegacySlotItem();
				one.info = new DataPacket();
				// A blank packet whose target port is 0 is handed to the editor as the starting
				// point for a new action.
				one.info.detailB.node.port = 0;
				intent.putExtra("NODE", node);
				intent.putExtra("PROG_LIST", progList);
				intent.putExtra("PROG_UNIT_ONE", one);
				intent.putExtra("PROG_INDEX", 0);
				intent.putExtra("DELAY_TIME_LIMIT", 10);

				mask = ActivityUserNoBoxSceneSetting2.this;
				what = CODE_PROGRAM_ACTION;
				break;
			case R.id.imgSure_user_user_scene_setting:
				// Confirm returns the list, the name and the icon number together with RESULT_OK;
				// nothing is sent over the network here.
				Intent myintent = new Intent();
				myintent.putExtra("ACTION_LIST", actions);
				myintent.putExtra("SCENE_NAME", sceneName);
				myintent.putExtra("SCENE_ICON_NO", sceneIconNo);
				setResult(Activity.RESULT_OK, myintent);
				finish();
				return;
			case R.id.txtName_user_scene_setting:
				showNameDialog();
				return;
			default:
				return;
			}
			mask.startActivityForResult(intent, what);
		}
	};
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Remembered so the editor's result overwrites this row in place.
			selectedIndex = position;
			
			Intent intent = new Intent(ActivityUserNoBoxSceneSetting2.this, ActivityUserIotProgramSettingAction2.class);
			LegacySlotItem one = adapter.actions.get(position);
			intent.putExtra("NODE", node);
			intent.putExtra("PROG_LIST", progList);
			intent.putExtra("PROG_UNIT_ONE", one);
			intent.putExtra("PROG_INDEX", 0);
			intent.putExtra("DELAY_TIME_LIMIT", 10);
			ActivityUserNoBoxSceneSetting2.this.startActivityForResult(intent, ActivityUserNoBoxSceneSetting2.CODE_PROGRAM_ACTION);
		}
	};
	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {  
            menu.setHeaderTitle("標題");  
            // The menu's only entry is delete, with id UPDATE_SINGLE; the pressed row index is
            // read later in onContextItemSelected.
            menu.add(0, UPDATE_SINGLE, 1, ActivityUserNoBoxSceneSetting2.this.getString(R.string.dialog_title_delete));  
            contextView = v;
        }  
	};
	
	private void showNameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
        
        final EditTextByteLength input = new EditTextByteLength(builder.getContext());
        // Limits the name to 31 bytes rather than 31 characters, so multi-byte text allows fewer
        // characters.
        input.setMaxByteLength(31);
        input.setText(sceneName);
        input.setSingleLine(true);
        
        builder.setTitle(getString(R.string.dialog_title_editName))
        	.setIcon(android.R.drawable.ic_dialog_info)
        	.setView(input)
        	.setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			String name = input.getText().toString().trim();
        			// An empty or unchanged name after trimming is ignored, so the icon and label
        			// are not redrawn.
        			if(name.equals("") || name.equals(sceneName))
        				return;
        			sceneName = name;
        			ActivityUserNoBoxSceneSetting2.this.updateSceneIcon();
                }
        	})
        	.setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        		}
        	})
        	.show();
	}
	
	private void updateSceneIcon() {
		// A throwaway record used only to draw the scene: type 16 with count carrying the chosen
		// icon number, so the loader picks the scene icon rather than a device icon.
		DeviceRecord dev = new DeviceRecord((short) 0);
		dev.sequence = node.timestamp;
		dev.macAddress = node.timestamp;
		dev.deviceTypeCode = 16;
		dev.count = sceneIconNo;
		dev.name = sceneName;
		nameView.setText(dev.name);
		iconLoader.loadIconWithSuffix(getApplicationContext(), iconView, dev, "noboxscene");
	}
	
	private String describeAction(LegacySlotItem item) {
		if(item == null)
			return "";
		
		// Mode 2 selects the open/close wording instead of trigger/release wording.
		boolean isInternalDigitalIO = item.info.detailB.mode == 2;
		
		String action = "";
		String label = NetworkUtils.bytesToString(item.info.detailB.mainKey);
		String extra = NetworkUtils.bytesToString(item.info.detailB.activeKey);
		if(item.info.detailB.delay != 0) {
			// Only the low eight bits are printed, so a raw delay whose low byte is 0xFF shows as
			// 255 seconds.
			action = "延遲" + Integer.toString(item.info.detailB.delay & 0xFF) + "秒後 ";
		}
		// kind 10: arm or disarm defense areas, label holds the area bit mask
		if(item.info.detailB.mode == 10) {
			if(item.info.detailB.state > 0) {
				action += "設定 佈防區域:";
			}
			else {
				action += "解除 佈防區域:";
			}
			// A label that is not a number leaves value at 0, so no area is listed.
			int value = 0;
			try {
				value = Integer.parseInt(label);
			}
			catch(NumberFormatException e) {  
			}
			// Bits 1, 2, 4 and 8 map to areas 01 to 04; for example a label of "5" appends "01 03
			// ". Higher bits are not shown.
			if((value & 1) != 0) {
				action += "01 ";
			}
			if((value & 2) != 0) {
				action += "02 ";
			}
			if((value & 4) != 0) {
				action += "03 ";
			}
			if((value & 8) != 0) {
				action += "04 ";
			}
		}
		else {
			if(isInternalDigitalIO) {
				if(item.info.detailB.state > 0) {
					action += "打開 ";
				}
				else {
					action += "關閉 ";
				}
			}
			else {
				if(item.info.detailB.state > 0) {
					action += "觸發 ";
				}
				else {
					action += "解除 ";
				}
			}
			// Appends the target's display name, falling back to the key strings when the device
			// record is missing.
			action += DeviceLabels.getNicknameWithFallback(getApplicationContext(), item.mainStream,
					isInternalDigitalIO, label,
					extra);
		}
		
		return action;
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_nobox_scene_setting);

		AppLogger.logInfo("ActivityUserNoBoxSceneSetting2", "onCreate");
		
		Intent intent = getIntent();
		// NODE is needed for drawing the icon below and for connecting in onResume; without
		// ACTION_LIST the scene starts empty.
		node = (GuardedConnection.SessionData) intent.getSerializableExtra("NODE");
		actions = (ArrayList<LegacySlotItem>)intent.getSerializableExtra("ACTION_LIST");
		if(actions == null)
			actions = new ArrayList<LegacySlotItem>();
		sceneName = intent.getStringExtra("SCENE_NAME");
		sceneIconNo = intent.getByteExtra("SCENE_ICON_NO", (byte) 0);
		
		resultPending = false;
		selectedIndex = -1;
		progList = new LegacyCameraSlotStore();
		iconLoader = new DeviceIconLoader();
		dialog = new DialogManager(this);
		receiver = new Receive_Foreground(this);

		iconView = (ImageView)findViewById(R.id.imgIcon_user_scene_setting);
		nameView = (TextView)findViewById(R.id.txtName_user_scene_setting);
		listView = (ListView)findViewById(R.id.listviewMain_user_scene_setting);
		backBtn = (ImageView)findViewById(R.id.imgBack_user_user_scene_setting);
		addBtn = (ImageView)findViewById(R.id.imgActionAdd_user_scene_setting);
		sureBtn = (ImageView)findViewById(R.id.imgSure_user_user_scene_setting);
		
		listView.setDivider(new ColorDrawable(Color.BLACK));
		listView.setDividerHeight(5);
		
		// Draws the name and icon from the extras before any connection, so the header is visible
		// while the device list loads.
		updateSceneIcon();
		addBtn.setClickable(true);
		addBtn.setOnClickListener(clickListener);
		backBtn.setClickable(true);
		backBtn.setOnClickListener(clickListener);
		sureBtn.setClickable(true);
		sureBtn.setOnClickListener(clickListener);
		iconView.setClickable(true);
		iconView.setOnClickListener(clickListener);
		nameView.setClickable(true);
		nameView.setOnClickListener(clickListener);
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
		// Only stores the new orientation; the layout is not rebuilt.
		if(curOrientation != newConfig.orientation) 
		{
			curOrientation = newConfig.orientation;
		}
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes at or below CODE_LOGOUT_APP are passed straight up and close this screen
		// too; RESULT_OK (-1) and RESULT_CANCELED (0) are above it and fall through.
		if(resultCode <= CODE_LOGOUT_APP) {
			setResult(resultCode);
			finish();
			return;
		}
		// A result arrived, so the next onResume is a return from a child activity and must not
		// log out.
		resultPending = false;
		switch(requestCode) {
		case CODE_PROGRAM_ACTION:
			if(resultCode == RESULT_OK && data != null) {
				DetailHeader detailPacket = (DetailHeader)data.getSerializableExtra("PROG_ACTION");
				DeviceRecord refDev = (DeviceRecord)data.getSerializableExtra("PROG_REF_DEV");

				if(detailPacket == null)
					break;
				
				LegacySlotItem unit;
				// With selectedIndex -1 a new item with a fresh packet is built and appended;
				// otherwise the tapped row's item is updated in place.
				if(selectedIndex < 0) {
					unit = new LegacySlotItem();
					unit.info = new DataPacket();
				}
				else
					unit = adapter.actions.get(selectedIndex);
				unit.info.detailB = detailPacket;
				// The returned device record replaces the link made in onConnectComplete, so the
				// row shows the newly chosen target at once.
				unit.mainStream = refDev;
				if(selectedIndex < 0) {
					adapter.actions.add(unit);
				}
				adapter.notifyDataSetChanged();
			}
			break;
		case CODE_ONLY_MESSAGE:
			if(resultCode != Activity.RESULT_OK)
				break;
			
			// POS defaults to -1, so a result without it is ignored, as is picking the icon
			// already in use.
			int idx = data.getExtras().getInt("POS", -1);
			if((idx < 0 || sceneIconNo == idx) && idx < DeviceIconLoader.iconResIds.length)
				break;

			// Stored as a byte because it is returned in SCENE_ICON_NO as a byte extra.
			sceneIconNo = (byte) idx;
			updateSceneIcon();
			break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A second resume with no child result in between, for example after the app was in the
		// background, ends the screen with CODE_LOGOUT_APP so callers close in a chain.
		if(resultPending) {
			setResult(CODE_LOGOUT_APP);
			finish();
			return;
		}
		else {
			resultPending = true;
		}

		// Without a node there is nothing to connect to, and the list stays without an adapter.
		if(node != null) {
			receiver.register();
			NetClient.getInstance().connect(getApplicationContext(), node, 0, recv, conn);
		}
	}
	
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Mirrors onResume: the connection and receiver are only opened when a node exists, so
		// only then are they closed.
		if (node != null) {
			NetClient.getInstance().disconnect();
			receiver.unregister();
		}
		
		// Dismisses any open alert and drops cached icons; the connection callback rebuilds the
		// list after the next resume.
		dialog.dismissAlert();
		iconLoader.clearCache();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		iconLoader.clearCache();
		// Bitmaps are released only on destroy, since onPause only clears the cache and the screen
		// may come back.
		iconLoader.releaseBitmap();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	final DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {

		@Override
		public void onTimeout() {
			// On a timeout the progress dialog is replaced by an alert whose single button leaves
			// the screen through cancelListener.
			dialog.dismissProgress();
			dialog.setNegativeListener(cancelListener);
			dialog.setNeutralListener(null);
			dialog.setPositiveListener(null);
			dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
		
	};
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			//回到上一頁
			ActivityUserNoBoxSceneSetting2.this.setResult(Activity.RESULT_CANCELED);
			ActivityUserNoBoxSceneSetting2.this.finish();
		}
	};
	DialogInterface.OnClickListener noopListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Bounds check keeps a stale selectedIndex, for example after the list changed, from
			// removing the wrong row or throwing.
			if(ActivityUserNoBoxSceneSetting2.this.selectedIndex < 0
					|| ActivityUserNoBoxSceneSetting2.this.selectedIndex >= adapter.actions.size())
				return;
			
			adapter.actions.remove(selectedIndex);
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Request codes for the action editor and the icon picker, checked in onActivityResult.
	 */
	private final static int CODE_PROGRAM_ACTION = 62;
	private final static int CODE_ONLY_MESSAGE = 61;
	
	/**
	 * Below both RESULT_OK and RESULT_CANCELED, so onActivityResult can tell this logout signal
	 * apart from normal results.
	 */
	private final static int CODE_LOGOUT_APP = -77;
	
	private final static int UPDATE_SINGLE = 1;
	
	@SuppressWarnings("unused")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 only closes the progress dialog; other messages are ignored.
			switch (msg.what) {
			case 0:
				dialog.dismissProgress();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Stored before the alert opens because deleteListener runs later and reads selectedIndex
		// to know which row to remove.
		selectedIndex = menuInfo.position;
		Intent intent;
		switch (item.getItemId()) {
		case UPDATE_SINGLE:
			// The delete runs on the dialog's negative button; the positive one closes the dialog
			// without changes.
			dialog.setPositiveListener(noopListener);
	   		dialog.setNegativeListener(deleteListener);
   			dialog.showAlert(false, "刪除", "將刪除這筆資料。");
			break;
		case 0:
			// Opens the action editor for the pressed row, as a tap does; selectedIndex is already
			// set, so the result replaces that row.
			intent = new Intent(this, ActivityUserIotProgramSettingAction2.class);
			LegacySlotItem one = adapter.actions.get(selectedIndex);
			intent.putExtra("NODE", node);
			intent.putExtra("PROG_LIST", progList);
			intent.putExtra("PROG_UNIT_ONE", one);
			intent.putExtra("PROG_INDEX", 0);
			intent.putExtra("DELAY_TIME_LIMIT", 10);
			startActivityForResult(intent, CODE_PROGRAM_ACTION);
			break;
		}
		
		return super.onContextItemSelected(item);
	}
}
