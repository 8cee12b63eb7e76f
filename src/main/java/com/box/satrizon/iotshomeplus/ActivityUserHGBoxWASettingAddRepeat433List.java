/*
 * Shows a list of cached nodes that can be added as 433 repeaters to the box passed in the DEVICE
 * extra, and hands the chosen node to a detail screen. onCreate reads the box, session, kind and
 * already-linked repeater MACs from the intent and attaches an empty adapter. The first onResume
 * registers the foreground receiver and opens a NetClient connection, and onPause tears both down.
 * When the connection completes, connectListener filters NetClient's cached nodes by type code,
 * user right and routing slots, then fills the adapter. Tapping a row starts the detail screen
 * with request code 60, and onActivityResult either passes its result up and finishes, or keeps
 * the list open after a cancel.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.GuardedConnection.SessionData;

import java.util.ArrayList;

public class ActivityUserHGBoxWASettingAddRepeat433List extends Activity {
	/**
	 * Session data from the NODE extra; it is only forwarded to the detail screen.
	 */
	GuardedConnection.SessionData node;
	/**
	 * KIND extra, 0 when absent, forwarded unchanged to the detail screen.
	 */
	private int kind;
	/**
	 * The box being configured; its macAddress is matched against routing header timestamps, and
	 * when it is null no connection is opened or closed.
	 */
	private DeviceRecord device;
	private Receive_Foreground receiver;
	/**
	 * Last orientation seen by onConfigurationChanged; -1 until the first change.
	 */
	private int orientation = -1;
	private DialogHelper waitDialog;
	/**
	 * False until the first onResume; a later onResume while it is still true finishes the screen
	 * with -77, so only onActivityResult resetting it lets the screen return to the foreground and
	 * reconnect.
	 */
	private boolean resumed;


	private DeviceAdapter adapter;
	ListView listView;                  //清單選取元件
	/**
	 * MACs from LIST_REPEATER_433_MAC, possibly null; a node in this array whose routing header
	 * already holds the box MAC is treated as linked.
	 */
	private long[] repeaterMacs;

	public ActivityUserHGBoxWASettingAddRepeat433List() {
		new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			}
		};
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				setResult(-77);
				finish();
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes of -77 and lower are passed straight up and close this screen too; RESULT_OK is
		// -1, so it falls to the else branch.
		if (resultCode <= -77)
			setResult(resultCode);
		else {

			// Reset so the onResume that follows reconnects instead of finishing.
			resumed = false;

			// Example: a cancelled detail screen (resultCode 0) returns here and keeps this list
			// open; only an OK with data from request 60 closes it.
			if (requestCode != 60 || resultCode != RESULT_OK || data == null)
				return;
			// The returned extras are forwarded in a new Intent built from data.
			setResult(resultCode, new Intent(data));
		}
		finish();
	}


	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// if screen orientation change, do the following
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_list);
		AppLogger.logInfo("ActivityUserHGBoxWASettingAddRepeat433List", "onCreate");
		this.node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		this.kind= getIntent().getIntExtra("KIND", 0);
		this.device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		this.repeaterMacs = getIntent().getLongArrayExtra("LIST_REPEATER_433_MAC");

		resumed = false;
		waitDialog = new DialogHelper(this);
		receiver = new Receive_Foreground(this);

		listView = (ListView) findViewById(R.id.listviewMain_user_common_list);

		TextView titleView = (TextView) findViewById(R.id.txtTitle_user_common_list);
		ImageView iv_back = (ImageView) findViewById(R.id.imgBack_user_common_list);
		ImageView tool2Image = (ImageView) findViewById(R.id.imgTool2_user_common_list);
		ImageView tool3Image = (ImageView) findViewById(R.id.imgTool3_user_common_list);
		tool2Image.setVisibility(ImageView.INVISIBLE);
		tool3Image.setVisibility(ImageView.INVISIBLE);


		String titletext = "增加中繼器";
		titleView.setText(titletext);

		// 節點列表
		adapter = new DeviceAdapter(getApplicationContext(), null);
		// The adapter starts empty; rows are added only in onConnectComplete.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this.itemClickListener);

		// 返回
		iv_back.setClickable(true);
		iv_back.setOnClickListener(this.backClickListener);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();

		// disconnect
		if (device != null) {
			// Closes the connection opened in onResume, so each return to the foreground needs a
			// fresh connect.
			NetClient.getInstance().disconnect();
		}

		if (receiver != null) {
			receiver.unregister();
		}

		waitDialog.dismiss();
	}
	@Override
	protected void onResume() {
		super.onResume();


		if (resumed) {
			// Coming back without onActivityResult clearing the flag ends this screen with -77, a
			// value onActivityResult passes upward.
			setResult(-77);
			finish();
		} else {
			resumed = true;
			receiver.register();


			if (device != null) {
				// A fresh SessionData is used rather than the NODE extra; results arrive through
				// recvListener and connectListener.
				SessionData session = new SessionData();
				NetClient.getInstance().connect(getApplicationContext(), session, 0, this.recvListener, this.connectListener);
			}
		}
	}
	/**
	 * Only nodes whose deviceTypeCode equals one of these values are offered as repeaters.
	 */
	public static final short[] frequencies = new short[]{
		315, 323
	};
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(SessionData session, final int periodAdjustedMS) {
			boolean frequencyMatch;

			// lookup device cache
			for (CacheItem device : NetClient.getInstance().getTasks()) {
				// While the main screen is active, every cached node is marked with userRight = 1, so
				// the userRight filter below passes them all.
				if (ApplicationIOTNoGroup.getInstance().mainActive)
					device.key.userRight = 1;

				// do we care about this new node
				frequencyMatch = false;
				// Linear search of frequencies; for example, type code 323 matches and 433 does
				// not.
				for (short f : frequencies) {
					if (device.key.deviceTypeCode == f) {
						frequencyMatch = true;
						break;
					}
				}
				// Skip nodes whose deviceTypeCode is not in frequencies, and nodes whose userRight is still 0
				// after the mainActive override above.
				if (!frequencyMatch || device.key.userRight == 0)
					continue;

				// add only if a free routing slot exists and this repeater is not already linked
				int h, f;

				// Scan the routing headers with f as the result: 0 means no free slot, 1 means a
				// slot with timestamp 0 was seen, and 2 means a header already points at this
				// box's macAddress and the node's macAddress is in repeaterMacs. Finding 2 stops the
				// scan, so a linked repeater is never listed even if a free slot came first.
				for (h = f = 0; h < device.key.itemList.routingHeaders.length; ++h) {
					if (device.key.itemList.routingHeaders[h].timestamp == 0)
						f = 1;
					else if (device.key.itemList.routingHeaders[h].timestamp == ActivityUserHGBoxWASettingAddRepeat433List.this.device.macAddress && repeaterMacs!=null)
						for (long r : repeaterMacs) {
							if (r == device.key.macAddress) {
								f = 2;
								break;
							}
						}

					if (f == 2)
						break;
				}
				// Example: timestamps {7, 0} give f = 1 and the node is listed; {7, 9}, where
				// neither equals the box MAC, give f = 0 and the node is skipped.
				if (f == 1) {
					DeviceItem i = new DeviceItem();
					i.device = device;
					// contains uses DeviceItem.equals, so a node already listed by an earlier
					// connect is not added twice.
					if (!adapter.items.contains(i))
						adapter.items.add(i);
				}

			}
			// The list is redrawn once, after the whole cache has been scanned.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onConnectFail(final int reason, final SessionData session, final int periodAdjustedMS) {
		}

		@Override
		public void onLargeDataFail(String token, final int referenceNumber) {
		}
	};
	View.OnClickListener backClickListener = new View.OnClickListener() {		// 返回
		@Override
		public void onClick(View v) {
			final int id = v.getId();

			// Only the back image is wired to this listener.
			switch (id) {
			case R.id.imgBack_user_common_list:
				onBackPressed();
				break;
			}
		}
	};
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {			// 選擇節點
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes adapter.items directly, matching getItemId.
			DeviceItem i = adapter.items.get(position);
			Intent r = new Intent(ActivityUserHGBoxWASettingAddRepeat433List.this, ActivityUserHGBoxWASettingAddRepeat433Device.class);
			r.putExtra("DEVICE", device);
			r.putExtra("NODE", node);
			r.putExtra("KIND", kind);
			// The chosen node's key, payload and flags go in the _R433 extras, beside this
			// screen's own DEVICE, NODE and KIND.
			r.putExtra("DEVICE_R433", i.device.key);
			r.putExtra("NODE_R433", i.device.payload);
			r.putExtra("KIND_R433", i.device.flags);

			// Request code 60 is the only one onActivityResult accepts for forwarding a result.
			startActivityForResult(r,60);
		}
	};
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int button) {
		}
	};
	
	/**
	 * A what of 0 shows the disconnect dialog, whose OK button does nothing; a what of 1 only
	 * redraws the list; other codes are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// process
			switch (msg.what) {
			case 0:			// disconnect
				waitDialog.reset();
				waitDialog.setPositiveListener(dialogClickListener);
				waitDialog.setNegativeListener(null);
				waitDialog.setNeutralListener(null);
				waitDialog.show(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect));
				break;
			case 1:			// refresh
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Wraps a cache entry for the list; equality follows CacheItem.equals, so an item also equals
	 * its bare CacheItem.
	 */
	private class DeviceItem {
		public CacheItem device;


		@Override
		public boolean equals(Object object) {
			if (this == object)
				return true;
			if (object == null)
				return false;

			// compare to other item
			if (object instanceof DeviceItem)
				return device.equals(((DeviceItem)object).device);

			// compare to data
			if (object instanceof CacheItem)
				return device.equals((CacheItem)object);

			return false;
		}
	}
	/**
	 * Backs the list with the public items list, which onConnectComplete fills directly; a null
	 * list passed in becomes an empty one.
	 */
	public class DeviceAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public ArrayList<DeviceItem> items;
		public DeviceAdapter(Context context, ArrayList<DeviceItem> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			if (this.items == null)
				this.items = new ArrayList<DeviceItem>();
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
			// Positions double as ids.
			return position;
		}
		@SuppressLint({ "InflateParams", "ViewHolder" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are inflated once and then reused through the ViewHolder kept in the view tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_hgboxwa_guard, null);
				
				vh = new ViewHolder();
				vh.name = (TextView) convertView.findViewById(R.id.txtName_item_hgboxwa_guard);
				vh.status = (TextView) convertView.findViewById(R.id.txtStatus_item_hgboxwa_guard);
				vh.descLayout = (LinearLayout) convertView.findViewById(R.id.llayoutDesc_item_hgboxwa_guard);
				vh.desc = (TextView) convertView.findViewById(R.id.txtDesc_item_hgboxwa_guard);
				convertView.setTag(vh);
			} else
				vh = (ViewHolder) convertView.getTag();
			
			DeviceItem device = items.get(position);
			vh.name.setText(device.device.key.name);

			// The status text is not used on this screen and stays hidden.
			vh.status.setVisibility(View.INVISIBLE);
			
			// With nearbyEnabled the row also shows the node MAC in decimal and its payload bytes
			// as text.
			if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
				vh.descLayout.setVisibility(View.VISIBLE);
				String text = "mac:" + Long.toString(device.device.key.macAddress) +"  ver:" +NetworkUtils.bytesToString(device.device.key.payload);

				vh.desc.setTextSize(12);
				vh.desc.setText(text);
			} else
				vh.descLayout.setVisibility(View.INVISIBLE);

			return convertView;
		}
		class ViewHolder {
			TextView name;
			TextView status;
			LinearLayout descLayout;
			TextView desc;
		}
	}

    NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onLargeDataRecv(String token, int flag, byte[] payload) {
			// not implemented
		}

		@Override
		public void onRecv(byte[] payload, SessionData session, int offset, int length) {
			// Both switches hold only break branches, so every received message is dropped.
			switch (payload[1]) {
			case 0:
				switch (payload[2]) {
				default:
					break;
				}
				break;

			case 3:
				switch (payload[2]) {
				default:

					break;
				}
				break;
			}
		}
    };
}
