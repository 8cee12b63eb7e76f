/*
 * Lists the automation programs kept on connected hub devices and lets the user open, add or
 * delete them through ActivityUserIotProgramSetting. Program data lives in a CameraSlotStore.
 * refreshList adds one SlotGroup for each eligible cached task and sends a query to each known
 * node, and recvListener fills each group's slot from the replies, linking the devices they name
 * to existing records. ProgramAdapter renders the flattened SlotItem list with describeTriggers
 * and describeActions. Every change replaces adapter.items with a fresh collectItems result before
 * notifyDataSetChanged. With no "NODE" extra the screen shows one sample group built in onCreate
 * and never calls NetClient; otherwise onResume connects, the connect callback starts the first
 * refresh, and onPause disconnects.
 */
package com.box.satrizon.iotshomeplus;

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

import com.box.satrizon.iotshomeplus.utility.CameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.CameraSlotStore.SlotGroup;
import com.box.satrizon.iotshomeplus.utility.CameraSlotStore.SlotItem;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.NetMessage.GroupBody;
import com.box.satrizon.netservice.NetMessage.GroupHeader;
import com.box.satrizon.netservice.NetMessage.UnitInfo;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityUserIotProgramList extends Activity {

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}

	/**
	 * The activity swaps this adapter's items list wholesale instead of editing it in place; a
	 * null list becomes an empty one, so getCount works before any data arrives.
	 */
	public class ProgramAdapter extends BaseAdapter {
		public ArrayList<SlotItem> items;
		private LayoutInflater inflater;

		public ProgramAdapter(Context context, ArrayList<SlotItem> values) {
			inflater = LayoutInflater.from(context);
			if (values != null)
				items = values;
			else
				items = new ArrayList<SlotItem>();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView nameView;
			TextView actionView;
		}

		/**
		 * Reuses convertView through the ViewHolder stored in its tag, so findViewById runs only
		 * when a row is first inflated. Each row shows the trigger text above the action text of
		 * the same SlotItem.
		 */
		@SuppressLint({ "InflateParams", "ViewHolder" })
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			SlotItem uc;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_iotprogram_summary,
						null);
				holder = new ViewHolder();
				@SuppressWarnings("unused")
				ImageView imgIconView = (ImageView) convertView
						.findViewById(R.id.imgIcon_item_iotprogram_summary);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.txtName_item_iotprogram_summary);
				holder.actionView = (TextView) convertView
						.findViewById(R.id.txtAction_item_iotprogram_summary);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			uc = items.get(position);
			holder.nameView.setText(describeTriggers(uc));
			holder.actionView.setText(describeActions(uc));
			return convertView;
		}
	}

	/**
	 * Builds the action summary from the first groupsA entry whose kind is above 0, and counts
	 * every such entry in Q. A null item or key gives the no-action text, and so does having no
	 * active group or no device record for that group; a kind outside 0..9 gives an empty string.
	 * Example: kinds {1, 1, 2} pick index 0 with the trigger wording (kind 2 would select on/off),
	 * Q becomes 3, and the text ends with a note of 2 further actions.
	 */
	private String describeActions(SlotItem unit) {
		int i = 0;
		int pos = -1;
		boolean isset = false;
		int Q = 0;
		if (unit == null || unit.key == null)
			return "無動作";
		if (unit.info.kind < 0 || unit.info.kind >= 10)
			return "";
		for (i = 0; i < unit.info.groupsA.length; i++)
			if (unit.info.groupsA[i] != null && unit.info.groupsA[i].kind > 0) {
				if (pos < 0) {
					pos = i;
					isset = unit.info.groupsA[pos].kind == 2 ? true : false;
				}
				Q++;
			}
		if (pos < 0)
			return "無動作";
		if (unit.mainStreams[pos] == null)
			return "無動作";
		String ret;
		// For the named group, value > 0 picks the first word of each pair.
		if (isset)
			if (unit.info.groupsA[pos].value > 0)
				ret = "打開";
			else
				ret = "關閉";
		else if (unit.info.groupsA[pos].value > 0)
			ret = "觸發";
		else
			ret = "解除";
		// An unnamed device falls back to its type name from DeviceLabels; the nickname for the
		// chosen group's device index is appended after it.
		if (unit.mainStreams[pos].name.equals(""))
			ret += DeviceLabels.getDeviceTypeName(getApplicationContext(),
					unit.mainStreams[pos].deviceTypeCode);
		else
			ret += unit.mainStreams[pos].name;
		ret += DeviceLabels.getNicknameByIndex(getApplicationContext(),
				unit.mainStreams[pos], isset,
				unit.info.groupsA[pos].device);
		// Only the first active group is spelled out; the others are reported only as a count, Q -
		// 1.
		if (Q > 1)
			ret += ",及其他" + Integer.toString(Q - 1) + "個動作";
		return ret;
	}

	/**
	 * Builds the "when <device> ... " condition text from the program condition. sourceType == 1 selects
	 * the on/off wording, and action > 0 picks on or trigger over off or release.
	 */
	private String describeTriggers(SlotItem unit) {
		boolean isset = false;
		String ret = "";
		if (unit == null || unit.key == null)
			return "";
		if (unit.info.kind < 0 || unit.info.kind >= 10)
			return "";
		// An empty device name falls back to the type name, so an unnamed device is still
		// identified in the sentence.
		if (unit.key.key.name.equals(""))
			ret += "當 " + DeviceLabels.getDeviceTypeName(getApplicationContext(),
					unit.key.key.deviceTypeCode) + " ";
		else
			ret += "當 " + unit.key.key.name + " ";
		isset = unit.info.condition.sourceType == 1 ? true : false;
		ret += DeviceLabels.getNicknameByIndex(getApplicationContext(), unit.key.key,
				isset, unit.info.condition.sourceIndex) + " ";
		if (isset)
			if (unit.info.condition.action > 0)
				ret += "打開時";
			else
				ret += "關閉時";
		else if (unit.info.condition.action > 0)
			ret += "觸發時";
		else
			ret += "解除時";
		return ret;
	}

	// Activity Control
	GuardedConnection.SessionData node;
	private ProgramAdapter adapter;
	private Receive_Foreground foregroundReceiver;

	// View
	ListView listView;

	// Variable
	private CameraSlotStore programList;
	/**
	 * resumed detects a second onResume with no activity result in between. needRefresh lets only
	 * the first completed connection start refreshList.
	 */
	private boolean resumed, needRefresh;
	private DialogManager confirmDialog;
	private SettingsStore cacheHelper;
	private DeviceIconLoader pendingRequests;
	/**
	 * Tag placed in each query's counter field; recvListener drops any reply whose counter
	 * differs.
	 */
	private long deviceId;
	/**
	 * Row chosen for deletion, kept between the context menu and the confirm dialog; -1 means
	 * none.
	 */
	private int selectedPosition;
	/**
	 * Only cached tasks whose deviceTypeCode is one of these values get a slot group in refreshList.
	 */
	private static final short[] ALLOWED_TYPES = { 15, 306, 307 };

	// Function Flag
	private boolean refreshing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_user_common_list);
		int pos = 0;
		AppLogger.logInfo("ActivityUserIotProgramList", "onCreate");
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra(
				"NODE");
		programList = new CameraSlotStore();
		selectedPosition = -1;
		needRefresh = true;
		refreshing = false;
		pendingRequests = new DeviceIconLoader();
		confirmDialog = new DialogManager(this);
		cacheHelper = new SettingsStore(getApplicationContext());
		foregroundReceiver = new Receive_Foreground(this);
		resumed = false;
		listView = (ListView) findViewById(R.id.listviewMain_user_common_list);
		RelativeLayout rlayout_title = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_common_list);
		TextView txt = (TextView) findViewById(R.id.txtTitle_user_common_list);
		ImageView btnBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
		ImageView btnRefresh = (ImageView) findViewById(R.id.imgTool2_user_common_list);
		ImageView btnAdd = (ImageView) findViewById(R.id.imgTool3_user_common_list);
		rlayout_title.setBackgroundResource(R.drawable.img_background_top);
		txt.setText(getString(R.string.act_user_iotprogram_list_title));
		btnRefresh.setImageResource(R.drawable.img_refresh);
		btnAdd.setImageResource(R.drawable.img_add);
		// Preview mode builds one sample group for a type-15 device with program slots 0 to 2.
		// Each slot has an on/off condition whose source index equals the slot, plus three action
		// groups of kinds 1, 1 and 2, so the list has content without a connection.
		if (node == null) {
			// 手機端預覽程控模式
			SlotGroup group;
			group = new SlotGroup();
			group.key = new CacheItem();
			group.key.key = new DeviceRecord((short) 15);
			group.key.key.deviceTypeCode = 15;
			for (pos = 0; pos < 3; pos++) {
				group.infos[pos] = new UnitInfo();
				group.infos[pos].kind = (byte) pos;
				group.infos[pos].flags = 1;
				group.infos[pos].condition.device.port = 15;
				group.infos[pos].condition.slot = (byte) pos;
				group.infos[pos].condition.sourceType = 1;
				group.infos[pos].condition.sourceIndex = (byte) pos;
				group.infos[pos].groupsA[0].node.timestamp = 15;
				group.infos[pos].groupsA[1].node.timestamp = 15;
				group.infos[pos].groupsA[2].node.timestamp = 15;
				group.infos[pos].groupsA[0].kind = 1;
				group.infos[pos].groupsA[1].kind = 1;
				group.infos[pos].groupsA[2].kind = 2;
				group.infos[pos].groupsB[0].node.timestamp = 15;
				group.infos[pos].groupsB[1].node.timestamp = 15;
				group.infos[pos].groupsB[2].node.timestamp = 15;
				group.infos[pos].groupsB[0].kind = 1;
				group.infos[pos].groupsB[1].kind = 1;
				group.infos[pos].groupsB[2].kind = 2;
				// Every main and sub stream entry points at the same record, so describeActions
				// finds a device for every active group.
				group.mainStreams[pos][0] = group.mainStreams[pos][1] = group.mainStreams[pos][2] = group.key.key;
				group.subStreams[pos][0] = group.subStreams[pos][1] = group.subStreams[pos][2] = group.mainStreams[pos][2];
			}
			programList.slots.add(group);
		}
		adapter = new ProgramAdapter(getApplicationContext(),
				new ArrayList<SlotItem>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		listView.setDivider(new ColorDrawable(0xFF000000));
		listView.setDividerHeight(5);
		// Only preview mode fills the list here; with a node the list stays empty until
		// refreshList runs or replies arrive.
		if (node == null)
			adapter.items = programList.collectItems();
		// deviceId packs the bytes of the local IP string, shifting 8 bits for each byte. Example:
		// bytes {0x31, 0x32} give 0x3132. With more than eight bytes the earliest ones are shifted
		// out of the long, and if no address is found deviceId stays 0.
		String ipAddress = NetworkUtils.getLocalIpAddress(this);
		if (ipAddress != null) {
			byte[] b = ipAddress.getBytes();
			deviceId = 0;
			for (pos = 0; pos < b.length; pos++) {
				deviceId = (deviceId << 8);
				deviceId = deviceId | b[pos];
			}
		}
		btnAdd.setClickable(true);
		btnAdd.setOnClickListener(clickListener);
		btnBack.setClickable(true);
		btnBack.setOnClickListener(clickListener);
		btnRefresh.setClickable(true);
		btnRefresh.setOnClickListener(clickListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult clears resumed, so a second onResume without a child result in between
		// closes the screen with -77. onActivityResult passes that same code up the chain when a
		// child returns -77 or lower.
		if (resumed == true) {
			this.setResult(-77);
			finish();
			return;
		}
		resumed = true;
		// Connects only with a real node; connectListener starts refreshList once the connection
		// completes.
		if (node != null) {
			foregroundReceiver.a();
			GuardedConnection.SessionData info = new GuardedConnection.SessionData();
			NetClient.getInstance().connect(getApplicationContext(), info, 0,
					recvListener, connectListener);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cacheHelper != null)
			cacheHelper.close();
		pendingRequests.clearCache();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume by disconnecting only in network mode, then closes any open alert so it
		// doesn't outlive the pause.
		if (node != null) {
			NetClient.getInstance().disconnect();
			foregroundReceiver.b();
		}
		confirmDialog.dismissAlert();
		pendingRequests.clearCache();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	private int orientation = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from a child clears needRefresh, so the reconnect in the following onResume
		// does not rerun refreshList over the edited list. A result of -77 or lower closes this
		// screen as well; otherwise resumed is cleared so the next onResume proceeds normally.
		needRefresh = false;
		SlotItem unit = null;
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
			return;
		}
		resumed = false;
		switch (requestCode) {
			// Request 61 serves both add and edit: the returned SlotItem is written back into its
			// slot with restoreSlot, and the list is rebuilt.
			case 61:
				if (data != null && resultCode == RESULT_OK) {
					unit = (SlotItem) data.getExtras().getSerializable(
							"PROG_UNIT_ONE");
					if (unit == null || programList == null)
						break;
					programList.restoreSlot(unit);
					adapter.items = programList.collectItems();
					adapter.notifyDataSetChanged();
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		SlotItem uc = null;
		// Ids 0 and 1 come from contextMenuListener. Edit opens the setting screen exactly as a
		// row tap does.
		switch (item.getItemId()) {
		case 0:
			uc = adapter.items.get(position);
			Intent chgPwd = new Intent(ActivityUserIotProgramList.this,
					ActivityUserIotProgramSetting.class);
			chgPwd.putExtra("NODE", node);
			chgPwd.putExtra("PROG_LIST", programList);
			chgPwd.putExtra("EDIT_MODE", true);
			chgPwd.putExtra("PROG_UNIT_ONE", uc);
			startActivityForResult(chgPwd, 61);
			break;
		case 1:
			selectedPosition = position;
			// Delete is wired to the dialog's negative button and the positive button does
			// nothing. selectedPosition is checked again when the delete listener runs.
			confirmDialog.setPositiveListener(cancelListener);
			confirmDialog.setNegativeListener(deleteConfirmListener);
			confirmDialog.showAlert(false, "刪除", "將刪除這筆資料。");
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Adds a SlotGroup for each cached task of an allowed type whose userRight is 1, skipping
	 * tasks whose key already has a group, so repeated refreshes don't duplicate entries. It then
	 * sorts the groups, queries the nodes and rebuilds the list 5 seconds later.
	 */
	private void refreshList() {
		boolean flag = false;
		SlotGroup group = null;
		for (CacheItem unit : NetClient.getInstance().getTasks()) {
			flag = false;
			group = null;
			// While mainActive is set, every cached task is marked with userRight 1 in place, which
			// makes every allowed type eligible.
			if (ApplicationIOTNoGroup.getInstance().mainActive)
				unit.key.userRight = 1;
			for (short t : ALLOWED_TYPES)
				if (unit.key.deviceTypeCode == t) {
					flag = true;
					break;
				}
			if (flag == true && unit.key.userRight == 1) {
				group = new SlotGroup();
				group.key = unit;
			}
			if (group == null)
				continue;
			flag = false;
			if (!programList.slots.isEmpty()) {
				for (SlotGroup unit2 : programList.slots) {
					if (unit2.key.equals(group.key)) {
						flag = true;
						break;
					}
				}
			}
			if (flag == false)
				programList.slots.add(group);
		}
		Collections.sort(programList.slots, new Comparator<SlotGroup>() {
			@Override
			public int compare(SlotGroup lhs, SlotGroup rhs) {
				// The comparator returns the sign instead of casting the long difference to int,
				// which could truncate. Groups are ordered by ascending macAddress.
				long i = lhs.key.key.macAddress - rhs.key.key.macAddress;
				if (i == 0)
					return 0;
				if (i > 0)
					return +1;
				else
					return -1;
			}
		});
		// While refreshing is true, recvListener stores replies but leaves the adapter alone; the
		// delayed runnable below rebuilds the list once.
		refreshing = true;
		ArrayList<GuardedConnection.SessionData> list = NetClient.getInstance().getNodes();
		if (list != null && !list.isEmpty()) {
			for (GuardedConnection.SessionData v : list) {
				if (v == null)
					continue;
				// Opcode for each node: 1 for an active node, 3 for one that is both selected and
				// hidden; any other node is skipped. The screen's own node is then queried with
				// opcode 2.
				int opcode = 0;
				if (v.active)
					opcode = 1;
				else if (v.selected == true && v.hidden == true)
					opcode = 3;
				if (opcode != 0)
					queryNode(v, opcode, v.timestamp, 0L);
			}
		}
		queryNode(node, 2, 0L, 0L);
		confirmDialog.showSpinner();
		// After 5000 ms the spinner closes and the list is rebuilt from the replies received so
		// far. Later replies update the list directly because refreshing is false by then.
		handler.postDelayed(new Runnable() {
			public void run() {
				confirmDialog.dismissProgress();
				refreshing = false;
				adapter.items = programList.collectItems();
				adapter.notifyDataSetChanged();
			}
		}, (long) 5000);
	}

	/**
	 * Sends a request for this client's programs. The UnitInfo carries deviceId in counter so the
	 * reply can be matched, and timestamp and seqNo go into the condition device's sessionId and
	 * timestamp fields. Every call here passes 0 for seqNo.
	 */
	private void queryNode(GuardedConnection.SessionData node, int opcode,
			long timestamp, long seqNo) {
		NetMessage req = new NetMessage();
		req.flags = 0;
		req.flags2 = -48;
		UnitInfo pkt = new UnitInfo();
		pkt.counter = deviceId;
		pkt.flags = 1;
		pkt.condition.device.sessionId = timestamp;
		pkt.condition.device.timestamp = seqNo;
		req.buffer = pkt.toBytes();
		req.subtype = -75;
		NetClient.getInstance().sendData(req.toBytes(), node, opcode);
	}

	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] buffer, GuardedConnection.SessionData info, int opcode,
				int errNo) {
			// Only messages whose bytes 1 and 2 equal 0 and -47 are parsed; any other message is
			// ignored.
			if (!(buffer[1] == 0 && buffer[2] == -47))
				return;
			NetMessage msg = new NetMessage(buffer);
			UnitInfo pkt = new UnitInfo();
			pkt.fromBytes(msg.buffer);
			// A reply is accepted only if it echoes this screen's deviceId, has non-zero flags and
			// names a slot from 0 to 9.
			if (deviceId != pkt.counter)
				return;
			if (pkt.flags == 0)
				return;
			int slot = pkt.kind;
			if (slot < 0 || slot >= 10)
				return;
			// The reply is attached to the group whose key matches the condition device. Replies
			// for devices without a group are dropped, so refreshList must have built the groups
			// first.
			SlotGroup unit = null;
			for (SlotGroup tmp : programList.slots)
				if (tmp.key.equals(pkt.condition.device)) {
					unit = tmp;
					break;
				}
			if (unit == null)
				return;
			unit.infos[slot] = pkt;
			// Each active action group is linked to the device record of a matching group. An
			// unknown device gets a new record loaded from the node, with counter set to -1.
			for (int i = 0; i < pkt.groupsA.length; i++) {
				GroupHeader group = pkt.groupsA[i];
				if (group.kind == 0)
					continue;
				DeviceRecord dev = null;
				for (SlotGroup tmp : programList.slots)
					if (tmp.key.equals(group.node)) {
						dev = tmp.key.key;
						break;
					}
				if (i >= 0)
					if (dev != null)
						unit.mainStreams[slot][i] = dev;
					else {
						dev = new DeviceRecord((short) 0);
						dev.loadFrom(group.node);
						dev.counter = -1;
						unit.mainStreams[slot][i] = dev;
					}
			}
			// groupsB entries are resolved the same way into subStreams.
			for (int i = 0; i < pkt.groupsB.length; i++) {
				GroupBody group = pkt.groupsB[i];
				if (group.kind == 0)
					continue;
				DeviceRecord dev = null;
				for (SlotGroup tmp : programList.slots)
					if (tmp.key.equals(group.node)) {
						dev = tmp.key.key;
						break;
					}
				if (i >= 0)
					if (dev != null)
						unit.subStreams[slot][i] = dev;
					else {
						dev = new DeviceRecord((short) 0);
						dev.loadFrom(group.node);
						dev.counter = -1;
						unit.subStreams[slot][i] = dev;
					}
			}
			if (refreshing == false) {
				adapter.items = programList.collectItems();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onLargeDataRecv(String path, int opcode, byte[] buffer) {
		}
	};

	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onLargeDataFail(String path, int opcode) {
		}

		@Override
		public void onConnectComplete(GuardedConnection.SessionData info, int opcode) {
			// needRefresh stays true only until the first activity result, so reconnecting after
			// the setting screen keeps the current list.
			if (needRefresh == true)
				refreshList();
		}

		@Override
		public void onConnectFail(int err, GuardedConnection.SessionData info, int opcode) {
		}
	};

	private DialogInterface.OnClickListener logoutBackListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityUserIotProgramList.this.setResult(RESULT_CANCELED);
			finish();
		}
	};

	/**
	 * Tapping a row opens the setting screen in edit mode with the whole programList and the
	 * chosen item; the result comes back through request 61.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SlotItem uc = null;
			uc = adapter.items.get(position);
			Intent it = new Intent(ActivityUserIotProgramList.this,
					ActivityUserIotProgramSetting.class);
			it.putExtra("NODE", node);
			it.putExtra("PROG_LIST", programList);
			it.putExtra("EDIT_MODE", true);
			it.putExtra("PROG_UNIT_ONE", uc);
			startActivityForResult(it, 61);
		}
	};

	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle("標題");
			// Item ids 0 (edit) and 1 (delete) are the cases handled in onContextItemSelected.
			menu.add(0, 0, 0, getString(R.string.dialog_title_edit));
			menu.add(0, 1, 1, getString(R.string.dialog_title_delete));
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack_user_common_list:
				onBackPressed();
				break;
			case R.id.imgTool2_user_common_list:
				refreshList();
				break;
			// Add opens the setting screen with EDIT_MODE false and no PROG_UNIT_ONE; the new item
			// comes back through request 61.
			case R.id.imgTool3_user_common_list:
				Intent it = new Intent(ActivityUserIotProgramList.this,
						ActivityUserIotProgramSetting.class);
				it.putExtra("NODE", node);
				it.putExtra("PROG_LIST", programList);
				it.putExtra("EDIT_MODE", false);
				startActivityForResult(it, 61);
				break;
			}
		}
	};

	DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The position is checked again because the list may have been replaced while the
			// dialog was open.
			if (selectedPosition < 0
					|| selectedPosition >= adapter.items.size())
				return;
			SlotItem uc = adapter.items.get(selectedPosition);
			// With a node, the program is sent with info.flags set to 0 to the key's payload,
			// using key.flags as the opcode; this changes uc.info itself. The slot is then cleared
			// locally, with or without a node, without waiting for a reply.
			if (node != null) {
				NetMessage req = new NetMessage();
				req.flags = 0;
				req.flags2 = -50;
				uc.info.flags = 0;
				req.buffer = uc.info.toBytes();
				req.subtype = -75;
				NetClient.getInstance().sendData(req.toBytes(), uc.key.payload,
						uc.key.flags);
			}
			programList.clearSlot(uc);
			adapter.items = programList.collectItems();
			adapter.notifyDataSetChanged();
		}
	};

	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	private DialogManager.TimeoutListener timeout = new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			confirmDialog.dismissProgress();
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				confirmDialog.dismissProgress();
				break;
			}
		}
	};
}
