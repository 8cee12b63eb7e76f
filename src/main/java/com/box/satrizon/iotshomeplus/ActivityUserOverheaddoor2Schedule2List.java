/*
 * Lists the schedule entries kept for one relay of a device, loads them from the device, lets the
 * user add, edit or delete them, and writes them back. onResume connects through the NetClient
 * singleton. On success, connectListener asks for the list with sendRelayState, and recvListener
 * merges each reply into adapter.items by entry index. Edits come back through onActivityResult or
 * the context menu and set dirty. Leaving with dirty set asks for confirmation, and confirming
 * starts a worker thread running pollTask; the thread shares sendIndex, ackedIndex, waitTicks, the
 * ack counters and stopRequested with recvListener on the callback side. A result code of -77 or
 * lower is passed up so that a chain of these screens closes together.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.NetMessage.GroupEntry;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ActivityUserOverheaddoor2Schedule2List extends Activity {
	/**
	 * Last orientation seen by onConfigurationChanged; -1 until the first change is reported.
	 */
	private int orientation = -1;
	/**
	 * Connection kind from the KIND extra. Replaced on connect; 0 means no connection is made and
	 * two sample entries are shown; packets with a different deviceKind are dropped.
	 */
	private int											kind;
	DeviceRecord device;
	/**
	 * Relay whose schedule is listed, 3 when the RELAY_INDEX extra is absent; replies must carry
	 * it as major.
	 */
	private byte											relayIndex;
	/**
	 * Session from the NODE extra, replaced by onConnectComplete; its timestamp filters connect
	 * failures and 0x7E packets.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Built from the local IP string in onCreate; sent as stamp in every request and required to
	 * match in 0xC3 replies. Stays 0 when no IP is found.
	 */
	private long userId;

	/**
	 * Thread running pollTask; confirmListener waits for a live one to end before starting
	 * another, so at most one runs from there.
	 */
	private Thread										worker;
	/**
	 * Set from the UI and callback side to end the worker loop, which checks it around each 25 ms
	 * sleep.
	 */
	private boolean										stopRequested;
	/**
	 * Counts 25 ms worker ticks since the last send; at 40 ticks (about one second) it returns to
	 * 0 and the same message is sent again. An accepted ack zeroes it so the next message goes out
	 * on the next tick.
	 */
	private int											waitTicks;
	/**
	 * Next page the worker will build; becomes -1 once every page is sent and the closing message
	 * with minor 0 is built.
	 */
	private int											sendIndex;
	/**
	 * Copy of sendIndex taken when an ack is accepted; while it differs from sendIndex the worker
	 * resends the current message instead of building a new one.
	 */
	private int											ackedIndex;
	/**
	 * Counts every send, resends included.
	 */
	private int											sentCount;
	/**
	 * Counts every 0xC5 ack received, accepted or not.
	 */
	private int											ackCount;
	/**
	 * sentCount at the moment the current message was built. Example: page 0 is sent twice
	 * (sentCount 2) and the first ack (ackCount 1) moves on; the closing message sets firstSend 2,
	 * so the late ack for the resend (ackCount 2) is ignored.
	 */
	private int											firstSend;

	/**
	 * Its items list is the one list shared by the view, the merge in recvListener and the
	 * worker's snapshot.
	 */
	private ScheduleAdapter adapter;
	
	/**
	 * Set by any local add, edit or delete; onBackPressed then offers to write the list to the
	 * device.
	 */
	private boolean										dirty;
	/**
	 * True after the first onResume. onActivityResult clears it, so a resume that is not a return
	 * from the setup screen finishes with -77.
	 */
	private boolean										resumed;
	/**
	 * Set on return from the setup screen so the reconnect that follows does not request the list
	 * again, which would merge the device's copy over the edited entries; cleared after one
	 * connect.
	 */
	private boolean										skipConnect;
	/**
	 * -1 when the setup screen was opened to add an entry, otherwise the list position being
	 * edited.
	 */
	private int												editPosition;
	
	private DialogHelper waitDialog;
	
	private Receive_Foreground	foreground;
	
	/**
	 * Non-null while a ConnectWaiter retry is pending; its presence makes the next connect failure
	 * final.
	 */
	private ConnectWaiter retryTask;
	
	/**
	 * Each packet must match this screen's kind and, for kinds 1 and 3, carry a session; data[1]
	 * must be 0 and data[2] selects the handler.
	 */
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {

		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int deviceKind, int ret) {
			int actionKind = deviceKind;
			
			if (actionKind != kind) {
				return;
			}
			if (actionKind == 1 && node == null) {
				return;
			}
			if (actionKind == 3 && node == null) {
				return;
			}
			
			if (data[1] == 0x00) {
				switch (data[2]) {
				case (byte) 0xC3:
				{
				
					NetMessage msgRcv = new NetMessage(data);
					NetMessage.Roster rosterGroup = new NetMessage.Roster();
					rosterGroup.parse(msgRcv.buffer);
					// A roster reply is used only when its header matches this device's sequence,
					// MAC and kind, its stamp is userId and its major is this relay.
					if (rosterGroup.header.sessionId != device.sequence
							|| rosterGroup.header.timestamp != device.macAddress
							|| rosterGroup.header.flags != device.kind) {
						return;
					}
					if (rosterGroup.stamp != userId) {
						return;
					}
					if (rosterGroup.major != relayIndex) {
						return;
					}
					// A count of 0 means the device holds no entries, so only the spinner is
					// closed.
					if (rosterGroup.minor == 0) {
						waitDialog.dismissProgress();
						return;
					}

					// j counts slots looked at, skipped ones included, so at most minor slots and
					// never more than 5 are read; with minor 2 only slots 0 and 1 are used.
					for (int i = 0, j = 0; i < 5 && j < rosterGroup.minor; i++) {
						j++;
						// Entries with an index outside 0..9 or an action outside 0..4 are
						// skipped.
						if (rosterGroup.slots[i].index < 0
								|| rosterGroup.slots[i].index >= 10) {
							continue;
						}
						if (rosterGroup.slots[i].action != (byte) 0
								&& rosterGroup.slots[i].action != (byte) 1
								&& rosterGroup.slots[i].action != (byte) 2
								&& rosterGroup.slots[i].action != (byte) 3
								&& rosterGroup.slots[i].action != (byte) 4) {
							continue;
						}
						// update an entry with the same index, or append a new one
						boolean flag = true;
						for (int k = 0; k < adapter.items.size(); k++) {
							GroupEntry scheduleRoster = adapter.items.get(k);
							if (scheduleRoster.index != rosterGroup.slots[i].index) {
								continue;
							}
							scheduleRoster.copyFrom(rosterGroup.slots[i]);
							flag = false;
							break;
						}
						if (flag) {
							GroupEntry g = new GroupEntry();
							g.copyFrom(rosterGroup.slots[i]);
							adapter.items.add(g);
						}
					}
					adapter.notifyDataSetChanged();
					
				} 
				// Falls through to the dismissProgress after the switch.
				break;
				// State packets only refresh the device record; the list is not touched.
				case (byte) 0x1C:
				case (byte) 0x42:
				{
				
					NetMessage msgRcv = new NetMessage(data);
					NetMessage.ItemState relayState = new NetMessage.ItemState();
					relayState.parse(msgRcv.buffer);
					
					// The device record is refreshed only when connected and the packet's header
					// matches this device.
					if (ActivityUserOverheaddoor2Schedule2List.this.node != null && kind != 0 
							&& (relayState.header.sessionId == device.sequence 
							&& relayState.header.timestamp == device.macAddress && relayState.header.flags == device.kind)) {
						device.loadFromPacket(relayState);
					}
					
				}
				return;
				case (byte) 0x7E:
				{
					// Handled only for kind 2, with minor 1 and an id equal to the session
					// timestamp; it stops any running write and shows failure text 4 with an alert
					// whose button closes the screen.
					if (kind != 2) {
						return;
					}
					
					NetMessage rcvLargePkt = new NetMessage(data);
					
					NetMessage.LargeRecord largeData = new NetMessage.LargeRecord();		
					largeData.fromBytes(rcvLargePkt.buffer);
				
					if(largeData.minor != (byte)1 )
						return;
					
					if(largeData.id != ActivityUserOverheaddoor2Schedule2List.this.node.timestamp)		//check if the timestamp is match	
						return;
					
					waitDialog.dismissProgress();
					stopRequested = true;
					if (worker != null && worker.isAlive()){
						worker.interrupt();
					}
					
					waitDialog.setNegativeListener(cancelListener);
					waitDialog.setPositiveListener(null);
					waitDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
				} 
				return;
				// Counts every ack, then accepts only one with minor above 0 that answers the
				// message currently being sent, and copies sendIndex into ackedIndex so the worker
				// moves on.
				case (byte) 0xC5: // set schedule ack
				{
					NetMessage receivedMsg = new NetMessage(data);
					NetMessage.LargeRecord netDevice = new NetMessage.LargeRecord();
					netDevice.fromBytes(receivedMsg.buffer);
					
					AppLogger.logInfo("ActivityUserOverheaddoor2Schedule2List", "Recv Set Schedule Ack:" + sendIndex + " res:" +netDevice.minor);
					
					ackCount++;
					if (netDevice.minor <= 0) {
						return;
					}
					// An ack answering a copy sent before the current message was built is ignored.
					if (ackCount <= firstSend) {
						return;
					}
				
					ackedIndex = sendIndex;
					// While pages remain, zeroing waitTicks makes the worker build and send the
					// next message on its next tick.
					if (sendIndex >= 0) {
						waitTicks = 0;
						return;
					} else if (worker != null && worker.isAlive()) {
						worker.interrupt();
						stopRequested = true;
				
						Intent intent = new Intent();
						intent.putExtra("DEVICE", device);
						intent.putExtra("RELAY_INDEX", relayIndex);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
					
				} 
				break;
				
				default:
				{
					// Only code 118 is handled; a flag of 0 for this device ends the write with
					// the same failure alert as 0x7E.
					if (data[2] != 118) {
						return;
					}
					
					NetMessage servResponPkt = new NetMessage(data);
					NetMessage.FlagBlock list = new NetMessage.FlagBlock();
					list.fromBytes(servResponPkt.buffer);
					
					if(list.flag != (byte)0){
						return;
					}			
					if (device.sequence != list.header.sessionId 
							|| device.macAddress != list.header.timestamp)	{
						return;
					}
					
					waitDialog.dismissProgress();
					stopRequested = true;
					if (worker != null && worker.isAlive()){
						worker.interrupt();
					}
					
					waitDialog.setNegativeListener(cancelListener);
					waitDialog.setPositiveListener(null);
					waitDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
				}
				return;
				}
				// Reached only from cases that break instead of returning: an accepted 0xC3 reply
				// and a 0xC5 ack after the closing message.
				waitDialog.dismissProgress();
			}
		}

		@Override
		public void onLargeDataRecv(String url, int responseCode, byte[] rawData) {
		}
		
	};
	
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {

		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int deviceKind) {
			if (node == null) {
				return;
			}
			retryTask = null;
			waitDialog.dismissProgress();
			
			ActivityUserOverheaddoor2Schedule2List.this.node = node;
			kind = deviceKind;
			
			int serviceState = NetClient.getInstance().getServiceState();
			if (serviceState != 2 && serviceState != 3) {
				stopRequested = true;
				if (worker != null && worker.isAlive()) {
					worker.interrupt();
				}
				waitDialog.dismissProgress();
				waitDialog.setNegativeListener(cancelListener);
				waitDialog.setPositiveListener(null);		
				waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			} else {
				// Requests the list and shows an 8 second spinner, unless this connect follows a
				// return from the setup screen.
				if (skipConnect == false) {
					sendRelayState(relayIndex);
					waitDialog.showSpinnerTimed(8000L);
				}
				skipConnect = false;
			}
		}

		@Override
		public void onConnectFail(int errorCode, GuardedConnection.SessionData node, int deviceKind) {
			if (node == null) {
				return;
			}
			if (node.timestamp != ActivityUserOverheaddoor2Schedule2List.this.node.timestamp) {
				return;
			}
			if (kind != deviceKind) {
				return;
			}
			
			stopRequested = true;
			if (worker != null && worker.isAlive()) {
				worker.interrupt();
			}	
			if (adapter != null) {
				adapter.items.clear();
				adapter.notifyDataSetChanged();
			}
			
			// A failure while a retry is pending gets 10000 added to choose the alert branch,
			// which subtracts it again; error 3 with a pending retry becomes 10003 and shows the
			// text for 3.
			int errorCodePrefix = errorCode;
			if (retryTask != null) {
				errorCodePrefix += 10000;
			}
			if (errorCodePrefix >= 10000) {
				waitDialog.dismissProgress();
				waitDialog.setNegativeListener(cancelListener);
				waitDialog.setPositiveListener(null);		
				waitDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), errorCodePrefix-10000));
			} else {
				if (retryTask != null && retryTask.isRunning()) {
					return;
				}
				if (!waitDialog.isProgressShowing()) {
					waitDialog.showSpinner();
				}
				// Starts a retry with the same session, kind, MAC and listeners, behind a spinner.
				retryTask = new ConnectWaiter(ActivityUserOverheaddoor2Schedule2List.this, errorCodePrefix, ActivityUserOverheaddoor2Schedule2List.this.node, kind, new long[]{ device.macAddress }, recvListener, connectListener);
				retryTask.start();
			}
		}

		@Override
		public void onLargeDataFail(String url, int  requestCode) {
		}
		
	};

	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			int id = v.getId();
			switch(id){
			case R.id.imgBack_user_common_list:
				onBackPressed();
				break;
			case R.id.imgTool2_user_common_list:
				// Returns -77 so the screens below close as well.
				setResult(-77);
				finish();
				break;
			case R.id.imgTool3_user_common_list:
				// The list is capped at five entries, the size of one page sent by pollTask.
				if(adapter.items.size() >= 5){
					Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_commonSetupLimit), Toast.LENGTH_SHORT).show();
				} else {
					editPosition = -1;
					Intent tempIntent = new Intent(ActivityUserOverheaddoor2Schedule2List.this, ActivityUserOverheaddoor2Schedule2Setup.class);
					tempIntent.putExtra("NODE", node);
					tempIntent.putExtra("KIND", kind);
					tempIntent.putExtra("DEVICE", device);
					tempIntent.putExtra("SCHEDULE", (Serializable) null);
					tempIntent.putExtra("RELAY_INDEX", relayIndex);
					// A null SCHEDULE opens the setup screen for a new entry; its result arrives
					// in onActivityResult with code 0x2A.
					startActivityForResult(tempIntent, 0x2A);
				}
				break;
			}
			
		}
		
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			GroupEntry entry = adapter.items.get(position);
			editPosition = position;
			Intent tempIntent = new Intent(ActivityUserOverheaddoor2Schedule2List.this, ActivityUserOverheaddoor2Schedule2Setup.class);
			tempIntent.putExtra("NODE", node);
			tempIntent.putExtra("KIND", kind);
			tempIntent.putExtra("DEVICE", device);
			tempIntent.putExtra("SCHEDULE", entry);
			tempIntent.putExtra("RELAY_INDEX", relayIndex);
			startActivityForResult(tempIntent, 0x2A);
		}
	};
	
	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener(){
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
			menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
			menu.add(0, 0, 0, getString(R.string.dialog_title_delete));
		}
	};
	
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			setResult(-77);
			finish();
		}
	};
	
	DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			
			for (int i = 0; i < adapter.items.size(); i++) {
				GroupEntry scheduleRoster = adapter.items.get(i);
				scheduleRoster.index = (byte)i; 
			} 
			
			if (worker != null && worker.isAlive()) {
				worker.interrupt();
				stopRequested = true;
				
				while (worker.isAlive()) {
				}
			}
			worker = null;
			stopRequested = false; 
			
			sendIndex = 0;
			ackedIndex = 0;		
			worker = new Thread(pollTask);
			worker.start();
				
			waitDialog.setTimeoutListener(timeoutListener);
			waitDialog.showMessageTimed("", 17000L);
		}
	};
	
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
		@Override
		public void onTimeout() {
			stopRequested = true;
			if (worker != null && worker.isAlive()) {
				worker.interrupt();
			}
			
			waitDialog.dismissProgress();
			waitDialog.setNegativeListener(cancelListener);
			waitDialog.setNeutralListener(null);
			waitDialog.setPositiveListener(null);
			waitDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};
	
	// sends the schedule list page by page, resending until each page is acknowledged
	Runnable pollTask = new Runnable()
	{
		// Entries per write; with 5 the page count below is 1, and slots past the entry count are
		// filled with their index and action -1.
		int pageSize = 5;
		@Override
		public void run() {
			// Works on a copy of up to five entries taken when it starts, so edits made during the
			// write are not sent.
			NetMessage sendingMsg = new NetMessage();
			
			int itemsTotal = adapter.items.size();
			if (itemsTotal >= pageSize) {
				itemsTotal = pageSize;
			}
			
			GroupEntry[] nodes = new GroupEntry[pageSize];
			for (int i = 0; i < pageSize; i++) 
			{
				nodes[i] = new GroupEntry();
				if (i < itemsTotal) 
				{
					GroupEntry scheduleRoster = adapter.items.get(i);
					nodes[i].copyFrom(scheduleRoster); 
				} else {
					nodes[i].index = (byte)(i);
					nodes[i].action = -1;
				}
			} 

			sendIndex = 0;
			ackedIndex = 0;
			waitTicks = 0;
			sentCount = 0;
			ackCount = 0;
			firstSend = 0;
			
			// Rounds pageSize / 5 up: 5 gives 1 page, 6 would give 2.
			int Times = pageSize/5;
			if ((pageSize%5) != 0) {
				Times = Times+1;
			}
			
			while (!Thread.interrupted() && !stopRequested) 
			{
				if (waitTicks == 0) 
				{
					// Builds a new message only after the last one was acked; otherwise the same
					// bytes are resent.
					if (sendIndex == ackedIndex) 
					{
						firstSend = sentCount;
						sendingMsg.flags = 0;
						sendingMsg.flags2 = (byte) 0xC4;
						NetMessage.Roster group = new NetMessage.Roster();	
						group.header.sessionId = device.sequence;
						group.header.timestamp = device.macAddress;
						group.header.flags = device.kind;		
						group.header.port = device.deviceTypeCode;
						group.stamp = userId;	
						group.major = relayIndex;	
						
						// Once every page is acked the closing message with minor 0 is sent, and
						// its ack ends the screen in recvListener.
						if (sendIndex >= Times)
							sendIndex = -1;
						
						if (sendIndex >= 0) 
						{
							group.minor = 5;
							for (int i = 0; i < 5; i++) 
							{
								// Page p carries entries p*5 to p*5+4, each renumbered to its
								// overall position.
								int index = sendIndex * 5 + i;
								group.slots[i].copyFrom(nodes[index]);
								group.slots[i].index = (byte)index;
							} 
							sendIndex += 1;						
						} else {
							group.minor = 0;
						}						
						sendingMsg.buffer = group.serialize(); 
						sendingMsg.subtype = (byte) 0xE0; //send
					}
					NetClient.getInstance().sendData(sendingMsg.toBytes());
					sentCount++;
					AppLogger.logInfo("ActivityUserOverheaddoor2Schedule2List", "Send Set Schedule : " + sendIndex);
					waitTicks++;
				} else {
					waitTicks++;
					if (waitTicks >= 40) {
						waitTicks = 0;
					}
				}
				if (stopRequested) {
					break;
				}

				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (stopRequested) {
					break;
				}
			} 
		}

	};

	/**
	 * Binds adapter.items to list rows; the activity changes items directly and then calls
	 * notifyDataSetChanged.
	 */
	public class ScheduleAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public ArrayList<GroupEntry> items;

		public ScheduleAdapter(Context context, ArrayList<GroupEntry> types){
			this.inflater = LayoutInflater.from(context);
			this.items = types;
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
			return position;
		}

		@Override
		@SuppressLint({ "InflateParams", "ViewHolder" })
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.item_overheaddoor2_schedule2, null);
			
			TextView txt1 = (TextView)view.findViewById(R.id.txtStartTime_item_overheaddoor2_schedule2);  
			TextView txt2 = (TextView)view.findViewById(R.id.txtEndTime_item_overheaddoor2_schedule2);
			TextView txt3 = (TextView)view.findViewById(R.id.txtIntervalTime_item_overheaddoor2_schedule2);
			TextView txt7 = (TextView)view.findViewById(R.id.txtName_item_overheaddoor2_schedule2);
			TextView txt8 = (TextView)view.findViewById(R.id.txtRelayIndex_item_overheaddoor2_schedule2);
			TextView txt9 = (TextView)view.findViewById(R.id.txtWeekMon_item_overheaddoor2_schedule2);
			TextView txt10 = (TextView)view.findViewById(R.id.txtWeekTus_item_overheaddoor2_schedule2);
			TextView txt11 = (TextView)view.findViewById(R.id.txtWeekWed_item_overheaddoor2_schedule2);
			TextView txt12 = (TextView)view.findViewById(R.id.txtWeekThu_item_overheaddoor2_schedule2);
			TextView txt13 = (TextView)view.findViewById(R.id.txtWeekFri_item_overheaddoor2_schedule2);
			TextView txt14 = (TextView)view.findViewById(R.id.txtWeekSat_item_overheaddoor2_schedule2);
			TextView txt15 = (TextView)view.findViewById(R.id.txtWeekSun_item_overheaddoor2_schedule2);
			
			
			GroupEntry entry = items.get(position);
			
			// Start time as two-digit hour and minute, for example 9 and 10 give 09:10, shown in
			// the interval field while the start and end fields are hidden.
			String strTemp = String.format(Locale.US, "%02d", entry.startHour) 
					+ ":" + String.format(Locale.US, "%02d", entry.startMinute);
			
			txt1.setVisibility(View.INVISIBLE);
			txt3.setText(strTemp);
			
			txt2.setVisibility(View.INVISIBLE);
			txt7.setText(NetworkUtils.bytesToString(entry.nameBytes));  
			
			// The target label depends on device type 316, 314 or a nonzero auxiliaryInfo, and on
			// the relay index.
			if(device.deviceTypeCode == 316){
				if(relayIndex == 0)
					txt8.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_target)+":\u95dc");
				else
					txt8.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_target)+":\u958b");
			
			}
			else if(device.deviceTypeCode == 314 || device.doorInfo.auxiliaryInfo != 0){
				if(relayIndex == 3)
					txt8.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_target)+":"+getString(R.string.notify_system_rollershutter_relay4_nickname2));
				else
					txt8.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_target)+":"+getString(R.string.notify_system_rollershutter_relay5_nickname2));
			}
			else{
				if(relayIndex == 3)
					txt8.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_target)+":"+getString(R.string.notify_system_rollershutter_relay4_nickname));
				else
					txt8.setText(getString(R.string.act_user_overheaddoor2_setting_schedule_target)+":"+getString(R.string.notify_system_rollershutter_relay5_nickname));
			}
				
			// Bit 0 is Sunday through bit 6 Saturday; set days are black and others grey. A
			// weekdays value of 15 marks Sunday to Wednesday.
			if((entry.weekdays & 0x01) > 0){
				//Sun
				txt15.setTextColor(Color.BLACK);
			} else{
				//Sun
				txt15.setTextColor(0xFFD0D0D0);
			}
			if((entry.weekdays & 0x02) > 0){
				//Mon
				txt9.setTextColor(Color.BLACK);
			} else{
				//Mon
				txt9.setTextColor(0xFFD0D0D0);
			}
			if((entry.weekdays & 0x04) > 0){
				//Tues
				txt10.setTextColor(Color.BLACK);
			} else{
				//Tues
				txt10.setTextColor(0xFFD0D0D0);
			}
			if((entry.weekdays & 0x08) > 0){
				//Wed
				txt11.setTextColor(Color.BLACK);
			} else{
				//Wed
				txt11.setTextColor(0xFFD0D0D0);
			}
			if((entry.weekdays & 0x10) > 0){
				//Thur
				txt12.setTextColor(Color.BLACK);
			} else{
				//Thur
				txt12.setTextColor(0xFFD0D0D0);
			}
			if((entry.weekdays & 0x20) > 0){
				//Fri
				txt13.setTextColor(Color.BLACK);
			} else{
				//Fri
				txt13.setTextColor(0xFFD0D0D0);
			}
			if((entry.weekdays & 0x40) > 0){
				//Sat
				txt14.setTextColor(Color.BLACK);
			} else{
				//Sat
				txt14.setTextColor(0xFFD0D0D0);
			}

			return view;
		}
	}
	
	/**
	 * Requests the list for this relay. For deviceTypeCode other than 316, the relay number is sent one
	 * higher than relayIndex; with 316 it is sent as is. Nothing is sent for kind 0, which has no
	 * connection.
	 */
	private void sendRelayState(byte relayIndex) {
		byte relayIndexTemp = relayIndex;
		if (kind == 0) {
			return;
		}
		
		NetMessage sendingMsg = new NetMessage();

		sendingMsg.flags = 0;
		sendingMsg.flags2 = (byte) 0xC2;	

		NetMessage.Item relayState = new NetMessage.Item();
		device.storeStamp(relayState.header);
		relayState.serial = userId;
		
		// Pre-increment: relay 3 is sent as count 4.
		if (device.deviceTypeCode != 316) {
			relayState.count = (byte) ++relayIndexTemp;
		} else {
			relayState.count = (byte) relayIndexTemp;
		}
		
		sendingMsg.buffer = relayState.serialize();	
		sendingMsg.subtype = (byte) 0x1C;
		NetClient.getInstance().sendData(sendingMsg.toBytes());
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// -77 or lower is passed up so every screen in the chain closes.
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();			
		} else {
			// Returning from the setup screen is expected, so the next onResume reconnects without
			// finishing and without requesting the list.
			resumed = false;
			skipConnect = true;
			if (requestCode == 0x2A && resultCode == Activity.RESULT_OK && data != null) {
				GroupEntry rosterTemp = (GroupEntry)data.getExtras().getSerializable("SCHEDULE");
				DeviceRecord deviceTemp = (DeviceRecord)data.getExtras().getSerializable("DEVICE");
				
				if (deviceTemp != null) {
					device = deviceTemp;
				}
				
				if (rosterTemp != null) {
					// A new entry gets the next index, 2 when two entries exist.
					if (editPosition == -1) {
						rosterTemp.index = (byte)adapter.items.size();
						adapter.items.add(rosterTemp);
					} else if (editPosition < adapter.items.size()) {
						GroupEntry scheduleRoster = adapter.items.get(editPosition); 
						scheduleRoster.copyFrom(rosterTemp); 
					}
					adapter.notifyDataSetChanged();
					dirty = true;
				}
			}	
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Only a connected screen with edits asks before leaving; the negative button writes the
		// list and the positive one leaves without saving.
		if(dirty == true && kind != 0 && device != null && adapter != null && adapter.items != null)
		{
			waitDialog.setNegativeListener(confirmListener);
			waitDialog.setPositiveListener(closeListener);
			waitDialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
		
		if(orientation != config.orientation){
			orientation = config.orientation;
			
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int position = menuInfo.position;
		
		if(item.getItemId() == 0){
			if (adapter != null) {
				// Remaining entries are renumbered by position; deleting position 1 of three
				// leaves indexes 0 and 1.
				adapter.items.remove(position);
				
				int index = 0;
				for (GroupEntry scheduleRoster : adapter.items) {
					scheduleRoster.index = (byte)index; 
					index++;
				}
				adapter.notifyDataSetChanged();
				dirty = true;
			}
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_list);
		
		waitDialog = new DialogHelper(this);
		waitDialog.setNegativeListener(cancelListener);
		
		foreground = new Receive_Foreground(this);
		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");		
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		relayIndex = getIntent().getByteExtra("RELAY_INDEX", (byte) 3);
		
		// Kind 0 without a DEVICE extra gets a record of type 302 so later reads of device have an
		// object.
		if (kind == 0 && device == null) {
			device = new DeviceRecord((short) 302);
		}
		
		worker = null;
		stopRequested = false;
		waitTicks = 0;
		sendIndex = 0;
		ackedIndex = 0;
		dirty = false;
		resumed = false;
		ArrayList<GroupEntry> types = new ArrayList<GroupEntry>();
		skipConnect = false;
		
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle_user_common_list);
		ListView listviewMain = (ListView)findViewById(R.id.listviewMain_user_common_list);
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_common_list);
		ImageView imgTool2 = (ImageView)findViewById(R.id.imgTool2_user_common_list);
		ImageView imgTool3 = (ImageView)findViewById(R.id.imgTool3_user_common_list);
		
		txtTitle.setText(getString(R.string.act_user_smartplug_schedulelist_title));		
		imgTool2.setVisibility(View.INVISIBLE);
		imgTool3.setImageResource(R.drawable.img_add);
		
		// With kind 0 no connection is made, so two fixed entries fill the list.
		if(kind == 0){
			GroupEntry rosterGroup1 = new GroupEntry();
			GroupEntry rosterGroup2 = new GroupEntry();
				
			rosterGroup1.index = 0;
			rosterGroup1.action = 0;
			rosterGroup1.startHour = 9;
			rosterGroup1.startMinute = 10;
			rosterGroup1.endHour = 22;
			rosterGroup1.endMinute = 50;
			rosterGroup1.weekdays = 15;
			rosterGroup1.nameBytes = Arrays.copyOf("\u5de5\u4f5c\u4e2d".getBytes(), 32);
				
			rosterGroup2.index = 1;
			rosterGroup2.action = 1;
			rosterGroup2.startHour = 6;
			rosterGroup2.startMinute = 30;
			rosterGroup2.endHour = 11;
			rosterGroup2.endMinute = 20;
			rosterGroup2.weekdays = 19;
			rosterGroup2.nameBytes = Arrays.copyOf("\u5ae9\u903c\u7f8a".getBytes(), 32);
	
			types.add(rosterGroup1);
			types.add(rosterGroup2);
		}
		
		String ip = NetworkUtils.getLocalIpAddress(this);
		if (ip != null) {
			byte[] ipBytes = ip.getBytes();
			userId = 0;
			// Each byte of the IP text is shifted into a long, so only its last eight characters
			// stay in userId.
			for (int i = 0; i < ipBytes.length; i++) {
				userId = userId << 8 | ipBytes[i];
			}
		}
		
		adapter = new ScheduleAdapter(getApplicationContext(), types);
		listviewMain.setAdapter(adapter);
		listviewMain.setOnItemClickListener(itemClickListener);
		listviewMain.setOnCreateContextMenuListener(contextMenuListener);
		
		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);
		imgTool2.setClickable(true);
		imgTool2.setOnClickListener(clickListener);
		imgTool3.setClickable(true);
		imgTool3.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	
		// Stops the worker and closes the connection and retry; onResume connects again
		// afterwards.
		stopRequested = true;
		if (worker != null && worker.isAlive()) {
			worker.interrupt();
		}	
		waitDialog.dismissProgress();
		
		if (kind != 0) {
			NetClient.getInstance().disconnect();
		}
		
		foreground.unregister();
		if (retryTask != null) {
			retryTask.stop();
			retryTask = null;
		}
		waitDialog.dismissAlert();	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Resets the page counters before any new write.
		stopRequested = false;
		waitTicks = 0;
		sendIndex = 0;
		ackedIndex = 0;
		
		if (resumed) {
			setResult(-77);
			finish();
			return;
		}
		resumed = true;
		
		foreground.register();
	
		if (kind != 0) {
			// The result arrives in connectListener, which requests the list unless skipConnect is
			// set.
			NetClient.getInstance().connect(getApplicationContext(), node, kind, new long[] { device.macAddress }, recvListener, connectListener);
		}
	
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
}
