/*
 * Screen that lists sensor device records with alarm status lights and lets the user clear one
 * record's alarm. With KIND 0 it shows two fixed sample records and never connects. Otherwise
 * onResume connects through the NetClient singleton, and connectListener builds an ItemCache from
 * one of the node's record lists, chosen by kind. receiveListener then merges status packets for
 * this screen's device into that cache and hands the cache's pending list to DeviceAdapter. Result
 * code -77 travels back through the screen stack: home, the exit dialog and a second onResume all
 * set it and finish.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.ItemCache;
import app.device.NetClient;
import app.util.AppLogger;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import java.util.ArrayList;

public class ActivityUserJuPadConfig extends Activity{
	

	/**
	 * Its devices list is replaced wholesale by deviceList.getPending() on each update, so callers
	 * must notifyDataSetChanged after the swap.
	 */
	private DeviceAdapter adapter;
	ListView listView;

	//成員變數
	private ItemCache deviceList;
	private DeviceRecord device;
	/**
	 * Read from the node field picked by kind, or set to 1 when kind is 0; only the value 1 keeps
	 * the setup icon visible.
	 */
	private byte level;
	/**
	 * Non-null while a retry is pending; onConnectFail uses that to treat the next failure as
	 * final.
	 */
	private ConnectWaiter pendingConnect;
	private Receive_Foreground foregroundReceiver;
	private DialogManager dialog;
	private int kind;
	/**
	 * Set on the first onResume and reset only by onActivityResult when a child returns above -77.
	 * Any other return to this screen, for example from the background, makes onResume finish it
	 * with -77.
	 */
	private boolean resumed;
	private DeviceIconLoader iconLoader;
	/**
	 * Starts as the NODE extra and is replaced by the session handed to onConnectComplete;
	 * requestStatus and sendNodeId skip sending when it is null.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Record waiting for the clear-alarm confirmation; itemClickListener sets it and
	 * unbindListener reads it.
	 */
	private DeviceRecord selectedDevice;
	/**
	 * -1 until the first configuration change records the new orientation.
	 */
	private int orientation=-1;		
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {	//當螢幕旋轉後執行此函式
		super.onConfigurationChanged(newConfig);
		if(this.orientation!=newConfig.orientation)
			this.orientation=newConfig.orientation;
		
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_jupad_config);

		AppLogger.logInfo("ActivityUserJuPadConfig", "onCreate");
		// When KIND is non-zero, the switch below reads node fields with no null check, so a NODE
		// extra must come with it.
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");	
		kind = getIntent().getIntExtra("KIND", 0);	//預設沒帶資料為0	
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		// Without a DEVICE extra, a blank record stands in, so macAddress and sequence are always
		// readable.
		if (device == null) 
			device = new DeviceRecord((short)24);
				
		//widget		
		ImageView imgBack=(ImageView)findViewById(R.id.imgBack_user_jupad_config);
		ImageView imgHome=(ImageView)findViewById(R.id.imgHome_user_jupad_config);
		ImageView imgSetup=(ImageView)findViewById(R.id.imgSetup_user_jupad_config);
		listView=(ListView)findViewById(R.id.listviewDev_user_jupad_config);
		Button btnCall=(Button)findViewById(R.id.btnCall_user_jupad_config);
		listView.setDivider(new ColorDrawable(Color.BLACK));
		listView.setDividerHeight(1);
		
		//初始值
		resumed = false;
		dialog = new DialogManager(this);
		// Built for every kind, but registered in onResume and unregistered in onPause only when
		// kind is non-zero.
		foregroundReceiver = new Receive_Foreground(this, device, true);
		iconLoader = new DeviceIconLoader();
		dialog.setNegativeListener(exitListener);
		
		// kind 1 reads node.kind, 2 reads node.flags, 3 reads node.level, and any other non-zero
		// kind leaves 0. Example: kind 2 with node.flags 1 keeps setup visible, while flags 0
		// hides it.
		if (kind != 0) {
			level = 0;
			switch(kind) {
			case 1:
				level = node.kind;
				break;
			case 2:
				level = node.flags;
				break;
			case 3:
				level = node.level;
				break;
			}
			
			if (level != 1) {
				imgSetup.setVisibility(View.INVISIBLE);
			}
		} else {
			level = 1;
		}
		ArrayList<CacheItem> items = new ArrayList<CacheItem>(); 
		
		// Sample rows for kind 0. The second record, with count 1 and wirelessMode 1, shows
		// built-in icon 1 and the text for wireless ID 777.
		if (kind == 0) {
			CacheItem item1 = new CacheItem();
			DeviceRecord r1 = new DeviceRecord((short)24);//建立物件
			r1.sequence = 1;
			r1.macAddress = 2;
			r1.deviceTypeCode = 101;
			r1.name = "煙霧喵";	
			r1.count = 0;
			r1.juPadInfo.wirelessMode = 0;
			r1.juPadInfo.idOrPort = 77;
			item1.key = r1;

			items.add(item1);
			
			CacheItem item2 = new CacheItem();
			DeviceRecord r2 = new DeviceRecord((short)24);//建立物件
			r2.sequence = 1;
			r2.macAddress = 3;
			r2.deviceTypeCode = 102;		
			r2.name = "火警喵";
			r2.count = 1;
			r2.juPadInfo.wirelessMode = 1;
			r2.juPadInfo.idOrPort = 777;
			item2.key = r2;
			
			items.add(item2);
		}
		
		// The adapter holds this list itself until a connect swaps in the cache's pending list.
		adapter = new DeviceAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);
			
		imgHome.setClickable(true);
		imgHome.setOnClickListener(clickListener);
		
		imgSetup.setClickable(true);
		imgSetup.setOnClickListener(clickListener);
		
		btnCall.setOnClickListener(clickListener);		
		
	}

	/**
	 * Builds a header with the node timestamp as sessionId and the other header fields zero,
	 * serializes it into the message buffer and sends it over the current kind. It is called after
	 * each connect success that reaches service state 2 or 3.
	 */
	private void requestStatus() {
		// send status request
		if (node == null) return;
		NetMessage msg = new NetMessage();
		msg.flags2 = 0x1b;		
		NetMessage.Header hdr = new NetMessage.Header();
		hdr.sessionId = node.timestamp;
		hdr.timestamp = 0;
		hdr.port = 0;
		hdr.flags = 0;
		msg.buffer = hdr.toBytes();
		msg.subtype = 0x13;		
		
		NetClient.getInstance().sendData(msg.toBytes(), node, kind);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// Frees the bitmap as well as the icon cache, whereas onPause only clears the cache.
		iconLoader.clearCache();
		iconLoader.releaseBitmap();
	}

	@Override
	protected void onPause() {
		super.onPause();		
		dialog.dismissProgress();
		// Only network kinds have a connection, receiver and retry waiter to tear down; stopping
		// the waiter keeps it from reconnecting after the screen is left.
		if (kind != 0) {
			NetClient.getInstance().disconnect();
			foregroundReceiver.unregister();
			if (pendingConnect != null) {		
				pendingConnect.stop();
				pendingConnect = null;
			}
		}
		dialog.dismissAlert();
		iconLoader.clearCache();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume and clears resumed for ordinary child returns, so
		// reaching here with resumed still true means no such reset happened.
		if (resumed) {			
			setResult(-77);
			finish();
			return;
		}
		resumed = true;
		if (kind != 0) {
			foregroundReceiver.register();        
			long[] t = new long[1];
			t[0] = device.macAddress;
			// A one-element array holding this device's macAddress goes to connect; the retry path
			// in onConnectFail builds the same array.
			NetClient.getInstance().connect(getApplicationContext(), node, kind, t, receiveListener, connectListener);	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		// Example: a child returning 0 clears resumed so the next onResume stays. A child
		// returning -77 or lower makes this screen return the same code and finish.
		if (resultCode > -77) {
			resumed = false;
			return;
		}
		setResult(resultCode);
		finish();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 0 only dismisses the progress dialog; other message codes are ignored.
			case 0x00:
				dialog.dismissProgress();
				break;
			}
		}
	};

	/**NetClient連線監聽*/
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		// 連線成功
		@Override
		public void onConnectComplete(GuardedConnection.SessionData c, int k) {
			// A null session is ignored and leaves any pending retry in place.
			if (c == null) {
				return;
			}
			pendingConnect = null;
			dialog.dismissProgress();
			node = c;
			kind = k;
			
			// The list is rebuilt and status requested only in service states 2 or 3; other states
			// leave the screen unchanged.
			int state = NetClient.getInstance().getServiceState();
			if (state == 2 || state == 3) {
				ArrayList<CacheItem> l = new ArrayList<CacheItem>();
				// kind 2 reads history, 1 reads lineItems and 3 reads frames. Null entries are
				// skipped, and each item carries the node as payload with flags 2.
				if (kind == 2) {
					for (DeviceRecord r : node.history) {
						if (r == null) continue;
						CacheItem item = new CacheItem();
						item.payload = node;
						item.flags = 2;
						item.key = r;
						l.add(item);
					}
				} else if (kind == 1) {
					for (DeviceRecord r : node.lineItems) {
						if (r == null) continue;
						CacheItem item = new CacheItem();
						item.payload = node;
						item.flags = 2;
						item.key = r;
						l.add(item);
					}
				}else if(kind==3){
						for (DeviceRecord r : node.frames) {
							if (r == null) continue;
							CacheItem item = new CacheItem();
							item.payload = node;
							item.flags = 2;
							item.key = r;
							l.add(item);
						}
				}
				// The first success creates the cache, marks slots 101 to 103 (the type codes the
				// adapter names) as used and publishes the pending list. For kind 2 it also sends
				// the node id unless node.dirty is set. Later successes merge items and republish
				// only when the cache reports a change, then clear that flag.
				if (deviceList == null) {
					deviceList = new ItemCache(l);
					deviceList.slotUsed[101] = true;
					deviceList.slotUsed[102] = true;
					deviceList.slotUsed[103] = true;					
					adapter.devices = deviceList.getPending();
					adapter.notifyDataSetChanged();
					if (kind == 2 && !node.dirty) {
						sendNodeId(node);
					}									
				} else {
					for (CacheItem d : l) {						
						deviceList.addItem(d);						
					}
					if (deviceList.isDirty()) {
						deviceList.clearDirty();
						adapter.devices = deviceList.getPending();
						adapter.notifyDataSetChanged();
					}
				}	
				requestStatus();
			}
		}
		// 連線失敗
		@Override
		public void onConnectFail(int e, GuardedConnection.SessionData c, int k) {
			if (c == null) {
				return;
			}
			// Failures reported for another session timestamp or another kind are ignored.
			if (c.timestamp == node.timestamp && kind == k) {
				adapter.devices.clear();
				adapter.notifyDataSetChanged();
				// A failure while a waiter exists is final. Example: e=3 with a waiter becomes
				// 10003, the alert shows the text for 3 after subtracting, and its button exits.
				// e=3 with no waiter instead shows a spinner and starts a ConnectWaiter.
				if (pendingConnect != null)	e += 0x2710; //10000
				if (e >= 0x2710) { //10000
					dialog.dismissProgress();
					dialog.setNegativeListener(exitListener);
					dialog.setPositiveListener(null);
					dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), e -= 0x2710));
				} else {
					// A waiter that is still running is already retrying; returning here avoids
					// starting a second one.
					if (pendingConnect != null && pendingConnect.isRunning()) {
						return;
					}
					if (!dialog.isProgressShowing()) {
						dialog.showSpinner();
					}
					long[] t = new long[1];
					t[0] = device.macAddress;
					pendingConnect = new ConnectWaiter(ActivityUserJuPadConfig.this,e, node, kind, t, receiveListener, connectListener);
					pendingConnect.start();
				}
			}
		}
		@Override
		public void onLargeDataFail(String arg1, int arg2) {

		}
	};
	
		/**資料接收監聽*/
	NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] buf, GuardedConnection.SessionData src, int runKind, int size) {
			// 不對的型態不顯示
			if (runKind != kind) {
				return;
			}
			if (runKind == 1 && src == null) {
				return;
			}
			if (runKind == 3 && src == null) {
				return;
			}
			
			// Only packets with byte 1 equal to 0 are handled, and byte 2 then selects the packet
			// type.
			if (buf[1] != 0) {
				return;
			}
			
			if (buf[2] == 28 || buf[2] == 66) {
				NetMessage msg = new NetMessage(buf);
				CacheItem item = new CacheItem();							
				DeviceRecord record = new DeviceRecord((short)0);
				record.handlePacket(msg);					
				// Record updates count only once the cache exists, and only for this screen's
				// device (same sequence and macAddress). The boolean passed on is true for type 28
				// and false for type 66.
				if (deviceList == null 
				|| record.sequence != device.sequence
				|| record.macAddress != device.macAddress)
					return;
				item.payload = src;
				item.flags = kind;
				item.key = record;					
				deviceList.addOrUpdate(item, buf[2] == 28);
				// The pending list is published before the dirty flag is cleared, so a later
				// connect merge does not republish the same data.
				adapter.devices = deviceList.getPending();
				adapter.notifyDataSetChanged();
				deviceList.clearDirty();
			}else if (buf[2] == 126) {
				// Type 126 matters only for kind 2, and raises the exit alert only when minor is 1
				// and id equals the node timestamp.
				if (kind != 2) {
					return;
				}
				NetMessage msg = new NetMessage(buf);
				NetMessage.LargeRecord r = new NetMessage.LargeRecord();
				r.fromBytes(msg.buffer);				
				if (r.minor != 1 || r.id != node.timestamp) {
					return;
				}					
				dialog.dismissProgress();
				dialog.setNegativeListener(exitListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
			}else if (buf[2] == 118) {
				NetMessage msg = new NetMessage(buf);
				NetMessage.FlagBlock r = new NetMessage.FlagBlock();
				r.fromBytes(msg.buffer);
				// Type 118 raises the alert only when flag is 0 and the header matches this
				// device's sequence and macAddress.
				if (r.flag != 0 
				|| device.sequence != r.header.sessionId
				|| device.macAddress != r.header.timestamp)
					return;
				dialog.dismissProgress();
				dialog.setNegativeListener(exitListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
			}
		}		
		@Override
		public void onLargeDataRecv(String arg0, int arg1, byte[] arg2) { }		
	};

	/**
	 * Writes the 64-bit node timestamp into buffer bytes 0 to 7, lowest byte first. Example:
	 * timestamp 0x0102 gives buffer[0]=0x02, buffer[1]=0x01 and zeros after. It is sent as kind 2
	 * with the node's mode and relies on the default NetMessage buffer holding at least 8 bytes.
	 */
	private void sendNodeId(GuardedConnection.SessionData n) {
		if (n == null)
			return;
		NetMessage msg = new NetMessage();
		msg.flags2 = 0x7a;
		msg.subtype = 0x08;
		long t = n.timestamp;
		msg.buffer[0] = ((byte) (t & 0xff));
		msg.buffer[1] = ((byte) ((t >> 8) & 0xff));
		msg.buffer[2] = ((byte) ((t >> 16) & 0xff));
		msg.buffer[3] = ((byte) ((t >> 24) & 0xff));
		msg.buffer[4] = ((byte) ((t >> 32) & 0xff));
		msg.buffer[5] = ((byte) ((t >> 40) & 0xff));
		msg.buffer[6] = ((byte) ((t >> 48) & 0xff));
		msg.buffer[7] = ((byte) ((t >> 56) & 0xff));
		NetClient.getInstance().sendData(msg.toBytes(), n, 2, n.mode);
	}	
	
	/**點擊事件*/
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			// Call and setup start child screens with the same extras and request code 0; back and
			// home return before the extras are built.
			switch(v.getId()){
			case R.id.btnCall_user_jupad_config:
				intent = new Intent(ActivityUserJuPadConfig.this, ActivityUserJuPadMedia.class);
				break;
			case R.id.imgBack_user_jupad_config:
				onBackPressed();
				return;
			case R.id.imgHome_user_jupad_config:
				setResult(-77);
				finish();
				return;
			case R.id.imgSetup_user_jupad_config:
				intent = new Intent(ActivityUserJuPadConfig.this, ActivityUserJuPad433RegDeviceList.class);
				break;
			default:
				return;
			}
			intent.putExtra("DEVICE",device);
			intent.putExtra("NODE",node);
			intent.putExtra("KIND", kind);
			intent.putExtra("THIEF", false);		
			ActivityUserJuPadConfig.this.startActivityForResult(intent, 0);
		}
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
			// Sample rows in kind 0 and rows with no active alarm ignore taps.
			if (kind == 0) {
				return;
			}
			DeviceRecord r = adapter.devices.get(position).key;
			if (r.juPadInfo.alarmLevel == 0) {
				return;
			}
			selectedDevice = r;
			
			// Confirming is wired to the negative button, and the positive button does nothing.
			// The prompt asks whether to clear this device's alarm.
			dialog.setNegativeListener(unbindListener);
			dialog.setPositiveListener(cancelListener);
			dialog.showAlert(false, getString(R.string.dialog_title_message), "是否解除此裝置的警報");
		}
	};
	
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			setResult(-77);
			finish();
		}
	};
	
	DialogInterface.OnClickListener unbindListener = new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface arg0, int arg1) {			
			if (selectedDevice == null) {
				return;
			}
			// The alarm is cleared locally before sending, so the redraw below shows the green
			// light at once without waiting for a reply. The message carries flag 6 and the
			// record's stamp stored in the wrapper.
			selectedDevice.juPadInfo.alarmLevel = 0;
			NetMessage msg = new NetMessage();
			msg.flags = 0x2;
			msg.flags2 = 0x0f;
			
			NetMessage.FlagMessage fr = new NetMessage.FlagMessage();
			fr.flag = 6;
			selectedDevice.storeStamp(fr.wrapper);
			msg.buffer = fr.toBytes();
			msg.subtype = 0x55;
			
			NetClient.getInstance().sendData(msg.toBytes(), node, kind);
			adapter.notifyDataSetChanged();
		}
	};
	
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {}		
	};
	
	/**
	 * A null list becomes an empty one, so getCount never runs on null. The activity replaces
	 * devices directly.
	 */
	public class DeviceAdapter extends BaseAdapter{
		public ArrayList<CacheItem> devices;
		private LayoutInflater inflater;		

		public DeviceAdapter(Context context, ArrayList<CacheItem> devices) {			
			inflater = LayoutInflater.from(context);
			if (devices == null) {
				this.devices = new ArrayList<CacheItem>();
			} else {
				this.devices = devices;
			}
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

	/**
	 * Row views are looked up once per inflated row and reused through the view tag. The type text
	 * covers codes 101 to 103, and any other code shows "未知".
	 */
	@SuppressLint({ "InflateParams", "ViewHolder" }) @Override
	public View getView(int position, View convertView, ViewGroup group) {
		
		ViewHolder vh;
		
		if (convertView == null) {			
			convertView=inflater.inflate(R.layout.item_dev_433sensor, null);
			vh=new ViewHolder();
			vh.icon = (ImageView)convertView.findViewById(R.id.imgIcon_item_dev_433sensor);
			vh.nameView = (TextView)convertView.findViewById(R.id.txtDeviceName_item_dev_433sensor);
			vh.typeView = (TextView)convertView.findViewById(R.id.txtDeviceType_item_dev_433sensor);
			vh.idView = (TextView)convertView.findViewById(R.id.txtDeviceID_item_dev_433sensor);
			vh.statusIcon = (ImageView)convertView.findViewById(R.id.imgStatus_item_dev_433sensor);
			convertView.setTag(vh);
		}
		else {
			vh=(ViewHolder)convertView.getTag();
		}
		
		DeviceRecord r = devices.get(position).key;
	
		vh.position = position;
		vh.nameView.setText(r.name);		
		String typeText = "未知",idText;
		switch(r.deviceTypeCode){
		case 101:
			typeText = "門磁感應器";
			break;
		case 102:
			typeText = "紅外線動態偵測器";
			break;
		case 103:
			typeText = "煙霧偵測器";
			break;
		}
		// A positive wirelessMode means wireless mode and idOrPort is shown as an ID. Otherwise the mode
		// is wired and idOrPort is shown as a port.
		if (r.juPadInfo.wirelessMode > 0) idText = "433無線模式/ID:";		
		else idText = "有線模式/埠號:";
		idText += Integer.toString(r.juPadInfo.idOrPort);
		
		vh.typeView.setText(typeText);
		vh.idView.setText(idText);		
		
		// 內建圖示索引有效時直接使用，否則嘗試載入自訂圖片
		if (r.count >= 0 && r.count < DeviceIconLoader.iconResIds.length) {
			vh.icon.setImageResource(DeviceIconLoader.iconResIds[r.count]);
		} else if (!iconLoader.loadPicture(ActivityUserJuPadConfig.this, vh.icon, r)) {
			vh.icon.setImageResource(DeviceIconLoader.iconResIds[0]);
		}

		// alarmLevel 0 shows the green light, and any other value shows the red one.
		if (r.juPadInfo.alarmLevel == 0) 
			vh.statusIcon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
		else
			vh.statusIcon.setImageResource(R.drawable.img_item_overheaddoor_redlight);		
		
		return convertView;
	}
	
		/**
		 * Holds the views of one inflated row so rebinding skips findViewById.
		 */
		class ViewHolder{
			int position;
			ImageView icon;
			TextView nameView,typeView,idView;
			ImageView statusIcon;
		}
	}	
}
