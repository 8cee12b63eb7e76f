/*
 * Shows one controller device's attached items in a four-group expandable list (primary sensors,
 * relays, secondary sensors, repeaters) and lets the user open, delete or switch them and clear
 * sensor alarms. The device comes from the launching intent and is kept current in three ways:
 * onResume connects through NetClient, onConnectComplete merges the cached record and sends the
 * state and repeater queries, and receiveListener patches the device.doorInfo arrays from incoming
 * packets. rebuildDeviceLists copies the non-empty entries of those arrays into the adapter's
 * lists, which the row views read, so array changes here are followed by it and
 * notifyDataSetChanged. Child screens hand back an updated device through onActivityResult, and
 * the needsRefresh and keepList flags stop the next connect from overwriting it. Back returns the
 * current device to the caller.
 */
package com.box.satrizon.iotshomeplus;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Result codes of -77 or below end this screen with the same code, while back returns RESULT_OK
 * with the DEVICE extra.
 */
public class ActivityUserOverheaddoor2ExpandList433 extends Activity
{	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// menu
	private static final int MENU_CHANGE_ITEM = 1;
	/**
	 * Context menu item ids that onCreateContextMenu adds and onContextItemSelected switches on;
	 * MENU_CHANGE_ITEM is shown with the delete label.
	 */
	private static final int MENU_ALARM_CLEAR = 3;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// handler message
	private static final int MESSAGE_CONNECTION_CLOSED = 0;
	/**
	 * MESSAGE_LOAD_STATUS is posted by receiveListener after a repeater list arrives, so
	 * updateRepeaterStatus and the redraw run in messageHandler on the thread that built the
	 * activity.
	 */
	private static final int MESSAGE_LOAD_STATUS = 1;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// layout
	private SettingsStore serviceHelper;
	private Receive_Foreground foreground;
	private AppDatabase database;

	/**
	 * Only written by onConfigurationChanged; -1 until the first configuration change.
	 */
	private int lastOrientation = -1;	
	private DialogManager dialog;
	/**
	 * The record on screen; its doorInfo.accessories and doorInfo.camAccounts arrays are the
	 * source that rebuildDeviceLists reads. onActivityResult can replace the whole object, so keep
	 * no long-lived references to its arrays.
	 */
	DeviceRecord device;
	/**
	 * Session used for every send; replaced with the session passed to onConnectComplete.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Connection mode from the intent (default 0), later set to the mode passed to
	 * onConnectComplete. With 0, onResume does not connect, onPause does not disconnect, and most
	 * send helpers return at once.
	 */
	private int kind;
	/**
	 * One-shot flags set in onActivityResult and cleared by the next onConnectComplete:
	 * needsRefresh keeps a returned device instead of the cached one, keepList keeps the repeater
	 * list instead of clearing and re-querying it.
	 */
	private boolean keepList, needsRefresh;
	/**
	 * Becomes true on the first onResume; onActivityResult clears it before the resume that
	 * follows a child screen. If onResume finds it still true, the screen came back without a
	 * child result and finishes with -77.
	 */
	private boolean resumed;
	
	/**
	 * Built once in onCreate; its four lists are filled in place and never replaced.
	 */
	private DeviceListAdapter adapter;
	private ExpandableListView deviceList;
	private TextView deviceNameText;
	
	/**
	 * Selection captured by onContextItemSelected before the confirm dialog opens, then read by
	 * confirmDeleteListener or repeaterDeleteListener when the user confirms.
	 */
	private byte[] selectedDeviceId, selectedDeviceKey;
	private boolean selectedIsRelay;
	private int selectedRepeater;
	private DeviceRecord selectedRepeaterDevice;
	/**
	 * Set to true in onCreate before the adapter is built, because getGroupCount reads it to
	 * decide between three and four groups.
	 */
	private boolean hasRepeaterGroup = false;	//是否顯示中繼器群組

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// functions
	protected ValueAnimator createColorAnimator(View target, String propertyName, int fromColor, int toColor)
	{		
		// ObjectAnimator sets the named int property on target through its setter on each frame,
		// from fromColor to toColor. The animator is started here and repeats forever, so the
		// caller must keep it and cancel it.
		ValueAnimator objectAnimator = ObjectAnimator.ofInt(target, propertyName, fromColor, toColor);
	
		// ArgbEvaluator blends each colour channel separately; interpolating the packed int
		// directly would pass through unrelated colours.
		objectAnimator.setEvaluator(new ArgbEvaluator());
		// One pass takes 1500 ms; with REVERSE the full white-red-white cycle takes 3000 ms.
		objectAnimator.setDuration(1500);
		objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
		objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
		objectAnimator.start();
		
		return objectAnimator;
	}
	
