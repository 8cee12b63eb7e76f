/*
 * Shows a list of devices taken from a program list passed in the launching intent and returns the
 * one the user taps to the caller. onCreate reads the NODE and PROG_LIST extras and binds the list
 * to DeviceAdapter; if there is no list, two blank entries are used instead. onResume starts the
 * foreground receiver and opens a NetClient connection when a NODE extra was given, and onPause
 * undoes both under the same check. The resumed flag links onResume and onActivityResult: any
 * resume not preceded by a returned result finishes the screen with code -77. A tap wraps the
 * chosen entry's key in a new slot item and finishes with RESULT_OK.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;

import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import java.util.ArrayList;

public class ActivityUserIotProgramSettingSelectDevice2 extends Activity{
	private Receive_Foreground foreground;
	/**
	 * Read from the NODE extra. In this class it is only checked for null, which decides whether
	 * onResume connects and onPause disconnects.
	 */
	GuardedConnection.SessionData node;
	private DeviceIconLoader imageLoader;
	ListView listView;
	private DeviceAdapter adapter;
	private DialogManager sender;
	/**
	 * Set true by onResume and cleared only by onActivityResult for result codes above -77.
	 */
	private boolean resumed;
	/**
	 * Null when the intent has no PROG_LIST extra. onCreate then builds its own two-entry list.
	 */
	private LegacyCameraSlotStore progList;
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result codes of -77 and below close this screen as well
		if(resultCode <= -77)
		{
			// Passing the same code on lets it reach this screen's caller too, so a chain of
			// screens can close together.
			setResult(resultCode);
            finish();
		}
		else
		{
			// Clearing the flag lets the onResume that follows a returned result run normally
			// instead of closing the screen.
			resumed = false;
		}
	}
	
	/**
	 * Starts at -1 so the first orientation reported is always recorded.
	 */
	private int last = -1;
	@Override 
    public void onConfigurationChanged(Configuration newConfig) {                
        super.onConfigurationChanged(newConfig);
        if(last != newConfig.orientation) {
        	last = newConfig.orientation;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_list);
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		progList = (LegacyCameraSlotStore) getIntent().getSerializableExtra("PROG_LIST");

		imageLoader=new DeviceIconLoader();
		sender = new DialogManager((Context) this);
		foreground = new Receive_Foreground(this);
		
		resumed = false;
		
		listView = (ListView)findViewById(R.id.listviewMain_user_common_list);
        RelativeLayout rlayoutTitle = (RelativeLayout)findViewById(R.id.rlayoutTitle_user_common_list);
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle_user_common_list);
        ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_common_list);
        ImageView imgTool2 = (ImageView)findViewById(R.id.imgTool2_user_common_list);
        ImageView imgTool3 = (ImageView)findViewById(R.id.imgTool3_user_common_list);
        
        rlayoutTitle.setBackgroundResource(R.drawable.img_background_top);
        
        txtTitle.setText(getString(R.string.act_user_iotprogram_setting_select_device_title));
        
        imgTool2.setVisibility(View.INVISIBLE);
        imgTool3.setVisibility(View.INVISIBLE);
        
        ArrayList<LegacyCameraSlotStore.LegacySlotGroup> arrlst = null;
        if(progList != null)
        {
        	// The adapter is given this same list object, so it and progList.slots are one list.
        	arrlst = progList.slots;
        }
        else
        {
        	// Without a program list, show two empty placeholder entries
        	arrlst = new ArrayList<>();
			LegacyCameraSlotStore.LegacySlotGroup dacwcu = new LegacyCameraSlotStore.LegacySlotGroup();

			// Each entry gets a non-null key and inner record, because getView reads key.key.name
			// and passes key.key to the icon loader whenever key is non-null.
			dacwcu.key = new CacheItem();
			dacwcu.key.key = new DeviceRecord((short) 0);
			arrlst.add(dacwcu);
			
			dacwcu = new LegacyCameraSlotStore.LegacySlotGroup();
			dacwcu.key = new CacheItem();
			dacwcu.key.key = new DeviceRecord((short) 0);
			arrlst.add(dacwcu);
		}
        // The application context is only used here to get a LayoutInflater.
        adapter = new DeviceAdapter(getApplicationContext(), arrlst);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setDivider(new ColorDrawable(Color.BLACK));
        // The height is in pixels, giving black 5-pixel bars between rows.
        listView.setDividerHeight(5);
        
        imgBack.setClickable(true);
        imgBack.setOnClickListener(backClickListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming again without a result in between closes the screen
		if(resumed)
		{
			// Because resumed is set just below and cleared only by onActivityResult, coming back
			// to this screen any other way ends it with -77. For example, this happens after a
			// trip to the home screen.
			setResult(-77);
	        finish();	
	        return;
		}
		resumed = true;
		if(node != null)
		{
			// The receiver is started before connecting. onPause stops it after disconnecting,
			// under the same node check.
			foreground.start();
			GuardedConnection.SessionData ssdata = new GuardedConnection.SessionData();
    		// The connection uses a freshly built SessionData, not node. Incoming packets go to
    		// recvCallback, and connection events go to connectCallback.
    		NetClient.getInstance().connect(getApplicationContext(), ssdata, 0, recvCallback, connectCallback);
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The icon cache is also cleared in onPause. Clearing it here covers a destroy that
		// arrives after a pause has already cleared it.
		imageLoader.clearCache();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if(node != null)
		{
			NetClient.getInstance().disconnect();
			foreground.stop();
		}
		
		// Any open alert is closed so none is left showing once the screen leaves the foreground.
		sender.dismissAlert();
		imageLoader.clearCache();		
	}
	
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) 
	{
		
	}
	

	NetClient.RecvListener recvCallback = new NetClient.RecvListener() 
	{
		@Override
		public void onLargeDataRecv(String name, int sno, byte[] data) 
		{
			
		}
		
		@Override
		public void onRecv(byte[] packet, GuardedConnection.SessionData sdata, int packetSn, int totalSn) 
		{
			byte cmd = packet[1];

		}
	};
	
	NetClient.ConnectListener connectCallback = new NetClient.ConnectListener() 
	{
		@Override
		public void onConnectComplete(GuardedConnection.SessionData ssdata, int errcode) 
		{
			
		}
		
		@Override
		public void onConnectFail(int errcode, final GuardedConnection.SessionData ssdata, int curSn)
		{	
			
		}

		@Override
		public void onLargeDataFail(String name, int curSn) 
		{
			
		}
	};
	
	View.OnClickListener backClickListener = new View.OnClickListener() 
	{  
	    @Override    
	    public void onClick(View v) 
	    { 
	    	// The listener is only attached to imgBack, so this check only guards against reuse on
	    	// another view.
	    	if(v.getId() == R.id.imgBack_user_common_list)
			{
	    		// Going back finishes the screen without setting a result, so the caller receives
	    		// RESULT_CANCELED.
	    		onBackPressed();
			}
	    }

	};
	
	AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() 
	{
	       @Override 
	       public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
	       {
    	   		// The position indexes adapter.items directly, matching the order getView uses.
    	   		LegacyCameraSlotStore.LegacySlotGroup dacwcu = adapter.items.get(position);
		    	
		    	LegacyCameraSlotStore.LegacySlotItem dacwcuClone = new LegacyCameraSlotStore.LegacySlotItem();
		    	// The new item shares the group's key object. Its info is a fresh, empty
		    	// DataPacket.
		    	dacwcuClone.key = dacwcu.key;
		    	dacwcuClone.info = new NetMessage.DataPacket();

				Intent intent = new Intent();
				// The item travels to the caller as a Serializable extra under PROG_UNITONE.
				intent.putExtra("PROG_UNITONE", dacwcuClone);
				
				setResult(RESULT_OK, intent);
				finish();
	        }
	};
	
	private static final int WM_SENDERROR = 0;
    /**
     * A Handler built with no Looper binds to the thread that creates it. That is the main thread
     * here, because fields are set while the activity is constructed.
     */
    Handler handler = new Handler() 
    {  
        public void handleMessage(Message msg) 
        {   
           switch (msg.what) 
           {
           	case WM_SENDERROR:
           		sender.dismissProgress();
           		break;
           }
        }   
    };

	
	DialogInterface.OnClickListener listenerPositive = new DialogInterface.OnClickListener() 
	{			
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
		}
	};
	
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() 
	{
		@Override
		public void onTimeout() 
		{   	
			// The timeout only removes the progress dialog. No result is set and the screen stays
			// open.
			sender.dismissProgress();
		}
	};
	
	DialogInterface.OnClickListener listenerForce = new DialogInterface.OnClickListener() 
	{			
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			// This listener ends the screen with RESULT_CANCELED regardless of which button was
			// pressed.
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	public class DeviceAdapter extends BaseAdapter 
	{
        private LayoutInflater inflater;
        public ArrayList<LegacyCameraSlotStore.LegacySlotGroup> items;
        public DeviceAdapter(Context c,  ArrayList<LegacyCameraSlotStore.LegacySlotGroup> p)
        {
        	inflater = LayoutInflater.from(c);
        	// A null list becomes an empty one, so getCount returns 0 instead of throwing.
        	if(p == null)
        		this.items = new ArrayList<LegacyCameraSlotStore.LegacySlotGroup>();
        	else
        		this.items = p;
        }
        
        @Override
        public int getCount() 
        {
            return items.size();
        }

        @Override
        public Object getItem(int position) 
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) 
        {
            // Row ids are just positions, because the entries carry no stable id.
            return position;
        }
        
        class ViewHolder {  
        	ImageView icon; 
            TextView name; 
        }  
  
        @SuppressLint({ "InflateParams", "ViewHolder" })
		@Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// Rows are recycled: a new view is inflated only when convertView is null, and
        	// otherwise the holder stored in its tag is reused.
        	ViewHolder holder = null;
            if (convertView == null) 
            { 
            	// Inflating with a null parent means the root layout parameters in the XML are not
            	// applied.
            	convertView = inflater.inflate(R.layout.item_iotprogram_device, null);
            	holder = new ViewHolder();
            	
            	holder.icon=(ImageView)convertView.findViewById(R.id.imgIcon_item_iotprogram_device);
                holder.name = (TextView) convertView.findViewById(R.id.txtName_item_iotprogram_device);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();  
            }
            
            LegacyCameraSlotStore.LegacySlotGroup dacwcu = items.get(position);
            

			// An entry whose key is null shows a fixed text label and no icon.
			if(dacwcu.key != null)
			{
	            String displayName = dacwcu.key.key.name;
	            // An empty device name is replaced by the name for its deviceTypeCode from
	            // DeviceLabels.
	            if(displayName.equals(""))
	            {
	            	// Fall back to the name of the device type
	            	displayName = DeviceLabels.getDeviceTypeName(getApplicationContext(), dacwcu.key.key.deviceTypeCode);
	            }

				holder.name.setText(displayName);
			}
			else
			{
				holder.name.setText("未選定裝置");
			}

            if(dacwcu.key != null)
            	imageLoader.loadIcon(ActivityUserIotProgramSettingSelectDevice2.this, holder.icon, dacwcu.key.key);
            else
            	holder.icon.setImageDrawable(null);

            return convertView;
        }
    }
}
