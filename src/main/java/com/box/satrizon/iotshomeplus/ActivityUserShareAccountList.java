/*
 * Lists the accounts a device shares, and lets the user add, edit or delete them. onResume
 * connects through NetClient, and connectListener then sends a list query and, when a refresh is
 * needed, starts pollTask on its own thread. pollTask resends a request tagged with the byte
 * `sequence`. dataListener accepts only replies echoing that value and merges their slots into
 * `adapter.accounts` by name. A reply with zero slots stops the polling thread and dismisses the
 * spinner through `handler`. The config screen is started with request code 42, and
 * onActivityResult merges its returned slot the same way.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ActivityUserShareAccountList extends Activity
{
	//Share account listing
	
	//Parameter ---
	private int orientation = -1;
	/**
	 * Session passed in as the "NODE" extra; onResume replaces a null one with the session object
	 * it connects with, so sends always have a target.
	 */
	GuardedConnection.SessionData node;
	
	//Class ---
	private Thread refreshThread;
	/**
	 * Volatile because pollTask reads it on its own thread while onPause and dataListener set it.
	 */
	private volatile boolean stopRefresh;
	private DialogManager dialog;
	private SettingsStore userSession;
	private Receive_Foreground receiver;
	
	//Feature ---
	ListView listView;
	private ShareAccountAdapter adapter;
	/**
	 * Row picked from the context menu for deletion; -1 means none yet.
	 */
	private int selectedPosition;
	/**
	 * Set on the first onResume; a second onResume finishes the activity unless onActivityResult
	 * has cleared it first.
	 */
	private boolean resumed;
	/**
	 * Cleared after returning from the config screen, so a reconnect starts polling only if the
	 * list is still empty.
	 */
	private boolean needsRefresh;
	/**
	 * Tick counter for pollTask: 0 means send now, otherwise it counts 50 ms sleeps until the next
	 * resend.
	 */
	private int pollCount;
	/**
	 * Byte tag for each poll request; Java byte arithmetic wraps it from 127 to -128.
	 */
	private byte sequence;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_list);		

		//Check parameter ------------------------------
		AppLogger.logInfo("ActivityUserShareAccountList", "onCreate");
		node = (GuardedConnection.SessionData) this.getIntent().getSerializableExtra("NODE");
		
		selectedPosition = -1;
		needsRefresh = true;
		sequence = 0;
		
		//Initial class --------------------------------
		Context context = this.getApplicationContext();
		dialog = new DialogManager(this);
		userSession = new SettingsStore(context);
		receiver = new Receive_Foreground(this);
		resumed = false;
		
		//Components -----------------------------------
		listView = (ListView) findViewById(R.id.listviewMain_user_common_list);
		RelativeLayout title = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_common_list);
		TextView text = (TextView) findViewById(R.id.txtTitle_user_common_list);
		ImageView back = (ImageView) findViewById(R.id.imgBack_user_common_list);
		ImageView tool2 = (ImageView) findViewById(R.id.imgTool2_user_common_list);
		ImageView tool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);
		
		title.setBackgroundResource(R.drawable.img_background_top);
		text.setText(this.getString(R.string.act_user_shareaccount_list_title));
		tool2.setVisibility(View.INVISIBLE);
		tool3.setImageResource(R.drawable.img_add);
		
		// Passing null makes the adapter create its own empty list.
		adapter = new ShareAccountAdapter(context, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		
		tool3.setClickable(true);
		tool3.setOnClickListener(clickListener);
		back.setClickable(true);
		back.setOnClickListener(clickListener);
		
		dialog.setTimeoutListener(timeoutListener);
		// Spinner stays up until the empty reply arrives or timeoutListener fires after 6 seconds.
		dialog.showSpinnerTimed(6000L);
	}

	@Override
	protected void onStart()
	{
		super.onStart();		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (resumed)
		{
			// -77 is the code parents compare with (onActivityResult here treats any result <= -77
			// as a request to close), so resuming without a child result closes the whole chain.
			setResult(-77);
			this.finish();
		}
		else
		{
			resumed = true;
			
			receiver.register();
			GuardedConnection.SessionData dummy = new GuardedConnection.SessionData();
			// The listeners are registered here, so replies and connect events reach this activity
			// only after onResume.
			NetClient.getInstance().connect(this.getApplicationContext(), dummy, 0, dataListener, this.connectListener);
			if (node == null)
				node = dummy;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Interrupting and nulling the thread lets the next onConnectComplete start a fresh poll
		// thread.
		if (refreshThread != null)
		{
			refreshThread.interrupt();
			stopRefresh = true;
			refreshThread = null;
		}
		
		NetClient.getInstance().disconnect();
		receiver.unregister();
		dialog.dismissAlert();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Because needsRefresh is now false, the reconnect in onResume skips polling unless the
		// list is empty, though the list query is still sent.
		needsRefresh = false;
		// Results of -77 or lower are passed up unchanged so every screen in the chain closes.
		if (resultCode <= -77)
		{
			setResult(resultCode);
			this.finish();
		}
		else
		{
			// Clearing this lets the following onResume reconnect instead of finishing.
			resumed = false;
			
			if (requestCode == 42 && data != null)
			{
				if (resultCode == Activity.RESULT_OK)
				{
					Object shareData = data.getExtras().getSerializable("SHARE_DATA");
					boolean editMode = data.getExtras().getBoolean("EDIT_MODE", true);
					if (shareData != null)
					{
						NetMessage.Slot slot = (NetMessage.Slot) shareData;
						
						if (editMode)
						{
							// An edited account is found by its name bytes, and its fields are
							// copied into the existing object through a 68-byte buffer, so the
							// list keeps the same instance.
							for(NetMessage.Slot item : adapter.accounts)
							{
								if (Arrays.equals(item.name, slot.name))
								{
									byte bytes[] = new byte[68];
									slot.writeTo(bytes, 0);
									item.readFrom(bytes, 0);
									break;
								}
							}
						}
						else
							adapter.accounts.add(slot);
						
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (userSession != null)
			userSession.close();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    if (orientation != newConfig.orientation)
	    	orientation = newConfig.orientation;
	}
	
	//LISTENER -------------------------------------------------------

	NetClient.RecvListener dataListener = new NetClient.RecvListener()
	{
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int size, int type)
		{
			// Only replies whose bytes 1 and 2 are 4 and 6 are handled; all other traffic is
			// ignored.
			if (data[1] == 4 && data[2] == 6)
			{
				//STEP 2/2 - Handshake update
				NetMessage msg = new NetMessage(data);
				NetMessage.HandshakeInfo hs = new NetMessage.HandshakeInfo();
				hs.fromBytes(msg.buffer);
				
				// Replies to an older request carry a stale status and are dropped.
				if (sequence == hs.status)
				{
					// Pulls the counter back by 10 ticks, about 500 ms, delaying the next resend;
					// for example, 300 becomes 290.
					if (pollCount > 10)
						pollCount -= 10;
					
					// `version` is used as the slot count, and 0 marks the end of the list.
					if (hs.version == 0)
					{
						if (refreshThread != null)
						{
							refreshThread.interrupt();
							stopRefresh = true;
							refreshThread = null;
						}
						
						// Dismissing the spinner is posted to `handler` so it runs on the thread
						// that created it.
						handler.sendEmptyMessage(0);
					}
					else
					{
						// Each received slot either overwrites the entry with the same name or is
						// appended, so repeated replies do not duplicate rows.
						for(int i=0; i < hs.version; i++)
						{
							NetMessage.Slot slot = hs.slots[i];
							boolean insert = true;
							
							for(NetMessage.Slot item : adapter.accounts)
							{
								if (Arrays.equals(item.name, slot.name))
								{
									byte bytes[] = new byte[68];
									slot.writeTo(bytes, 0);
									item.readFrom(bytes, 0);
									insert = false;
									break;
								}
							}
							
							if (insert)
							{
								adapter.accounts.add(slot);
							}
						}
						
						// The listener is not assumed to run on the UI thread, so the ListView
						// refresh is posted there.
						ActivityUserShareAccountList.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								adapter.notifyDataSetChanged();
							}								
						});	
					}
				}
			}
		}
		
		@Override
		public void onLargeDataRecv(String connID, int sessionID, byte[] buffer)
		{

		}
	};
	
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
	{

		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int type)
		{
			// An empty list forces polling even when returning from the config screen.
			if (needsRefresh || adapter.accounts.size() == 0)
			{
				pollCount = 0;
				// Avoids a second polling thread if one is still alive from an earlier connect.
				if (refreshThread == null || !refreshThread.isAlive())
				{
					stopRefresh = false;
					refreshThread = new Thread(pollTask);
					refreshThread.start();
				}
			}
			
			sendShareListQuery();
		}
		
		@Override
		public void onConnectFail(int error, GuardedConnection.SessionData node, int type)
		{
			// Only error codes 1 and 5 show the exit dialog; other failures are silently ignored.
			if (error == 1 || 
				error == 5
			   )
			{
				dialog.setNegativeListener(exitListener);
				dialog.setPositiveListener(null);
				
				dialog.showAlert(true, 
						ActivityUserShareAccountList.this.getString(R.string.dialog_title_message), 
						ConnectFailText.getConnectFailText(ActivityUserShareAccountList.this.getApplicationContext(), error));
			}			
		}

		@Override
		public void onLargeDataFail(String connID, int error)
		{

		}
	};
	
	//Click list -----------------------------------------------------
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			switch(id)
			{
				case R.id.imgBack_user_common_list:
				{
					onBackPressed();
				}
				break;
				
				case R.id.imgTool3_user_common_list:
				{
					int maxSize = userSession.getShareLimitNum();
					// Adding is refused once the list reaches the stored share limit; a limit of 0
					// blocks every add.
					if (adapter.accounts.size() >= maxSize)
						Toast.makeText(getApplicationContext(), ActivityUserShareAccountList.this.getString(R.string.dialog_content_shareaccountLimit), Toast.LENGTH_SHORT).show();
					else
					{
						Intent intentConfig = new Intent(ActivityUserShareAccountList.this, ActivityUserShareAccountConfig.class);
						intentConfig.putExtra("NODE", node);
						intentConfig.putExtra("EDIT_MODE", false);
						intentConfig.putExtra("SHARE_DATA", new NetMessage.Slot());
						// Request code 42 is what onActivityResult checks; EDIT_MODE false there
						// appends the returned slot.
						ActivityUserShareAccountList.this.startActivityForResult(intentConfig, 42);
					}
				}
				break;
			}
		}
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
		{
			// The slot object itself is sent to the config screen, and its name is also passed as
			// the "PHONE" string.
			NetMessage.Slot slot = adapter.accounts.get(position);
			String phone = NetworkUtils.bytesToString(slot.name);
			
			//EDIT_MODE: true
			Intent intentConfig = new Intent(ActivityUserShareAccountList.this, ActivityUserShareAccountConfig.class);
			intentConfig.putExtra("NODE", node);
			intentConfig.putExtra("PHONE", phone);
			intentConfig.putExtra("EDIT_MODE", true);
			intentConfig.putExtra("SHARE_DATA", slot);
			ActivityUserShareAccountList.this.startActivityForResult(intentConfig, 42);
		}
	};
	
	//Click Long list
	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener()
	{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			NetMessage.Slot slot = adapter.accounts.get(info.position);
			
			menu.setHeaderTitle(NetworkUtils.bytesToString(slot.name));
			// Item id 1 is the only id onContextItemSelected acts on.
			menu.add(0, 1, 1, getString(R.string.dialog_title_delete));
		}
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int pos = info.position;
				
		if (item.getItemId() == 1)
		{
			NetMessage.Slot slot = adapter.accounts.get(pos);
			// Stored because the confirm dialog's listener has no access to the menu position.
			selectedPosition = pos;
			
			String tips = "將刪除" + NetworkUtils.bytesToString(slot.name) + "帳號。";
			dialog.setNegativeListener(cancelListener);
			dialog.setPositiveListener(deleteConfirmListener);
			dialog.showAlertButtons(false, "刪除", tips, "取消", "", "確定");
		}
		
		return super.onContextItemSelected(item);
	}
	
	//Confirm delete share account list
	DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Bounds check guards against the list having shrunk between opening the menu and
			// confirming.
			if (selectedPosition >= 0 && selectedPosition < adapter.accounts.size())
			{
				NetMessage.Slot slot = adapter.accounts.get(selectedPosition);
				
				//Send delete message
				NetMessage sendMsg = new NetMessage();
		    	sendMsg.flags = 4;
		    	sendMsg.flags2 = 7;
		    	// The slot's index is set to 2 before it is serialized into the delete message.
		    	slot.index = 2;		    	
		    	sendMsg.buffer = slot.toBytes();
		    	sendMsg.subtype = 68;
		    	NetClient.getInstance().sendData(sendMsg.toBytes(), node, 2);
		    	
		    	//Remove UI list
		    	adapter.accounts.remove(selectedPosition);
		    	adapter.notifyDataSetChanged();
			}
		}
	};
	
	//Cancel
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			
		}
	};
	
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Chosen after a connection failure, this reports cancellation and closes the screen.
			setResult(RESULT_CANCELED);
			ActivityUserShareAccountList.this.finish();
		}
	};
	
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener()
	{
		@Override
		public void onTimeout()
		{
			// Only hides the spinner; polling keeps running until an empty reply or onPause stops
			// it.
			dialog.dismissProgress();
		}
	};
	
	public class ShareAccountAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		public ArrayList<NetMessage.Slot> accounts;

		public ShareAccountAdapter(Context context, ArrayList<NetMessage.Slot> devices)
		{
			inflater = LayoutInflater.from(context);
			// A null list is replaced by a new empty one, so `accounts` is never null.
			if (devices == null)
				accounts = new ArrayList<NetMessage.Slot>();
			else
				accounts = devices;
			
		}
		
		@Override
		public int getCount()
		{
			return accounts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint({ "InflateParams", "ViewHolder" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View view = convertView;
			if (view == null)
			{
				view = inflater.inflate(R.layout.item_shareaccount, null);
				
				holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.txtName_item_shareaccount);
				holder.nickNameView = (TextView) view.findViewById(R.id.txtNickName_item_shareaccount);
				holder.periodView = (TextView) view.findViewById(R.id.txtPeriod_item_shareaccount);
				view.setTag(holder);
			}
			else
				holder = (ViewHolder) view.getTag();
			
			NetMessage.Slot slot = accounts.get(position);
			
			holder.position = position;
			holder.nameView.setText(NetworkUtils.bytesToString(slot.name));
			holder.nickNameView.setText(NetworkUtils.bytesToString(slot.payload));
			
			// Fields are zero-padded, so a month of 3 prints as "03" and a year field of 7 prints
			// as "0007"; Locale.US keeps the digits ASCII.
			String startDate = String.format(Locale.US, "%04d", slot.meta.year) + "/" + String.format(Locale.US, "%02d", slot.meta.month) + "/" + String.format(Locale.US, "%02d", slot.meta.day); 
			String startTime = String.format(Locale.US, "%02d", slot.meta.reserved1) + ":" + String.format(Locale.US, "%02d", slot.meta.reserved2);
			String endDate = String.format(Locale.US, "%04d", slot.meta.limitYear) + "/" + String.format(Locale.US, "%02d", slot.meta.limitMonth) + "/" + String.format(Locale.US, "%02d", slot.meta.limitDay);
			String endTime = String.format(Locale.US, "%02d", slot.meta.limitHour) + ":" + String.format(Locale.US, "%02d", slot.meta.limitMinute);
			
			String period = "有效時間 : " + startDate + " " + startTime + " - " + endDate + " " + endTime;
						
			holder.periodView.setText(period);
			
			return view;
		}
		
		/**
		 * Cached row views stored in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder
		{
			TextView nameView;
			TextView nickNameView;
			TextView periodView;
			int position;
		}
	}

	/**
	 * Created on the main thread during construction, so its messages run there; message 0
	 * dismisses the progress spinner.
	 */
	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 0:
				{
					dialog.dismissProgress();
				}
				break;
			}
		}
	};

	//--------------------------------------------------------------------------------------------	
	
	//Query the share account list
	private void sendShareListQuery()
	{	    	
    	// Asks for the share list with an all-zero header; this is sent on every successful
    	// connect, whether or not polling starts.
    	NetMessage sendMsg = new NetMessage();
    	sendMsg.flags = 0;
    	sendMsg.flags2 = 27;
    	
    	NetMessage.Header header = new NetMessage.Header();
    	header.sessionId = 0L;
    	header.timestamp = 0L;
    	header.port = 0;
    	header.flags = 0;
    	
    	sendMsg.buffer = header.toBytes();
    	sendMsg.subtype = 19;
    	NetClient.getInstance().sendData(sendMsg.toBytes(), node, 2);
	}
	
	//STEP 1/2 - Keep poll until cloud sent ok
	Runnable pollTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Returns at once if onPause already stopped polling before the thread began running.
			if (stopRefresh)
				return;
			
	        // Either an interrupt or stopRefresh ends the loop; sleep's exception clears the
	        // interrupt flag, so stopRefresh is the check that outlasts it.
	        while (!Thread.interrupted() && !stopRefresh)
	        {
	        	// Counter at 0 sends a new tagged request. After that it climbs by one per 50 ms
	        	// tick, resets at 501, and sends again on the next tick, about 25 seconds between
	        	// sends.
	        	if (pollCount == 0)
	        	{
	        		//Send next sequence
	    			sequence++;
		    		
		        	NetMessage sendMsg = new NetMessage();
			    	sendMsg.flags = 4;
			    	sendMsg.flags2 = 5;
			    	
			    	NetMessage.SignedKey ver = new NetMessage.SignedKey();
			    	// The phone number bytes are cut or zero-padded to exactly 20; a 10-byte
			    	// number gets 10 trailing zeros.
			    	ver.data = Arrays.copyOf(userSession.getUserPhoneNumber().getBytes(), 20);
			    	ver.value = userSession.getAppLoginIdentifyIdLong();
			    	// The reply must echo this value in its status for dataListener to accept it.
			    	ver.flag = sequence;
		    			    	
			    	sendMsg.buffer = ver.toBytes();
			    	sendMsg.subtype = 29;
			    	NetClient.getInstance().sendData(sendMsg.toBytes(), node, 2);
			    	
					pollCount++;
	        	}
	        	else
	        	{
	        		if (pollCount > 500)
	        			pollCount = 0;
	        		else
	        			pollCount++;
	        	}
	        	
	        	if (stopRefresh)
	        		break;
	        	
                try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); }
	        }
		}
		
	};
}
