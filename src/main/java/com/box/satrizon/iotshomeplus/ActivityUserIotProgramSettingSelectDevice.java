/*
 * Shows the devices of a program list as a list the user can pick from, and returns the tapped
 * device to the caller. The list comes from the "PROG_LIST" extra; without that extra, two
 * placeholder groups with blank device records are shown instead. DeviceAdapter draws each group
 * with its device name, or a type name when the name is empty, plus an icon from DeviceIconLoader.
 * A tap wraps the group's key in a new SlotItem and returns it as "PROG_UNITONE" with RESULT_OK.
 * The resumed flag and the NetClient connection follow the same onResume/onPause pairing, and the
 * connection is opened only when a "NODE" session was passed in.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;

import com.box.satrizon.iotshomeplus.utility.CameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import java.util.ArrayList;

public class ActivityUserIotProgramSettingSelectDevice extends Activity {
	/**
	 * Last orientation reported to onConfigurationChanged; -1 until the first change arrives.
	 */
	private int orientation = -1;
	GuardedConnection.SessionData node;
	private CameraSlotStore programList;
	
	/**
	 * Set in onResume and cleared by onActivityResult; if a later resume finds it still set, the
	 * screen finishes with -77.
	 */
	private boolean resumed;
	
	ListView listView;
	private DeviceAdapter adapter;
	private DeviceIconLoader deviceHelper;
	
	private DialogManager timeoutHelper;
	private Receive_Foreground foregroundReceiver;
	
	/**
	 * Only hides the progress dialog when the timeout fires; nothing else is reset.
	 */
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			timeoutHelper.dismissProgress();
		}
	};
	
	/**
	 * Takes no action on received packets or on large-data deliveries.
	 */
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] arg0, GuardedConnection.SessionData arg1, int arg2, int arg3) {
			byte function = arg0[1];
		}
		@Override
		public void onLargeDataRecv(String file, int timestamp, byte[] data) {
		}
	};
	
	/**
	 * Connect results are ignored, so a failed connection leaves the list usable.
	 */
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData arg0, int arg1) {
		
		}
		@Override
		public void onConnectFail(int arg0, GuardedConnection.SessionData arg1, int arg2) {
			
		}
		@Override
		public void onLargeDataFail(String arg0, int arg1) {
		}
	};
	

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Only the back button is routed here; taps on list rows go through itemClickListener.
			case R.id.imgBack_user_common_list:{
				onBackPressed();
			} return;

			
			}
		}
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			// position indexes adapter.items, which is the list handed to the adapter, so
			// placeholder groups and real groups are handled the same way.
			CameraSlotStore.SlotGroup group = adapter.items.get(position);
			CameraSlotStore.SlotItem unit = new CameraSlotStore.SlotItem();			
			unit.key = group.key;
			// The returned SlotItem carries only the chosen device key and an empty BulkPacket.
			unit.info = new NetMessage.BulkPacket();

	        Intent intent = new Intent();
	        intent.putExtra("PROG_UNITONE", unit);
	        setResult(Activity.RESULT_OK, intent);
		    finish();
		}
    };
    

    /**
     * Dialog handler that does nothing when pressed.
     */
    private DialogInterface.OnClickListener noopListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
    /**
     * Dialog handler that ends the screen with RESULT_CANCELED.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(RESULT_CANCELED);
		    finish();
		}
	};
	/**
	 * A message with what 0 hides the progress dialog; any other code is ignored.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0)
				timeoutHelper.dismissProgress();
		}
	};
  	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
        if(orientation != newConfig.orientation)
        	orientation = newConfig.orientation;
	}
  	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	    super.onActivityResult(requestCode, resultCode, data);
  	    // Result codes of -77 and below close the whole chain of activities
  	    if(resultCode <= -77) {
  		    // Passes the exact code on, so -77 or any lower value reaches the next activity up the
  		    // chain.
  		    setResult(resultCode);
  	    	finish();
  	    }
  	    else
  	    	resumed = false;
  	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_list);
		AppLogger.logInfo("ActivityUserIotProgramSettingSelectDevice", "onCreate");
	
		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		// May be null; onCreate then shows placeholder entries instead.
		programList = (CameraSlotStore)getIntent().getSerializableExtra("PROG_LIST");
		deviceHelper = new DeviceIconLoader();
		timeoutHelper = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this);
		
		resumed = false;
	
		listView = (ListView)findViewById(R.id.listviewMain_user_common_list);
		
		RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.rlayoutTitle_user_common_list);
			TextView title = (TextView)findViewById(R.id.txtTitle_user_common_list);
			ImageView backButton = (ImageView)findViewById(R.id.imgBack_user_common_list);
			ImageView tool2Button = (ImageView)findViewById(R.id.imgTool2_user_common_list);
			ImageView tool3Button = (ImageView)findViewById(R.id.imgTool3_user_common_list);
			titleLayout.setBackgroundResource(R.drawable.img_background_top);
			title.setText(getString(R.string.act_user_iotprogram_setting_select_device_title));
			tool2Button.setVisibility(View.INVISIBLE);
			tool3Button.setVisibility(View.INVISIBLE);
		
			// Without a program list, show two empty placeholder entries
			ArrayList<CameraSlotStore.SlotGroup> dummy_slots = null;
			if(programList == null) {
				dummy_slots = new ArrayList<CameraSlotStore.SlotGroup>();
				CameraSlotStore.SlotGroup dummy_1 = new CameraSlotStore.SlotGroup();
				dummy_1.key = new CacheItem();
				// Each placeholder gets both a CacheItem and a DeviceRecord, so getView can read
				// key.key.name after checking only key.
				dummy_1.key.key = new DeviceRecord((short)0);				
				dummy_slots.add(dummy_1);				
			
				CameraSlotStore.SlotGroup dummy_2 = new CameraSlotStore.SlotGroup();
				dummy_2.key = new CacheItem();
				dummy_2.key.key = new DeviceRecord((short)0);				
				dummy_slots.add(dummy_2);
			}
			else
				dummy_slots = programList.slots;
			
			// The adapter keeps this list itself rather than a copy, so programList.slots and
			// adapter.items are the same object.
			adapter = new DeviceAdapter(getApplicationContext(), dummy_slots);
			listView.setAdapter(adapter);
				
			listView.setOnItemClickListener(itemClickListener);
			// Rows are separated by black dividers 5 pixels high.
			listView.setDivider(new ColorDrawable(0xFF000000));
			listView.setDividerHeight(5);

			backButton.setClickable(true);
			backButton.setOnClickListener(clickListener);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the icons cached by DeviceIconLoader.
		deviceHelper.clearCache();
	}
	@Override
	public void onPause() {
		super.onPause();
		
		// A connection exists only when a node was passed in, so teardown is guarded by the same
		// check that onResume uses.
		if(node != null) {
			NetClient.getInstance().disconnect();
			foregroundReceiver.unregister();		
		}
		
		timeoutHelper.dismissAlert();
		// Icons are cleared on every pause; getView loads them again through loadIcon when rows
		// are redrawn.
		deviceHelper.clearCache();
	}
	@Override
	public void onPointerCaptureChanged(boolean paramBoolean) {
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Resumed again without an activity result in between: close this screen
		if(resumed) {
			setResult(-77);
			finish();
			return;
		}
		else {
			// Set here and cleared by onActivityResult, which runs before onResume when a started
			// activity returns.
			resumed = true;
			if(node != null) {
				foregroundReceiver.register();
				GuardedConnection.SessionData session = new GuardedConnection.SessionData();			
				// Opens a new session on the shared NetClient with the listeners above; onPause
				// disconnects it.
				NetClient.getInstance().connect(getApplicationContext(), session, 0, recvListener, connectListener);
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	public class DeviceAdapter extends BaseAdapter {
	    private LayoutInflater inflater;
	    public ArrayList<CameraSlotStore.SlotGroup> items;
	    
	    public DeviceAdapter(Context context, ArrayList<CameraSlotStore.SlotGroup> items) {
	        this.inflater = LayoutInflater.from(context);
	        // A null list becomes an empty one, so getCount returns 0 instead of failing.
	        if(items == null)
	        	this.items = new ArrayList<CameraSlotStore.SlotGroup>();
	        else
	        	this.items = items;
	    }
	    
	    public int getCount() {
	        return items.size();
	    }
	    public Object getItem(int position) {
	        return items.get(position);
	    }
	    public long getItemId(int position) {
	        // Row ids are simply the row positions.
	        return position;
	    }
	    @SuppressLint({"InflateParams", "ViewHolder" })
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder = null;
	        // Inflates a row and looks up its two child views once; a recycled row gets them back
	        // from its tag.
	        if(convertView == null) {
	        	convertView = inflater.inflate(R.layout.item_iotprogram_device, null);
	            holder = new ViewHolder();
		            holder.icon = (ImageView)convertView.findViewById(R.id.imgIcon_item_iotprogram_device);
	    	        holder.name = (TextView)convertView.findViewById(R.id.txtName_item_iotprogram_device);
	            convertView.setTag(holder);
	        } 
	        else {
	            holder = (ViewHolder)convertView.getTag();
	        }
        
	        CameraSlotStore.SlotGroup unit = items.get(position);
	        // A group with a key shows the device's own name, or, when that name is empty, a type
	        // name derived from its type code. A group without a key shows a fixed placeholder
	        // label and gets no icon load.
	        if(unit.key != null) {
	        	String name = unit.key.key.name;
	        	if(name.equals("")) {
	        		name = DeviceLabels.getDeviceTypeName(getApplicationContext(), unit.key.key.deviceTypeCode);
	        	}
	        	holder.name.setText(name);
	        }
	        else
	        	holder.name.setText("未選定裝置");
	        if(unit.key != null)
	        	deviceHelper.loadIcon(ActivityUserIotProgramSettingSelectDevice.this, holder.icon, unit.key.key);
	        return convertView;           
	    }
	    /**
	     * Holds a row's icon and name views, stored in the row's tag.
	     */
	    class ViewHolder {
	        ImageView icon;
	        TextView name;
	    }
	}
}