	/**
	 * Merges what a child screen returns. Requests 60 and 62 bring back a whole device, and 63
	 * brings back one repeater record that replaces the matching list entry.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// For example, exitListener in a child sets -77. That code is repeated here and this
		// screen finishes too, so the whole chain of screens closes.
		if (resultCode <= -77)
		{
			setResult(resultCode);
			finish();
			return;
		}
		
		// Cleared so the onResume that always follows a result is taken as returning from a child,
		// not as returning from the background.
		resumed = false;
		
		switch (requestCode)
		{
			case 60:
			case 62:
				
				if (data != null)
				{
					// A non-OK result that still carries data changes nothing, and needsRefresh
					// stays as it was.
					if (resultCode != RESULT_OK) return;
					
					device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
					// Tells the next onConnectComplete to keep this returned device instead of
					// copying over it from the connection's cached list.
					needsRefresh = true;
					
					// DEVICE_NO is the index into device.doorInfo.accessories that onChildClick
					// looked up by id. It is applied to the freshly returned device, so it only
					// lines up if that array kept its order. A value of -1 or a missing ACC skips
					// the copy.
					int deviceNo = data.getExtras().getInt("DEVICE_NO", -1);
					NetMessage.AccessoryInfo sensor = (NetMessage.AccessoryInfo) data.getExtras().getSerializable("ACC");
					
					if (deviceNo >= 0 && sensor != null)
						if (device.doorInfo.accessories[deviceNo] != null) device.doorInfo.accessories[deviceNo].fromBytes(sensor.toBytes());
				}
				
				break;
				
			case 63:
				
				if (data != null)
				{
					if (resultCode != RESULT_OK) return;
					
					DeviceRecord returnedDevice = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
					
					// The match uses DeviceRecord.equals. assign copies into the element already
					// in the list, so its position and the adapter's reference stay the same.
					for (DeviceRecord menuDevice: adapter.repeaters)
						if (menuDevice.equals(returnedDevice))
						{							
							menuDevice.assign(returnedDevice);
							needsRefresh = true;
							// keepList stops the next onConnectComplete from clearing the repeater
							// list, so the record just merged survives the reconnect.
							keepList = true;
							break;
						}
				}
				
				break;
				
			default:
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// The caller receives the device with all edits made on this screen.
		Intent result = new Intent();
		result.putExtra("DEVICE", device);
		
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Only the orientation is recorded; no layout work is done here.
		if (lastOrientation != newConfig.orientation) lastOrientation = newConfig.orientation;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Runs after the user picks a context menu item. It records which child to delete, or
		// clears the alarm, after checking the same type filters that onCreateContextMenu used to
		// build the menu.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();		
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) //若長按類型為GROUP，則Menu功能對其不起作用
			return true;
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) //若長按類型為CHILD，才進行Menu相關功能
		{
			int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);   //取得所在的GROUP位置
			int child = ExpandableListView.getPackedPositionChild(info.packedPosition);   //取得CHILD位置
			
			// The type and positions are read before this check; only the adapter lists below need
			// it.
			if (adapter == null) return false;  //若Adapter為空時則不執行
			String message;
			switch (item.getItemId())   //判斷Menu選項，並進行對應處理
			{
				case MENU_CHANGE_ITEM:
					
					switch (group)
					{
						case 0:
							
							// Primary and secondary sensors can be deleted only when nearbyEnabled
							// is set or kind is 1; relays below need kind 1.
							if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled && kind != 1)
							{
								Toast.makeText(this.getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
								return true;
							}
							
							// Sensors with deviceType 1 get no menu in onCreateContextMenu, and
							// this guard ignores them here too.
							if (adapter.primarySensors.get(child).deviceType == 1) return true;
							
							selectedDeviceId = adapter.primarySensors.get(child).id;
							selectedDeviceKey = adapter.primarySensors.get(child).extra;
							selectedIsRelay = false;
							message = getString(R.string.dialog_content_deletesensor);
							break;
							
						case 1:
							
							if (kind != 1)
							{
								Toast.makeText(this.getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
								return true;
							}
							
							// Relays with deviceType 2 are skipped the same way.
							if (adapter.relays.get(child).deviceType == 2) return true;
							
							selectedDeviceId = adapter.relays.get(child).id;
							// Relays send their tag as the key for sendKeyUpdate, while sensors
							// send their extra field.
							selectedDeviceKey = adapter.relays.get(child).tag;
							selectedIsRelay = true;
							message = getString(R.string.dialog_content_deleterelay);
							break;
							
						case 2:
							
							if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled && kind != 1)
							{
								Toast.makeText(this.getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
								return true;
							}
							
							if (adapter.secondarySensors.get(child).deviceType == 1) return true;
							
							selectedDeviceId = adapter.secondarySensors.get(child).id;
							selectedDeviceKey = adapter.secondarySensors.get(child).extra;
							selectedIsRelay = false;
							message = getString(R.string.dialog_content_deletesensor);
							break;
							
						case 3:
							
							// Both the record and its list index are kept, because
							// repeaterDeleteListener needs the record for the messages and the
							// index to remove the row.
							selectedRepeaterDevice = adapter.repeaters.get(child);
							selectedRepeater = child;
							message = getString(R.string.dialog_content_deleterepeater);
							
							// As in the shared dialog below, the positive button only closes the
							// dialog and the negative button carries out the delete.
							dialog.setPositiveListener(cancelListener);
							dialog.setNegativeListener(repeaterDeleteListener);
							dialog.showAlert(false, getString(R.string.dialog_title_delete), message);
							
							return true;
							
						default: return true;
					}
					
					// Sensor and relay deletes both go to confirmDeleteListener, which reads
					// selectedIsRelay to choose which array to search.
					dialog.setPositiveListener(cancelListener);
					dialog.setNegativeListener(confirmDeleteListener);
					dialog.showAlert(false, getString(R.string.dialog_title_delete), message);
					
					break;
					
				case MENU_ALARM_CLEAR:
					
					if (group == 0)
					{
						// Only primary sensors get this item, because onCreateContextMenu adds
						// MENU_ALARM_CLEAR only in group 0.
						adapter.primarySensors.get(child).blinking = 0;
						adapter.primarySensors.get(child).alarmA = 0;
						// sendSensorUpdate writes this value into sensor.command before sending. The
						// local blinking and alarm fields are cleared first so the row stops
						// flashing on the next redraw.
						sendSensorUpdate(adapter.primarySensors.get(child), (short) 4095);
					}
					
					break;
					
				default: break;
			}
		}
		
		// Group long presses already returned true above, so this gives true for a child and false
		// for any other position type.
		return type == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.activity_user_overheaddoor2_expandlist433);		
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////// node

		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		// With no KIND extra the mode is 0, and no connection is made.
		kind = getIntent().getIntExtra("KIND", 0);
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////// device
		
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		// The adapter constructor reads device.doorInfo.accessories.length, so device must be
		// non-null before the adapter is built.
		if (device == null) device = new DeviceRecord((short) 0);
		
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////// variables
		


		dialog = new DialogManager(this);
		// Receive_Foreground is registered in onResume and unregistered in onPause.
		foreground = new Receive_Foreground(this);
		serviceHelper = new SettingsStore(this.getApplicationContext());
		database = new AppDatabase(this);
		resumed = false;
		// Must be set before the adapter is created, since getGroupCount decides the group count
		// from it.
		hasRepeaterGroup = true;
		
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////// layout
		deviceList = (ExpandableListView) findViewById(R.id.expandlistDevice_user_overheaddoor2_expandlist433);
		deviceNameText = (TextView) findViewById(R.id.txtDeviceName_user_overheaddoor2_expandlist433);
		ImageView add = (ImageView) findViewById(R.id.imgAdd_user_overheaddoor2_expandlist433);
		ImageView back = (ImageView) findViewById(R.id.imgBack_user_overheaddoor2_expandlist433);
		ImageView sync = (ImageView) findViewById(R.id.imgTool2_user_overheaddoor2_expandlist433);
		
		
		// The adapter starts with empty lists; rebuildDeviceLists and receiveListener fill them
		// after connecting.
		ArrayList<DeviceRecord> repeaters = new ArrayList<DeviceRecord>();
		ArrayList<NetMessage.AccessoryInfo> primarySensors = new ArrayList<NetMessage.AccessoryInfo>();
		ArrayList<NetMessage.AddCamAccount> relays = new ArrayList<NetMessage.AddCamAccount>();
		ArrayList<NetMessage.AccessoryInfo> secondarySensors = new ArrayList<NetMessage.AccessoryInfo>();
		
		// The adapter constructor sizes its blink animator array from
		// device.doorInfo.accessories.length, so device must already be set.
		adapter = new DeviceListAdapter(this, repeaters, primarySensors, relays, secondarySensors);
		deviceList.setAdapter(adapter);
		
		
		// Expansion is set before any data arrives and stays in place as the children fill in
		// later.
		deviceList.expandGroup(0);	//預設感測器裝置會展開
		deviceList.expandGroup(1);	//預設繼電器開關會展開
		deviceList.collapseGroup(2);	//預設備用感測器會收合
		if(hasRepeaterGroup)	deviceList.expandGroup(3);	//中繼器群組，預設會展開
		deviceList.setClickable(true);
		// Taps go to childClickListener, which opens the settings screen for the tapped item.
		deviceList.setOnChildClickListener(childClickListener);
		// Passing the activity makes long presses call onCreateContextMenu with an
		// ExpandableListContextMenuInfo, and the item choice then comes to onContextItemSelected.
		deviceList.setOnCreateContextMenuListener(this);
		
		back.setClickable(true);
		back.setOnClickListener(clickListener);
		
		sync.setClickable(true);
		sync.setOnClickListener(clickListener);
		
		add.setClickable(true);
		add.setOnClickListener(clickListener);
		
	}
	
	/**
	 * Adds the delete item to rows that can be deleted and the alarm clear item to primary
	 * sensors; rows that get no items show no menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) return;     //若長按類型為GROUP，則Menu功能對其不起作用
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)        //若長按類型為CHILD，才進行Menu相關功能
		{
			switch (group)
			{
				case 0:
					
					if (adapter.primarySensors.get(child).deviceType == 1) return;
					
					menu.setHeaderTitle(getString(R.string.dialog_title_menu));
					menu.add(0, MENU_CHANGE_ITEM, 1, getString(R.string.dialog_title_delete)); //新增“刪除”Menu到menu裡，並設定ID
					// The alarm clear item is offered only while nearbyEnabled is set, and only on
					// the primary sensor group.
					if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) menu.add(0, MENU_ALARM_CLEAR, 3, "手動解除警報"); //新增“手動解除警報”Menu到menu裡，並設定ID
					
					
					break;
					
				case 1:
					
					if (adapter.relays.get(child).deviceType == 2) return;
					
					menu.setHeaderTitle(getString(R.string.dialog_title_menu));
					menu.add(0, MENU_CHANGE_ITEM, 1, getString(R.string.dialog_title_delete));  //新增“刪除”Menu到menu裡，並設定ID
					break;
					
				case 2:
					
					if (adapter.secondarySensors.get(child).deviceType == 1) return;
					
					menu.setHeaderTitle(getString(R.string.dialog_title_menu));
					menu.add(0, MENU_CHANGE_ITEM, 1, getString(R.string.dialog_title_delete));  //新增“刪除”Menu到menu裡，並設定ID
					break;
					
				case 3:
					
					menu.setHeaderTitle(getString(R.string.dialog_title_menu));
					menu.add(0, MENU_CHANGE_ITEM, 1, getString(R.string.dialog_title_delete));  //新增“刪除”Menu到menu裡，並設定ID
					break;
					
				default: return;
			}
		}
	}
	
	/**
	 * The blink animators repeat without end, so each one is cancelled here to stop it updating a
	 * row view after the screen is gone.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// SettingsStore and AppDatabase are opened in onCreate and closed only here.
		if (serviceHelper != null) serviceHelper.close();
		if (database != null) database.close();
		
		if (adapter != null)
			for (ValueAnimator animator: adapter.blinkAnimators)
				if (animator != null) animator.cancel();
	}
	
	/**
	 * Drops the connection whenever the screen leaves the foreground, and onResume opens it again.
	 * Because of this, onConnectComplete runs again after every return from a child screen.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		dialog.dismissProgress();
		if (kind != 0) NetClient.getInstance().disconnect();

		foreground.unregister();
		dialog.dismissAlert();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// resumed stays true through the pause that goes with a child screen, and only
		// onActivityResult clears it. A resume without a child result therefore finishes the
		// screen with -77.
		if (resumed)
		{
			// 在後台
			setResult(-77);
			finish();
			return;
		}
		else
		{
			// 在前台
			resumed = true;
			foreground.register();
		}
		
		// connectListener.onConnectComplete does the loading work, and receiveListener gets the
		// packets for this session and mode.
		if (kind != 0)
		{
			// The connection is keyed by this device's macAddress, passed as a one-element list.
			long[] mac = {device.macAddress};
			NetClient.getInstance().connect(getApplicationContext(), node, kind, mac, receiveListener, connectListener);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Sends a request stamped with this device's identity, through the current node and kind.
	 * Replies come back through receiveListener, and it keeps only packets whose header matches
	 * the device.
	 */
	private void requestDeviceState()
	{
		if (kind == 0) return;
		
		NetMessage msg = new NetMessage();
		msg.flags = 3;
		msg.flags2 = 7;
		
		NetMessage.Header payload = new NetMessage.Header();
		device.storeStamp(payload);
		msg.buffer = payload.toBytes();
		msg.subtype = 19;
		
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);
	}
	
	/**
	 * Sends the relay's new on or off value as the sequence field of an AuthPacket, together with
	 * the relay's header, type, id and tag.
	 */
	private void sendRelayUpdate(NetMessage.AddCamAccount relay, short status)
	{
		if (kind == 0) return;
		if (relay == null) return;
		
		NetMessage msg = new NetMessage();
		msg.flags = 3;
		msg.flags2 = 17;
		
		NetMessage.AuthPacket payload = new NetMessage.AuthPacket();
		payload.header = relay.header;
		payload.kind = relay.deviceType;
		payload.name = relay.id;
		payload.tag = relay.tag;
		payload.sequence = status;
		// Arrays.copyOf pads with zero bytes or cuts to exactly 20 bytes. For example, a 10-digit
		// phone number becomes its 10 character bytes followed by 10 zero bytes.
		payload.token = Arrays.copyOf(serviceHelper.getUserPhoneNumber().getBytes(), 20); 
		msg.buffer = payload.toBytes();
		msg.subtype = 60;
		
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);
	}
	
	/**
	 * Sends the whole sensor record with the new mode in its command field.
	 */
	private void sendSensorUpdate(NetMessage.AccessoryInfo sensor, short mode)
	{
		if (kind == 0) return;
		if (sensor == null) return;
		
		NetMessage msg = new NetMessage();
		msg.flags = 3;
		msg.flags2 = 9;
		
		// The sensor object from the adapter list is changed here, so the command value stays on
		// it after the send.
		sensor.command = mode;
		msg.buffer = sensor.toBytes();
		msg.subtype = 91;
		
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);
	}
	
	private void sendDeleteNode(GuardedConnection.SessionData payload)
	{
		// Unlike the other helpers, this sends through the given session with a fixed 2 and that
		// session's own mode, not through node and kind.
		if (kind == 0) return;
		if (payload == null) return;
		
		NetMessage msg = new NetMessage();
		msg.flags2 = 122;
		msg.subtype = 8;
		
		// Writes the 64-bit timestamp into buffer[0..7], lowest byte first. For example,
		// 0x0102030405060708 is written as 08 07 06 05 04 03 02 01. This relies on the default
		// NetMessage buffer holding at least 8 bytes.
		long mac = payload.timestamp;
		msg.buffer[0] = (byte) (mac & 0xFF);
		msg.buffer[1] = (byte) ((mac >> 8) & 0xFF);
		msg.buffer[2] = (byte) ((mac >> 16) & 0xFF);
		msg.buffer[3] = (byte) ((mac >> 24) & 0xFF);
		msg.buffer[4] = (byte) ((mac >> 32) & 0xFF);
		msg.buffer[5] = (byte) ((mac >> 40) & 0xFF);
		msg.buffer[6] = (byte) ((mac >> 48) & 0xFF);
		msg.buffer[7] = (byte) ((mac >> 56) & 0xFF);
		
		NetClient.getInstance().sendData(msg.toBytes(), payload, 2, payload.mode);
	}
	
	private void sendKeyUpdate(byte[] id, byte[] key)
	{
		if (kind == 0) return;
		// The header is stamped from device and the packet goes through node, so both must be set.
		if (node == null || device == null) return;
		
		NetMessage msg = new NetMessage();
		msg.flags = 3;
		msg.flags2 = 21;
		
		NetMessage.ShortRecord3 payload = new NetMessage.ShortRecord3();
		device.storeStamp(payload.header);
		payload.partA = id;
		payload.partB = key;
		msg.buffer = payload.toBytes();
		// The id and key pair identifies which sensor or relay to remove; confirmDeleteListener
		// then removes it locally without waiting for a reply.
		msg.subtype = 37;
		
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);
	}
	
	/**
	 * Asks for this device's repeater list. Receive case 40 fills adapter.repeaters from the
	 * answer. Unlike the other helpers, this one does not check kind.
	 */
	private void sendRepeaterQuery()
	{
		NetMessage msg = new NetMessage();
		msg.flags = 3;
		msg.flags2 = 39;
		
		NetMessage.Header payload = new NetMessage.Header();
		device.storeStamp(payload);
		msg.buffer = payload.toBytes();
		msg.subtype = 19;
		
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// function
	private void rebuildDeviceLists()
	{
		// Rebuilds the four adapter lists from device.doorInfo. Call notifyDataSetChanged
		// afterwards so the rows match.
		if (device == null) return;
		
		// The arrays are sorted in place with nulls last, so indices into device.doorInfo change
		// here. Slots compare as unsigned, so a slot of (byte)-1 counts as 255 and sorts after
		// 127.
		if (device.doorInfo.accessories != null)
			Arrays.sort(device.doorInfo.accessories, new Comparator<NetMessage.AccessoryInfo>()
			{
				@Override
				public int compare(NetMessage.AccessoryInfo a, NetMessage.AccessoryInfo b)
				{
					// Nulls sort last, so compacted and uncompacted arrays end up in the same
					// order of live entries.
					if (a == null) return 1;
					if (b == null) return -1;
					
					// Both operands are in 0 to 255, so the subtraction cannot overflow. For
					// example, slot 3 against (byte)-2 gives 3 - 254 = -251, so slot 3 comes
					// first.
					return (a.slot & 0xFF) - (b.slot & 0xFF);
				}
			});
		
		if (device.doorInfo.camAccounts != null)
			Arrays.sort(device.doorInfo.camAccounts, new Comparator<NetMessage.AddCamAccount>()
			{
				@Override
				public int compare(NetMessage.AddCamAccount a, NetMessage.AddCamAccount b)
				{
					if (a == null) return 1;
					if (b == null) return -1;
					
					return (a.slot & 0xFF) - (b.slot & 0xFF);
				}
			});
		
		// These are the same list objects the adapter's views read, so they are cleared and
		// refilled rather than replaced.
		adapter.primarySensors.clear();
		adapter.secondarySensors.clear();
		
		// Entries whose id converts to an empty string count as free slots and are left out.
		// secondary 0 puts a sensor in group 0, and any other value puts it in group 2.
		for (NetMessage.AccessoryInfo sensor: device.doorInfo.accessories)
			if (sensor != null && !NetworkUtils.bytesToString(sensor.id).equals(""))
				if (sensor.secondary == 0) adapter.primarySensors.add(sensor);
				else adapter.secondarySensors.add(sensor);
		
		// Sorts each list by unsigned slot again, which keeps the on-screen order the same as the
		// sorted arrays.
		Collections.sort(adapter.primarySensors, new Comparator<NetMessage.AccessoryInfo>()
		{
			@Override
			public int compare(NetMessage.AccessoryInfo a, NetMessage.AccessoryInfo b)
			{
				return (a.slot & 0xFF) - (b.slot & 0xFF);
			}
		});
		
		Collections.sort(adapter.secondarySensors, new Comparator<NetMessage.AccessoryInfo>()
		{
			@Override
			public int compare(NetMessage.AccessoryInfo a, NetMessage.AccessoryInfo b)
			{
				return (a.slot & 0xFF) - (b.slot & 0xFF);
			}
		});
		
		// Relays come from camAccounts with the same empty-id filter, so only entries with a real
		// id get a row.
		adapter.relays.clear();
		
		for (NetMessage.AddCamAccount relay: device.doorInfo.camAccounts)
			if (relay != null && !NetworkUtils.bytesToString(relay.id).equals("")) adapter.relays.add(relay);
		
		Collections.sort(adapter.relays, new Comparator<NetMessage.AddCamAccount>()
		{
			@Override
			public int compare(NetMessage.AddCamAccount a, NetMessage.AddCamAccount b)
			{
				return (a.slot & 0xFF) - (b.slot & 0xFF);
			}
		});
	}
	
	private void updateDeviceName()
	{
		// The title shows device.name, which may have been replaced by a merge in
		// onConnectComplete.
		if (device == null)	return;
		deviceNameText.setText(device.name);
	}
	
	/**
	 * A repeater counts as reachable (counter 1) only if a cached task has the same macAddress. Its
	 * record is then refreshed from that task. Counter 0 greys the row and blocks taps.
	 */
	private void updateRepeaterStatus()
	{
		ArrayList<CacheItem> tasks = NetClient.getInstance().getTasks();
		
		for (DeviceRecord menuDevice: adapter.repeaters)
		{
			boolean isInNetwork = false;
			
			// The first task whose key has the same macAddress wins, and the search stops there.
			for (CacheItem task: tasks)
				if (task.key.macAddress == menuDevice.macAddress)
				{
					isInNetwork = true;
					// Copies the live task's record into the list entry, so the name and state
					// shown come from the connection cache.
					menuDevice.assign(task.key);
					break;
				}
			
			if (isInNetwork) menuDevice.counter = 1;
			else menuDevice.counter = 0;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// listener
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
	{
		// Left empty on purpose: the dialog closes on any button press, so this button just
		// dismisses it.
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			
		}
	};
	
	/**
	 * Deletes the sensor or relay chosen in onContextItemSelected: sends sendKeyUpdate, finds the
	 * entry by its id text, nulls that slot, redraws, passes the device to NetClient.updateDevice,
	 * then compacts the array.
	 */
	DialogInterface.OnClickListener confirmDeleteListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			sendKeyUpdate(selectedDeviceId, selectedDeviceKey);
			// The stored id bytes are turned into text so they can be compared with each entry's
			// id text.
			String id = NetworkUtils.bytesToString(selectedDeviceId);
			
			if (selectedIsRelay)
			{
				boolean flag = false;
				
				// Only the first entry with that id is removed.
				for (int i = 0; i < device.doorInfo.camAccounts.length; ++i)
					if (device.doorInfo.camAccounts[i] != null)
						if (NetworkUtils.bytesToString(device.doorInfo.camAccounts[i].id).equals(id))
						{
							device.doorInfo.camAccounts[i] = null;
							flag = true;
							rebuildDeviceLists();
							adapter.notifyDataSetChanged();
							NetClient.getInstance().updateDevice(device);
							break;
						}
				
				// Compacting keeps the array length and moves live entries to the front. For
				// example, [A, null, B, C] becomes [A, B, C, null].
				if (flag == true)
				{
					int counter = 0;
					// Each new array is the same size as the old one, so the number of free slots
					// for later packets stays the same.
					NetMessage.AddCamAccount[] buffer = new NetMessage.AddCamAccount[device.doorInfo.camAccounts.length];
					Arrays.fill(buffer, null);
					
					for (NetMessage.AddCamAccount account: device.doorInfo.camAccounts)
						if (account != null && !NetworkUtils.bytesToString(account.id).equals("")) if (counter < buffer.length) buffer[counter++] = account;
					
					device.doorInfo.camAccounts = buffer;
				}
			}
			else
			{
				boolean flag = false;
				
				for (int i = 0; i < device.doorInfo.accessories.length; ++i)
					if (device.doorInfo.accessories[i] != null)
						if (NetworkUtils.bytesToString(device.doorInfo.accessories[i].id).equals(id))
						{
							device.doorInfo.accessories[i] = null;
							flag = true;
							rebuildDeviceLists();
							adapter.notifyDataSetChanged();
							NetClient.getInstance().updateDevice(device);
							break;
						}
				
				if (flag == true)
				{
					int counter = 0;
					NetMessage.AccessoryInfo[] buffer = new NetMessage.AccessoryInfo[device.doorInfo.accessories.length];
					Arrays.fill(buffer, null);
					
					for (NetMessage.AccessoryInfo accessory: device.doorInfo.accessories)
						if (accessory != null && !NetworkUtils.bytesToString(accessory.id).equals("")) if (counter < buffer.length) buffer[counter++] = accessory;
					
					device.doorInfo.accessories = buffer;
				}
			}
		}
	};
	
	/**
	 * Removes a repeater in two steps. If a cached task matches, the repeater is first told
	 * through its own session to drop the link, with the task's name as the 16-byte signature.
	 * This device is then told to unlink it, and the row is removed locally.
	 */
	DialogInterface.OnClickListener repeaterDeleteListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// 清除連結裝置
			byte[] password = new byte[16];
			NetMessage.Header chain = new NetMessage.Header();
			selectedRepeaterDevice.storeStamp(chain);
			
			for (CacheItem task: NetClient.getInstance().getTasks())
				if (task.equals(selectedRepeaterDevice))
				{
					// The name bytes are padded with zeros or cut to exactly 16 bytes.
					password = Arrays.copyOf(task.key.name.getBytes(), 16);
					// The stamp is replaced with the one from the live task's record, and the
					// unlink message below uses it as well.
					task.key.storeStamp(chain);
					
					NetMessage msg = new NetMessage();
					msg.flags = 3;
					msg.flags2 = 35;
					
					NetMessage.LinkCommand payload = new NetMessage.LinkCommand();
					device.storeStamp(payload.header);
					payload.owner = chain;
					payload.length = 35;
					payload.signature = password;
					payload.flag = 0;
					msg.buffer = payload.toBytes();
					msg.subtype = -19;
					
					// This first message goes through the task's own session and flags, not
					// through node and kind.
					NetClient.getInstance().sendData(msg.toBytes(), task.payload, task.flags);
					break;
				}
			
			// 解除連結
			NetMessage msg = new NetMessage();
			msg.flags = 3;
			msg.flags2 = 31;
			
			NetMessage.LinkCommand payload = new NetMessage.LinkCommand();
			device.storeStamp(payload.header);
			payload.owner = chain;
			payload.length = 31;
			payload.signature = password;
			payload.flag = 0;
			msg.buffer = payload.toBytes();
			msg.subtype = -19;
			
			// This second message goes to the controller shown here, with length 31 in place of
			// 35.
			NetClient.getInstance().sendData(msg.toBytes(), node, kind);
			
			// remove(int) removes by position. The index comes from the context menu, so it must
			// still match the list when the user confirms.
			adapter.repeaters.remove(selectedRepeater);
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Used by the error dialogs. -77 makes each parent screen that receives it in onActivityResult
	 * finish too.
	 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			setResult(-77);
			finish();
		}
	};
	

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// network
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
	{
		// Connect failures are ignored here, so nothing is shown on screen.
		@Override
		public void onConnectFail(int session, GuardedConnection.SessionData node, int mode)
		{
			// do nothing
		}
		
		// Runs after each successful connect. It adopts the session, refreshes device from the
		// cache, then asks for state and repeaters if the service state allows it, or shows an
		// error dialog with exitListener.
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int mode)
		{
			if (node == null) return;
			
			dialog.dismissProgress();

			ActivityUserOverheaddoor2ExpandList433.this.node = node;
			ActivityUserOverheaddoor2ExpandList433.this.kind = mode;
			
			ArrayList<DeviceRecord> menu = null;
			
			// The cached device list depends on the mode; for any other mode menu stays null and
			// no merge takes place.
			if (mode == 1) menu = ActivityUserOverheaddoor2ExpandList433.this.node.lineItems;
			else if (mode == 3) menu = ActivityUserOverheaddoor2ExpandList433.this.node.frames;
			else if (mode == 2) menu = ActivityUserOverheaddoor2ExpandList433.this.node.history;
			
			// A device returned by a child screen (needsRefresh) wins over the cached copy once.
			// Otherwise the cached record matching on sequence, macAddress and kind is copied in.
			if (!needsRefresh)
			{
				if (menu != null)
					for (DeviceRecord menuDevice: menu)
						if (menuDevice.sequence == device.sequence && menuDevice.macAddress == device.macAddress && menuDevice.kind == device.kind)
						{
							ActivityUserOverheaddoor2ExpandList433.this.device.assign(menuDevice);
							break;
						}
			}
			else needsRefresh = false;
			
			// Only service states 2 and 3 load data. For any other state the user gets an error
			// dialog whose button leaves with -77.
			int sessionState = NetClient.getInstance().getServiceState();
			
			if (sessionState == 2 || sessionState == 3)
			{
				// In mode 2, a session whose dirty flag is not set also gets sendDeleteNode with
				// its timestamp.
				if (ActivityUserOverheaddoor2ExpandList433.this.kind == 2)
				{
					if (!ActivityUserOverheaddoor2ExpandList433.this.node.dirty)
						sendDeleteNode(ActivityUserOverheaddoor2ExpandList433.this.node);
				}
				
				requestDeviceState();
				
				updateDeviceName();
				// The lists are drawn from the merged device at once, before any reply to
				// requestDeviceState arrives.
				rebuildDeviceLists();
				
				if(hasRepeaterGroup)	//詢問中繼器清單
				{
					// The repeater list is cleared and filled again from case 40 packets, unless a
					// repeater screen just returned a record that keepList preserves.
					if (!keepList)
					{
						adapter.repeaters.clear();
						sendRepeaterQuery();
					}
					else
						keepList = false;
				}
					
				adapter.notifyDataSetChanged();
			}
			else
			{
				dialog.setNegativeListener(exitListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			}
		}
		
		@Override
		public void onLargeDataFail(String label, int status)
		{
			// do nothing
		}
	};
	
	/**
	 * Handles packets for this session. It dispatches on raw bytes 1 and 2, keeps only packets
	 * whose header matches device, and updates device.doorInfo or shows an exit dialog.
	 */
	NetClient.RecvListener receiveListener = new NetClient.RecvListener()
	{
		@Override
		public void onLargeDataRecv(String label, int status, byte[] message)
		{
			// do nothing
		}
		
		@Override
		public void onRecv(byte[] payload, GuardedConnection.SessionData node, int mode, int service)
		{
			// Packets for another mode are dropped, and modes 1 and 3 also need a session.
			if (mode != kind) return;
			if (mode == 1 && node == null) return;
			if (mode == 3 && node == null) return;
			
			switch (payload[1])
			{
				case 3:
					
					switch (payload[2])
					{
						
						case 22:
							NetMessage msg1 = new NetMessage(payload);
							NetMessage.LargeRecord payload1 = new NetMessage.LargeRecord();
							payload1.fromBytes(msg1.buffer);
							
							NetMessage.ShortRecord3 payload1_1 =
									new NetMessage.ShortRecord3();
							payload1_1.readFrom(payload1.payload, 0);
							
							//如果上行封包記錄 與目前記錄 不相同 則 false;
							if ((payload1_1.header.sessionId == device.sequence)
									&& (payload1_1.header.timestamp == device.macAddress)
									&& (payload1_1.header.port == device.deviceTypeCode)
									&& (payload1_1.header.flags == device.kind)) ;
							else
								return;
							
							// The removed item's id is searched among the relays first and then
							// among the sensors, and only one entry is removed.
							String id = NetworkUtils.bytesToString(payload1_1.partA);
							boolean flag = false;
							
							for (int i = 0; i < device.doorInfo.camAccounts.length; ++i)
								if (device.doorInfo.camAccounts[i] != null)
									if (id.equals(NetworkUtils.bytesToString(device.doorInfo.camAccounts[i].id)))
									{
										device.doorInfo.camAccounts[i] = null;
										flag = true;
										break;
									}
							
							if (flag == true)
							{
								int counter = 0;
								NetMessage.AddCamAccount[] buffer =
										new NetMessage.AddCamAccount[device.doorInfo.camAccounts.length];
								Arrays.fill(buffer, null);
								
								for (NetMessage.AddCamAccount account: device.doorInfo.camAccounts)
									if (account != null && !NetworkUtils.bytesToString(account.id).equals("")) if (counter < buffer.length) buffer[counter++] = account;
								
								device.doorInfo.camAccounts = buffer;
							}
							
							if (flag == false)
							{
								for (int i = 0; i < device.doorInfo.accessories.length; ++i)
									if (device.doorInfo.accessories[i] != null)
										if (id.equals(NetworkUtils.bytesToString(device.doorInfo.accessories[i].id)))
										{
											device.doorInfo.accessories[i] = null;
											flag = true;
											break;
										}
								
								if (flag == true)
								{
									int counter = 0;
									NetMessage.AccessoryInfo[] buffer =
											new NetMessage.AccessoryInfo[device.doorInfo.accessories.length];
									Arrays.fill(buffer, null);
									
									for (NetMessage.AccessoryInfo accessory: device.doorInfo.accessories)
										if (accessory != null && !NetworkUtils.bytesToString(accessory.id).equals("")) if (counter < buffer.length) buffer[counter++] = accessory;
									
									device.doorInfo.accessories = buffer;
								}
							}
							
							// If no entry matched, nothing changed, so the redraw is skipped.
							if (flag == false) return;
							break;
							
						
						// The buffer is read both as a sensor and as a camera record, and
						// deviceType 2 decides which one is used.
						case 8:
						case 13:
							
							NetMessage msg = new NetMessage(payload);
							NetMessage.AccessoryInfo sensor = new NetMessage.AccessoryInfo();
							NetMessage.AddCamAccount camera = new NetMessage.AddCamAccount();
							boolean added = false;
							sensor.fromBytes(msg.buffer);
							camera.fromBytes(msg.buffer);
							
							boolean isCamera = false;
							if (sensor.deviceType == 2) isCamera = true;
							
							
							//確認 現在顯示的裝置，如果是不一樣就忽略
							if ((sensor.header.sessionId == device.sequence)
									&& (sensor.header.timestamp == device.macAddress)
									&& (sensor.header.port == device.deviceTypeCode)
									&& (sensor.header.flags == device.kind)) ;
							else
								return;
							
							// A type 13 packet with slot 0, deviceType 0 and an id of "0" or empty
							// clears both arrays. added is then set so the list is redrawn empty.
							if ((payload[2] == 13) && (sensor.slot == 0 &&
									sensor.deviceType == 0))
							{
								String cam_id = NetworkUtils.bytesToString(sensor.id);
								
								if (("0".equals(cam_id) || cam_id.equals("")))
								{
									added = true;
									Arrays.fill(device.doorInfo.accessories, null);
									Arrays.fill(device.doorInfo.camAccounts, null);
								}
							}
							
							if ((added == true)) ;
							else
							{
								added = false;
								
								if (isCamera == true)
								{
									// found holds the first free slot but is reset when an entry
									// with the same id exists; that entry is replaced only if
									// matches says it differs. For example, [A, null, B] with a
									// changed B replaces index 2, and a new D goes into index 1.
									// If the array has no free slot, a new item is dropped.
									int found = -1;
									
									String cam_id = NetworkUtils.bytesToString(camera.id);
									
									for (int i = 0; i < device.doorInfo.camAccounts.length; ++i)
									{
										if (device.doorInfo.camAccounts[i] == null)
										{
											if (found < 0) found = i;
											continue;
										}
										
										String relay_id = NetworkUtils.bytesToString(device.doorInfo.camAccounts[i].id);
										
										if (cam_id.equals(relay_id))
										{
											found = -1;
											
											if (!camera.matches(device.doorInfo.camAccounts[i]))
											{
												device.doorInfo.camAccounts[i] = camera.copy();
												added = true;
											}
											
											break;
										}
									}
									
									if (found >= 0 )
									{
										device.doorInfo.camAccounts[found] = camera.copy();
										added = true;
										
									}
									
								}
								else
								{
									// Same upsert as for cameras, but applied to the accessories
									// array.
									int found = -1;
									String sensor_id = NetworkUtils.bytesToString(sensor.id);
									for (int i = 0; i < device.doorInfo.accessories.length; ++i)
									{
										if (device.doorInfo.accessories[i] == null)
										{
											if (found < 0) found = i;
											
											continue;
										}
										
										String device_id = NetworkUtils.bytesToString(device.doorInfo.accessories[i].id);
										
										if (sensor_id.equals(device_id))
										{
											found = -1;
											
											if (!sensor.matches(device.doorInfo.accessories[i]))
											{
												device.doorInfo.accessories[i] = sensor.copy();
												added = true;
											}
											
											break;
										}
									}
									
									if (found >= 0 )
									{
										device.doorInfo.accessories[found] = sensor.copy();
										added = true;
										
									}
								}
							}
							
							// A packet that changed nothing returns early, before the redraw.
							if (added == true) ;
							else return;
							
							break;
							
						
						// Repeater list for this device. New repeaters are appended, and names[i]
						// lines up with entries[i].
						case 40:
							
							NetMessage msg4 = new NetMessage(payload);
							NetMessage.GroupListRecord payload4 = new NetMessage.GroupListRecord();
							payload4.fromBytes(msg4.buffer);
							
							// The repeater list must belong to this device (header timestamp
							// equals macAddress). Entries with timestamp 0 are empty and skipped.
							if (payload4.header.timestamp != device.macAddress) return;
							
							for (int i = 0; i < payload4.entries.length; ++i)
							{
								if (payload4.entries[i].timestamp == 0) continue;
								
								boolean exists = false;
								
								// Repeaters are deduplicated by macAddress, so repeated list packets
								// only add new ones.
								for (DeviceRecord repeater: adapter.repeaters)
									if (repeater.macAddress == payload4.entries[i].timestamp)
									{
										exists = true;
										break;
									}

								if (exists) continue;

								DeviceRecord menuDevice = new DeviceRecord((short) 0);
								menuDevice.loadFrom(payload4.entries[i]);
								// The name comes from a separate names array at the same index as
								// the entry.
								menuDevice.name = NetworkUtils.bytesToString(payload4.names[i]);
								
								adapter.repeaters.add(menuDevice);
							}
							
							// The status refresh and redraw happen in messageHandler, and
							// returning here skips the shared rebuildDeviceLists below.
							messageHandler.sendEmptyMessage(MESSAGE_LOAD_STATUS);
							return;
							
						
						default: return;
					}
					
					// 重繪列表
					rebuildDeviceLists();
					adapter.notifyDataSetChanged();
					
					break;
					
				case 0:
					
					switch (payload[2])
					{
						
						case 28:
						case 66:
							
							// For types 28 and 66, device is reloaded only when matchesByCode says
							// the newly parsed copy differs from device for this port.
							NetMessage msg2 = new NetMessage(payload);
							NetMessage.FullRecord2 payload2 = new NetMessage.FullRecord2();
							payload2.fromBytes(msg2.buffer);
							
							if (payload2.header.sessionId == device.sequence && payload2.header.timestamp == device
									.macAddress && payload2.header.port == device.deviceTypeCode
									&& payload2.header.flags == device.kind)
							{
								DeviceRecord promotion = new DeviceRecord((short) 0);								
								promotion.loadMessage2(payload2);
								
								if (!promotion.matchesByCode(device, payload2.header.port)) device.loadMessage2(payload2);
							}
							
							break;
							
						
						case -77:
						case -70:
							
							NetMessage msg4 = new NetMessage(payload);
							NetMessage.ComplexBlock payload4 = new NetMessage.ComplexBlock();
							payload4.fromBytes(msg4.buffer);
							
							// For types -77 and -70, device is reloaded every time the header
							// matches, without the comparison used above.
							if (payload4.header.sessionId == device.sequence && payload4.header.timestamp == device
									.macAddress && payload4.header.port == device.deviceTypeCode
									&& payload4.header.flags == device.kind)
								device.loadMessage2(payload4);
							
							break;
							
						
						case 126:
							
							// Only for mode 2, and only when minor is 1 and the id equals the
							// session's timestamp. Then a connect-failure message is shown whose
							// button leaves the screen.
							if (kind != 2) return;
							
							NetMessage msg5 = new NetMessage(payload);
							NetMessage.LargeRecord payload5 = new NetMessage.LargeRecord();
							payload5.fromBytes(msg5.buffer);
							
							if (payload5.minor != 1) return;
							if (payload5.id != ActivityUserOverheaddoor2ExpandList433.this.node.timestamp) return;
							
							dialog.dismissProgress();
							dialog.setNegativeListener(exitListener);
							dialog.setPositiveListener(null);
							dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
							
							break;
							
						
						case 118:
							
							NetMessage msg3 = new NetMessage(payload);
							NetMessage.FlagBlock payload3 = new NetMessage.FlagBlock();
							payload3.fromBytes(msg3.buffer);
							
							// Only flag 0 with a matching sequence and macAddress ends the screen.
							// The exit button finishes with -77.
							if (payload3.flag != 0) return;
							
							if (payload3.header.sessionId == device.sequence && payload3.header.timestamp == device
									.macAddress)
							{}
							else return;
							
							dialog.dismissProgress();
							dialog.setNegativeListener(exitListener);
							dialog.setPositiveListener(null);
							dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
							return;
							
						
						default: return;
					}
					
					// Types 28, 66, -77, -70 and 126 change device or the dialog but do not redraw
					// the list.
					break;
					
				default: return;
			}
		}
	};
	

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// handler
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler()
	{
		// Runs on the thread that created the activity, so list and dialog changes made here are
		// safe for the views.
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				// Shows the disconnect notice with one button that only closes it.
				case MESSAGE_CONNECTION_CLOSED:
					
					dialog.dismissProgress();
					dialog.setNegativeListener(cancelListener);
					dialog.setNeutralListener(null);
					dialog.setPositiveListener(null);
					dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect));
					
					break;
					
				case MESSAGE_LOAD_STATUS:
					
					updateRepeaterStatus();
					adapter.notifyDataSetChanged();
					
					break;
			}
		}
	};
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// click listener
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		// Handles the back, sync and add images, which are told apart by view id.
		@Override
		public void onClick(View view)
		{
			int id = view.getId();
			
			switch (id)
			{         
				case R.id.imgBack_user_overheaddoor2_expandlist433:
					
					onBackPressed();
					break;       
				case R.id.imgTool2_user_overheaddoor2_expandlist433:
					
					// Sync empties the lists and redraws at once, so stale rows disappear before
					// the fresh state and repeater packets refill them.
					adapter.primarySensors.clear();
					adapter.secondarySensors.clear();
					adapter.relays.clear();
					
					if(hasRepeaterGroup)
						adapter.repeaters.clear();
					
					adapter.notifyDataSetChanged();
					
					requestDeviceState();
					if(hasRepeaterGroup)
						sendRepeaterQuery();
					
					
					break;
				// Opens the add screen with request 62 and passes the repeater MAC addresses when
				// the repeater group is shown.
				case R.id.imgAdd_user_overheaddoor2_expandlist433:
					
					Intent intent = new Intent(ActivityUserOverheaddoor2ExpandList433.this,
							ActivityUserHGBoxWASettingAddDevice.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					if(hasRepeaterGroup)
					{
						long[] macList = new long[adapter.repeaters.size()];
						
						int i = 0;
						for (DeviceRecord menuDevice: adapter.repeaters)
							macList[i++] = menuDevice.macAddress;
						
						intent.putExtra("LIST_REPEATER_433_MAC", macList);
					}
					startActivityForResult(intent, 62);
					
					break;
					
				default: return;
			}
		}
	};
	
	/**
	 * Opens the settings screen for a tapped child. Sensors and relays use request 62 and pass
	 * DEVICE_NO. A repeater uses request 63 and its own session, but only if it is reachable.
	 */
	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
	{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id)
		{
			int type = 0;
			DeviceRecord menuDevice = null;
			GuardedConnection.SessionData repeaterNode = null;
			Intent intent = null;
			String mac = null;

			switch (groupPosition)
			{
				case 0:
				case 2:
					
					// The id text of the tapped row is used to find the same item's position in
					// the device array.
					if (groupPosition == 0) mac = NetworkUtils.bytesToString(adapter.primarySensors.get(childPosition).id);
					else mac = NetworkUtils.bytesToString(adapter.secondarySensors.get(childPosition).id);
					
					intent = new Intent(ActivityUserOverheaddoor2ExpandList433.this, ActivityUserHGBoxWASettingSensor.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					
					// DEVICE_NO is the position in device.doorInfo.accessories found by id, not the
					// list position. If nothing matches it is left out.
					for (int i = 0; i < device.doorInfo.accessories.length; ++i)
						if (device.doorInfo.accessories[i] != null)
							if (NetworkUtils.bytesToString(device.doorInfo.accessories[i].id).equals(mac))
							{
								intent.putExtra("DEVICE_NO", i);
								break;
							}
					
					startActivityForResult(intent, 62);
					
					// Returning false leaves the click unconsumed.
					return false;
					
				case 1:
					
					mac = NetworkUtils.bytesToString(adapter.relays.get(childPosition).id);
					intent = new Intent(ActivityUserOverheaddoor2ExpandList433.this, ActivityUserHGBoxWASettingRelay.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					
					// Relays use the same lookup, but in camAccounts.
					for (int i = 0; i < device.doorInfo.camAccounts.length; ++i)
						if (device.doorInfo.camAccounts[i] != null)
							if (NetworkUtils.bytesToString(device.doorInfo.camAccounts[i].id).equals(mac))
							{
								intent.putExtra("DEVICE_NO", i);
								break;
							}
					
					startActivityForResult(intent, 62);

					return false;
					
				case 3:
					
					menuDevice = adapter.repeaters.get(childPosition);
					
					// counter 0 means updateRepeaterStatus found no cached task for this repeater,
					// so taps do nothing.
					if (menuDevice.counter == 0)
					{
						return false;
					}
					else
						for (GuardedConnection.SessionData session: NetClient.getInstance().getNodes())
							if (session.timestamp == menuDevice.sequence)
							{
								repeaterNode = session;
								
								if (session.active == true) type = 1;
								else if (session.selected == true) type = 3;
								else if (session.enabled == true) type = 2;
								
								break;
							}
					
					// If no session is found, or it has none of the three flags, a short toast is
					// shown and nothing opens.
					if (repeaterNode == null || type == 0)
					{
						Toast.makeText(ActivityUserOverheaddoor2ExpandList433.this.getApplicationContext(), "disconnect", Toast.LENGTH_SHORT).show();
						return false;
					}
					
					// The index is stored, but onActivityResult request 63 finds the returned
					// repeater with equals rather than with this index.
					selectedRepeater = childPosition;
					intent = new Intent(ActivityUserOverheaddoor2ExpandList433.this, ActivityUserHGBoxWASettingRepeater.class);
					intent.putExtra("DEVICE", menuDevice);
					intent.putExtra("NODE", repeaterNode);
					intent.putExtra("KIND", type);
					startActivityForResult(intent, 63);
					
					return false;
					
				default: return false;
			}
		}
	};
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////// adapter
	public class DeviceListAdapter extends BaseExpandableListAdapter
	{
		/**
		 * Group lists, with groups 0 to 3 in the order primarySensors, relays, secondarySensors,
		 * repeaters. The activity fills them in place.
		 */
		public ArrayList<DeviceRecord> repeaters;
		public ArrayList<NetMessage.AccessoryInfo> primarySensors;
		public ArrayList<NetMessage.AddCamAccount> relays;
		public ArrayList<NetMessage.AccessoryInfo> secondarySensors;
		
		Activity activity;
		LayoutInflater inflater;
		/**
		 * Indexed by child position in group 0. Its size is the accessories array length, which
		 * primarySensors cannot exceed because it is filled from that array.
		 */
		private ValueAnimator[] blinkAnimators;
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		public DeviceListAdapter(Activity activity, ArrayList<DeviceRecord> repeaters, ArrayList<NetMessage.AccessoryInfo> primarySensors,
											ArrayList<NetMessage.AddCamAccount> relays, ArrayList<NetMessage.AccessoryInfo> secondarySensors)
		{
			this.activity = activity;
			this.inflater = LayoutInflater.from(activity);
			this.repeaters = repeaters;
			this.primarySensors = primarySensors;
			this.relays = relays;
			this.secondarySensors = secondarySensors;
			
			// Null lists are replaced with empty ones, so later size and get calls never see null.
			if (this.repeaters == null) this.repeaters = new ArrayList<DeviceRecord>();
			if (this.primarySensors == null) this.primarySensors = new ArrayList<NetMessage.AccessoryInfo>();
			if (this.relays == null) this.relays = new ArrayList<NetMessage.AddCamAccount>();
			if (this.secondarySensors == null) this.secondarySensors = new ArrayList<NetMessage.AccessoryInfo>();
			
			// Uses the enclosing activity's device, so device must be set before construction.
			blinkAnimators = new ValueAnimator[device.doorInfo.accessories.length];
		}
		
		@SuppressLint("RtlHardcoded")
		public TextView createHeaderView(String title)
		{
			// A plain TextView is built as the group header on each call. The leading spaces push
			// the title to the right.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView header = new TextView(activity);
			
			header.setLayoutParams(layoutParams);
			header.setTextSize(20);
			header.setGravity(Gravity.CENTER_VERTICAL);
			header.setText("            " + title);
			
			return header;
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////		
		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			Object object;
			
			switch (groupPosition)
			{
				case 0: object = primarySensors.get(childPosition); break;
				case 1: object = relays.get(childPosition); break;
				case 2: object = secondarySensors.get(childPosition); break;
				case 3: object = repeaters.get(childPosition); break;
				default: object = null;
			}
			
			return object;
		}
		
		/**
		 * Ids are positions and hasStableIds is false, so the list does not keep row identity
		 * across changes.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {return childPosition;}
		
		/**
		 * Binds one row. For groups 0 to 3 a new row is inflated on each call, so convertView is
		 * not reused and the holders are local only.
		 */
		@Override
		@SuppressLint("InflateParams")
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			View view = convertView;
			SensorViewHolder sensorViewHolder = null;
			RelayViewHolder relayViewHolder = null;
			CameraViewHolder cameraViewHolder = null;
			
			switch (groupPosition)
			{
				case 0:
				case 2:
					
					view = inflater.inflate(R.layout.item_dev_hgboxwa_sensor, null);
					
					sensorViewHolder = new SensorViewHolder();
					sensorViewHolder.rootLayout = (LinearLayout) view.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_sensor);
					sensorViewHolder.iconImage = (ImageView) view.findViewById(R.id.imgIcon_item_dev_hgboxwa_sensor);
					sensorViewHolder.nameText = (TextView) view.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_sensor);
					sensorViewHolder.statusImage = (ImageView) view.findViewById(R.id.imgStatus_item_dev_hgboxwa_sensor);
					break;
					
				case 1:
					
					view = inflater.inflate(R.layout.item_dev_hgboxwa_relay, null);
					
					relayViewHolder = new RelayViewHolder();
					relayViewHolder.rootLayout = (LinearLayout) view.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_relay);
					relayViewHolder.nameText = (TextView) view.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_relay);
					relayViewHolder.switchButton = (ToggleButton) view.findViewById(R.id.tbtnSW_item_dev_hgboxwa_relay);
					break;
					
				case 3:
					
					view = inflater.inflate(R.layout.item_dev_hgboxwa_camera, null);
					
					cameraViewHolder = new CameraViewHolder();
					cameraViewHolder.rootLayout = (LinearLayout) view.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_camera);
					cameraViewHolder.iconImage = (ImageView) view.findViewById(R.id.imgIcon_item_dev_hgboxwa_camera);
					cameraViewHolder.nameText = (TextView) view.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_camera);
					break;
					
				default: break;
			}
			
			switch (groupPosition)
			{
				case 0:
				case 2:
					
					// Groups 0 and 2 share the sensor layout and differ only in which list they
					// read from.
					NetMessage.AccessoryInfo sensor = (groupPosition == 0 ? primarySensors : secondarySensors).get(childPosition);
					
					if (sensor.alarmFlag != 0) sensorViewHolder.iconImage.setImageResource(R.drawable.img_hgbox_sensor_alarm);
					else sensorViewHolder.iconImage.setImageResource(R.drawable.img_hgbox_sensor);
					
					if (ApplicationIOTNoGroup.getInstance().nearbyEnabled)
					{
						String deviceName = NetworkUtils.bytesToString(sensor.nameBytes);
						String macId = NetworkUtils.bytesToString(sensor.id);
						String deviceType = Byte.toString(sensor.deviceType);
						String deviceCode = Byte.toString(sensor.slot);
						sensorViewHolder.nameText.setText(deviceName + "(ID:" + macId + ", Type:" + deviceType + ", No:" + deviceCode + ")");
					}
					else
					{
						String deviceName = NetworkUtils.bytesToString(sensor.nameBytes);
						sensorViewHolder.nameText.setText(deviceName);
					}
					
					// deviceType 7 is always drawn as on, so it is never greyed out or shown with
					// the off lamp.
					byte mode = sensor.state;
					if (sensor.deviceType == 7) mode = 1;
					
					int stateimage;
					
					// Lamp priority is off, then alarm, then warning, then normal. For example,
					// state 1 with alarmB 2 and warning 1 shows red.
					if (mode == 0) stateimage = R.drawable.img_item_overheaddoor_blacklight;
					else if (sensor.alarmA > 0 || sensor.alarmB > 0) stateimage = R.drawable.img_item_overheaddoor_redlight;
					else if (sensor.warning > 0) stateimage = R.drawable.img_item_overheaddoor_yellowlight;
					else stateimage = R.drawable.img_item_overheaddoor_greenlight;
					
					sensorViewHolder.statusImage.setImageResource(stateimage);
					
					if (mode == 0) sensorViewHolder.rootLayout.setBackgroundColor(Color.GRAY);
					else
					{
						sensorViewHolder.rootLayout.setBackgroundResource(R.drawable.img_hgbox_settingframe);
						
						// Only primary sensors blink. The old animator for this position is always
						// cancelled first, so a redraw never leaves two animators running on one
						// row.
						if (groupPosition == 0)
							if (sensor.blinking == 0)
							{
								if (blinkAnimators[childPosition] != null) blinkAnimators[childPosition].cancel();
								
								blinkAnimators[childPosition] = null;
							}
							else
							{
								if (blinkAnimators[childPosition] != null) blinkAnimators[childPosition].cancel();
								
								// The animator drives the newly inflated row's background between
								// white and red, and it stays in the array until a redraw or
								// onDestroy cancels it.
								blinkAnimators[childPosition] = createColorAnimator(view, "backgroundColor", Color.WHITE, Color.RED);
							}
					}
					
					break;
					
				case 1:
					
					NetMessage.AddCamAccount relay = relays.get(childPosition);
					String id = NetworkUtils.bytesToString(relay.id);
					
					if (ApplicationIOTNoGroup.getInstance().nearbyEnabled)
					{
						String deviceName = NetworkUtils.bytesToString(relay.label);
						String macId = id;
						String deviceType = Byte.toString(relay.deviceType);
						relayViewHolder.nameText.setText(deviceName + "(ID:" + macId + "," + deviceType + ")");
					}
					else
					{
						String deviceName = NetworkUtils.bytesToString(relay.label);
						relayViewHolder.nameText.setText(deviceName);
					}
					
					// The switch shows the stored toggle value, where any non-zero value counts as
					// on.
					relayViewHolder.switchButton.setChecked(relay.toggle == 0 ? false : true);
					relayViewHolder.switchButton.setClickable(true);
					// A new listener is made on each bind and captures this row's group and
					// position.
					relayViewHolder.switchButton.setOnClickListener(new RelayToggleListener(groupPosition, childPosition));
					
					// available 0 greys the row and disables the switch, so no update can be sent
					// from it.
					if (relay.available == 0)
					{
						relayViewHolder.rootLayout.setBackgroundColor(Color.GRAY);
						relayViewHolder.switchButton.setEnabled(false);
					}
					else
					{
						relayViewHolder.rootLayout.setBackgroundResource(R.drawable.img_hgbox_settingframe);
						relayViewHolder.switchButton.setEnabled(true);
					}
					
					
					break;
					
				case 3:
					
					DeviceRecord menuDevice = repeaters.get(childPosition);
					cameraViewHolder.nameText.setText(menuDevice.name);
					cameraViewHolder.iconImage.setImageResource(R.drawable.img_hgbox_setlink);
					
					// Matches childClickListener: counter 0 greys the row, and taps on it are
					// ignored.
					if (menuDevice.counter == 0) cameraViewHolder.rootLayout.setBackgroundColor(Color.GRAY);
					else cameraViewHolder.rootLayout.setBackgroundResource(R.drawable.img_hgbox_settingframe);
					
					break;
					
				default: break;
			}
			
			return view;
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////		
		@Override
		public int getChildrenCount(int groupPosition)
		{
			// Positions outside 0 to 3 give no children.
			int count = 0;
			
			switch (groupPosition)
			{
				case 0: count = primarySensors.size(); break;
				case 1: count = relays.size(); break;
				case 2: count = secondarySensors.size(); break;
				case 3: count = repeaters.size(); break;
			}
			
			return count;
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////		
		@Override
		public Object getGroup(int groupPosition) {return groupPosition;}
		
		@Override
		public int getGroupCount()
		{
			// Must agree with hasRepeaterGroup, because groups 3 and above only have data in the
			// repeater list.
			if(hasRepeaterGroup)
				return 4;		//多一個中繼器群組
			else
				return 3;
		}
		
		@Override
		public long getGroupId(int groupPosition) {return groupPosition;}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// A new header is built for each of groups 0 to 3; any other position returns the
			// passed convertView.
			View view = convertView;
			
			switch (groupPosition)
			{
				case 0: view = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title1)); break;
				case 1: view = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title2)); break;
				case 2: view = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title3)); break;
					case 3: view = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title4)); break;
			}
			
			return view;
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////		
		@Override
		public boolean hasStableIds() {return false;}
		
		/**
		 * Every child is selectable, which childClickListener and long presses need.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {return true;}
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		class SensorViewHolder
		{
			LinearLayout rootLayout;
			TextView nameText;
			ImageView iconImage;
			ImageView statusImage;
		}
		
		class RelayViewHolder
		{
			LinearLayout rootLayout;
			TextView nameText;
			ToggleButton switchButton;
		}
		
		class CameraViewHolder
		{
			LinearLayout rootLayout;
			TextView nameText;
			ImageView iconImage;
		}
		
		/**
		 * Toggle handler for one relay row. The new switch state is stored in the relay and sent
		 * with sendRelayUpdate.
		 */
		public class RelayToggleListener implements View.OnClickListener
		{
			private int relayType;
			private int position;
			
			public RelayToggleListener(int groupPosition, int childPosition)
			{
				relayType = groupPosition;
				position = childPosition;
			}
			
			@Override
			public void onClick(View view)
			{
				// Only relay rows are handled, and the id check below keeps it to the switch.
				if (relayType != 1) return;
				
				switch (view.getId())
				{
					case R.id.tbtnSW_item_dev_hgboxwa_relay:
						
						ToggleButton toggle = (ToggleButton) view;
						// The position is the one captured when the row was bound, and it is read
						// from the list at click time.
						NetMessage.AddCamAccount relay = relays.get(RelayToggleListener.this.position);
						
						// By the time onClick runs, the ToggleButton has already flipped, so
						// isChecked is the new state the user chose.
						if (toggle.isChecked())
						{
							relay.toggle = 1;
							sendRelayUpdate(relay, (short) 1);
						}
						else
						{
							relay.toggle = 0;
							sendRelayUpdate(relay, (short) 0);
						}
						
						break;
						
					default: return;
				}
			}
		}
	}
}
