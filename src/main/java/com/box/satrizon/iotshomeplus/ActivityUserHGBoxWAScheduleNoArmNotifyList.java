/*
 * Shows the device's no-arm reminder schedules and writes an edited list back over the shared
 * NetClient connection. onResume connects, onConnectComplete asks for the list, and recvListener
 * merges each 0x3e reply into ScheduleAdapter.items by entry index. Adding, editing and deleting
 * go through the setup screen (request 42) and the context menu, and change only the in-memory
 * list while setting dataChanged. On a confirmed back press, saveListener starts sendTask on a
 * worker thread, which resends each record until a 0x3c acknowledgement arrives; the acknowledged
 * zero-count record finishes the screen with RESULT_OK. The stopped flag plus an interrupt halts
 * the worker from every failure path.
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
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class ActivityUserHGBoxWAScheduleNoArmNotifyList extends Activity {

	/**
	 * Its items list is the only copy of the schedules; the receive callback, the menu handlers
	 * and sendTask all read or change it.
	 */
	private ScheduleAdapter adapter;

	DeviceRecord device;
	GuardedConnection.SessionData node;
	/**
	 * Taken from the "KIND" extra. With 0 no connection is made and no request is sent, and
	 * incoming packets must carry the same kind to be handled.
	 */
	private int kind;
	/**
	 * initialized is set by onActivityResult so that the reconnect after the setup screen skips
	 * the list request and keeps local edits; each connect clears it. resumed finishes the screen
	 * on a second onResume unless onActivityResult cleared it. dataChanged decides whether back
	 * asks to save.
	 */
	private boolean initialized, dataChanged, resumed;
	/**
	 * Written on the UI thread and polled by the send worker, so it is volatile.
	 */
	private volatile boolean stopped;
	/**
	 * editIndex -1 means a new entry. sendIndex is the next page to send and becomes -1 after the
	 * last page; ackIndex takes sendIndex on each acknowledgement; waitCounter counts 25 ms ticks
	 * between resends.
	 */
	private int editIndex, ackIndex, sendIndex, waitCounter, maxItems;

	private DialogHelper dialog;
	private Thread worker;
	private Receive_Foreground receiver;
	private ConnectWaiter connector;

	/**
	 * Only recorded in onConfigurationChanged; nothing else reads it.
	 */
	private int orientation = -1;

	NetClient.RecvListener recvListener = new NetClient.RecvListener() {

		@Override
		public void onRecv(byte[] incomeData, GuardedConnection.SessionData node, int kind, int netId) {
			// Packets from another connection kind are dropped, and kinds 1 and 3 also need a
			// node.
			if(kind!=ActivityUserHGBoxWAScheduleNoArmNotifyList.this.kind)
				return;
			if(kind==1 && node==null)
				return;
			if(kind==3 && node==null)
				return;

			// Byte 1 selects the class: 0 carries status and error packets, 3 carries schedule
			// replies; any other class is ignored.
			switch(incomeData[1]){
				case 0:
					if(incomeData[2]==0x76){
						NetMessage flagMessage = new NetMessage(incomeData);
						NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
						flagBlock.fromBytes(flagMessage.buffer);
					}
					switch(incomeData[2]){
						case 0x1c:
						case 0x42:
							NetMessage statusMessage = new NetMessage(incomeData);
							NetMessage.StatusPacket statusPacket = new NetMessage.StatusPacket();
							statusPacket.fromBytes(statusMessage.buffer);
							// A status packet updates the device only when this screen has a node,
							// the kind is not 0, and the header matches the device's sequence, MAC
							// and kind.
							if(ActivityUserHGBoxWAScheduleNoArmNotifyList.this.node==null || kind==0)
								return;
							if(statusPacket.header.sessionId!=device.sequence || statusPacket.header.timestamp!=device.macAddress ||
									statusPacket.header.flags!=device.kind)
								return;
							device.storeToStatusPacket(statusPacket);
							return;
						// A flag block with flag 0 for this device does not return, so it ends in
						// the failure dialog below.
						case 0x76:
							NetMessage flagMessage = new NetMessage(incomeData);
							NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
							flagBlock.fromBytes(flagMessage.buffer);
							if(flagBlock.flag != 0)
								return;
							if(device.sequence!=flagBlock.header.sessionId || device.macAddress!=flagBlock.header.timestamp)
								return;
							break;
						// Counts only on kind 2 connections, for minor 1 records whose id equals
						// the node timestamp.
						case 0x7e:
							if(ActivityUserHGBoxWAScheduleNoArmNotifyList.this.kind!=2)
								return;
							NetMessage largeMessage = new NetMessage(incomeData);
							NetMessage.LargeRecord irecord = new NetMessage.LargeRecord();
							irecord.fromBytes(largeMessage.buffer);
							if(irecord.minor!=1)
								return;
							if(irecord.id!=ActivityUserHGBoxWAScheduleNoArmNotifyList.this.node.timestamp)
								return;
							break;
						default:
							return;
					}

					// Reached only from the 0x76 and 0x7e cases: the worker is stopped and failure
					// text 4 is shown, and its button closes the screen with -77.
					dialog.dismissProgress();
					stopped = true;
					if(worker!=null && worker.isAlive())
						worker.interrupt();
					//Show Failure Dialog.
					dialog.setNegativeListener(closeListener);
					dialog.setPositiveListener(null);
					dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));

					return;
				case 3:
					break;
				default:
					return;
			}

			switch(incomeData[2]){
				// Acknowledgement of a set record. Copying sendIndex into ackIndex lets the send
				// loop build the next record, and zeroing waitCounter sends it on the next tick
				// instead of after the resend wait.
				case 0x3c:
					ackIndex = sendIndex;
					if(sendIndex >= 0){
						waitCounter = 0;
						return;
					}

					// sendIndex -1 means the closing zero-count record was acknowledged, so the
					// possibly updated device is returned with RESULT_OK.
					if(worker!=null && worker.isAlive()){
						worker.interrupt();
						stopped = true;

						Intent reintent = new Intent();
						reintent.putExtra("DEVICE", device);
						setResult(Activity.RESULT_OK, reintent);
						finish();
					}
					break;
				// List reply; its header must match the device's sequence, MAC and kind.
				case 0x3e:
					NetMessage chainMessage = new NetMessage(incomeData);
					NetMessage.ChainRecord chainRecord = new NetMessage.ChainRecord();
					chainRecord.fromBytes(chainMessage.buffer);
					if(chainRecord.header.sessionId!=device.sequence || chainRecord.header.timestamp!=device.macAddress ||
							chainRecord.header.flags!=device.kind)
						return;
					// An empty reply only dismisses the spinner and leaves the list unchanged.
					if(chainRecord.count==0){
						dialog.dismissProgress();
						return;
					}
					// Reads no more than chainRecord.count entries and never past the entries array.
					for(int i=0, count=0; i<chainRecord.entries.length && count<chainRecord.count; i++){
						count++;
						if((chainRecord.entries[i].node.action & 0xff) == 0xff)
							continue;
						boolean addOK = true;
						// An entry whose index is already listed overwrites that item in place;
						// otherwise a new object is filled by copyFrom and appended. Example:
						// items with indices 0 and 1 plus a reply with indices 1 and 2 update item
						// 1 and append item 2.
						for(int j=0; j<adapter.items.size(); j++){
							NetMessage.NoArmSchedule schedule = adapter.items.get(j);
							if(schedule.node.index != chainRecord.entries[i].node.index)
								continue;
							schedule.copyFrom(chainRecord.entries[i]);
							addOK = false;
							break;
						}
						if(addOK){
							NetMessage.NoArmSchedule scheduleCopy = new NetMessage.NoArmSchedule();
							scheduleCopy.copyFrom(chainRecord.entries[i]);
							adapter.items.add(scheduleCopy);
						}
					}
					adapter.notifyDataSetChanged();
					break;
				default:
					return;
			}

			// Reached after an acknowledgement or a merged list reply.
			dialog.dismissProgress();
		}

		@Override
		public void onLargeDataRecv(String incomeLargeData, int largeDataLength, byte[] largeData) {

		}

	};

	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {

		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			// Callbacks without a node are ignored.
			if(node==null)
				return;

			// Clearing connector marks the connection as good, so a later failure starts a new
			// retry instead of being reported as final.
			connector = null;
			dialog.dismissProgress();
			ActivityUserHGBoxWAScheduleNoArmNotifyList.this.node = node;
			ActivityUserHGBoxWAScheduleNoArmNotifyList.this.kind = kind;

			// Only service states 2 and 3 are accepted; any other state ends in the error-mode
			// dialog.
			int iState = NetClient.getInstance().getServiceState();
			if(iState!=2 && iState!=3){
				stopped = true;
				if(worker!=null && worker.isAlive())
					worker.interrupt();

				//Show Failure Dialog.
				dialog.dismissProgress();
				dialog.setNegativeListener(closeListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));

				return;
			}

			// The first connect asks for the list and shows an 8 s spinner; a connect after
			// returning from the setup screen skips this and keeps the edited list.
			if(!initialized){
				sendListRequest();
				dialog.showSpinnerTimed(8000L);
			}
			initialized = false;
			return;
		}

		@Override
		public void onConnectFail(int iFailureCode, GuardedConnection.SessionData node, int kind) {
			if(node==null)
				return;
			// Failures for another node or kind are ignored.
			if(node.timestamp!=ActivityUserHGBoxWAScheduleNoArmNotifyList.this.node.timestamp || ActivityUserHGBoxWAScheduleNoArmNotifyList.this.kind!=kind)
				return;

			stopped = true;
			if(worker!=null && worker.isAlive())
				worker.interrupt();
			// The list is emptied because a reconnect that completes with initialized false
			// requests it again.
			if(adapter != null){
				adapter.items.clear();
				adapter.notifyDataSetChanged();
			}

			// A failure while a retry exists is final. Example: code 5 with connector null starts
			// a ConnectWaiter; a second failure gives 10005, and the dialog shows the text for 5.
			if(connector != null)
				iFailureCode += 10000;

			if(iFailureCode >= 10000){
				//Show Failure Dialog.
				dialog.dismissProgress();
				dialog.setNegativeListener(closeListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message),
						ConnectFailText.getConnectFailText(getApplicationContext(),
								iFailureCode-10000));

				return;
			}
			if(connector!=null && connector.isRunning())
				return;

			// ConnectWaiter retries with the same node, kind, MAC and listeners, and the spinner
			// stays up while it runs.
			if(!dialog.isProgressShowing())
				dialog.showSpinner();
			connector = new ConnectWaiter(ActivityUserHGBoxWAScheduleNoArmNotifyList.this, iFailureCode,
					ActivityUserHGBoxWAScheduleNoArmNotifyList.this.node, ActivityUserHGBoxWAScheduleNoArmNotifyList.this.kind, new long[]{device.macAddress},
					recvListener, connectListener);
			connector.start();
			return;
		}

		@Override
		public void onLargeDataFail(String incomeLargeData, int code) {

		}

	};

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.imgBack_user_common_list:
					onBackPressed();
					break;
				// Leaves without saving; -77 also makes any screen that handles this result in
				// onActivityResult close.
				case R.id.imgTool2_user_common_list: //Back Without Saving.
					setResult(-77);
					finish();
					break;
				case R.id.imgTool3_user_common_list: //New.
					// Example: device type 319 gives maxItems 1, so a second add only shows the
					// limit toast.
					if(adapter.items.size() >= maxItems){
						Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_commonSetupLimit), Toast.LENGTH_SHORT).show();
						break;
					}
					// -1 tells onActivityResult to append the returned schedule rather than
					// overwrite one.
					editIndex = -1;
					Intent intentScheduleExpand = new Intent(ActivityUserHGBoxWAScheduleNoArmNotifyList.this, ActivityUserHGBoxWAScheduleNoArmNotifySetup.class);
					intentScheduleExpand.putExtra("NODE", node);
					intentScheduleExpand.putExtra("KIND", kind);
					intentScheduleExpand.putExtra("DEVICE", device);
					intentScheduleExpand.putExtra("OBJ_NOARMSCH", (Serializable)null);
					startActivityForResult(intentScheduleExpand, 42);
					break;
			}
		}

	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped schedule goes to the setup screen, and a returned result is copied back
			// into it at editIndex.
			NetMessage.NoArmSchedule schedule = adapter.items.get(position);
			editIndex = position;
			Intent intentScheduleExpand = new Intent(ActivityUserHGBoxWAScheduleNoArmNotifyList.this, ActivityUserHGBoxWAScheduleNoArmNotifySetup.class);
			intentScheduleExpand.putExtra("NODE", node);
			intentScheduleExpand.putExtra("KIND", kind);
			intentScheduleExpand.putExtra("DEVICE", device);
			intentScheduleExpand.putExtra("OBJ_NOARMSCH", schedule);
			startActivityForResult(intentScheduleExpand, 42);
		}

	};

	View.OnCreateContextMenuListener contextMenuListener =new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
			// The only item has id 0, which onContextItemSelected treats as delete.
			menu.add(0, 0, 0, getString(R.string.dialog_title_delete));
		}

	};

	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// -77 closes this screen and lets the parent close in turn.
			setResult(-77);
			finish();
		}

	};

	DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			// Renumbers entries from 0 before sending; sendTask puts index+1 on the wire.
			for(int i=0; i<adapter.items.size(); i++)
				adapter.items.get(i).node.index = (byte)i;

			// Waits until any earlier worker has ended so that two senders never run at once.
			if(worker!=null && worker.isAlive()){
				worker.interrupt();
				stopped = true;
				while(worker.isAlive());
			}
			worker = null;
			stopped = false;
			sendIndex = 0;
			ackIndex = 0;

			worker = new Thread(sendTask);
			worker.start();

			dialog.setTimeoutListener(timeoutListener);
			// The 17 s timer covers the whole send, acknowledgements included; timeoutListener
			// fires if it is not done.
			dialog.showMessageTimed("", 17000L);
		}

	};

	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Discards the edits and leaves with RESULT_CANCELED.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

	};

	DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {

		@Override
		public void onTimeout() {
			// Stops the worker before showing the timeout dialog, whose only button closes with
			// -77.
			stopped = true;
			if(worker!=null && worker.isAlive())
				worker.interrupt();

			//Show Failure Dialog.
			dialog.dismissProgress();
			dialog.setNegativeListener(closeListener);
			dialog.setNeutralListener(null);
			dialog.setPositiveListener(null);
			dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}

	};

	Runnable sendTask = new Runnable() {

		// Each set record carries five entries.
		int slotCount = 5;

		@Override
		public void run() {
			NetMessage msg = new NetMessage();
			int size = adapter.items.size();
			// Only the first five items are sent, whatever the list holds.
			size = size >= slotCount ? slotCount : size;
			NetMessage.NoArmSchedule[] list = new NetMessage.NoArmSchedule[slotCount];
			for(int i=0; i<slotCount; i++){
				list[i] = new NetMessage.NoArmSchedule();
				if(i < size) {
					NetMessage.NoArmSchedule scheduleModel = adapter.items.get(i);
					list[i].copyFrom(scheduleModel);
				} else { //Empty
					// Unused slots are padded so five entries always go out. Action 0xff marks an
					// entry as empty, the same mark the list reply uses for slots to skip.
					list[i].node.index = (byte)(i + 1);
					list[i].node.action = (byte)0xff;
				}
			}
			sendIndex = 0;
			ackIndex = 0;
			waitCounter = 0;
			// Pages are rounded up: 5 slots give 5/5 = 1 page.
			int totalPage = slotCount/5;
			if(slotCount % 5 != 0)
				totalPage++;

			while(!Thread.interrupted() && !stopped){
				if(waitCounter == 0){
					// A new record is built only after the previous one was acknowledged;
					// otherwise msg still holds the last record and the send below repeats it.
					if(sendIndex==ackIndex){
						msg.flags = 3;
						msg.flags2 = 0x3b;
						NetMessage.ChainRecord record = new NetMessage.ChainRecord();
						record.header.sessionId = device.sequence;
						record.header.timestamp = device.macAddress;
						record.header.flags = device.kind;
						record.header.port = device.deviceTypeCode;
						// Trace: page 0 is sent and sendIndex becomes 1; its ack sets ackIndex to
						// 1; the next pass finds 1 >= totalPage, sets -1 and sends a zero-count
						// record, whose ack finishes the screen.
						if(sendIndex >= totalPage)
							sendIndex = -1;
						if(sendIndex >= 0){
							record.count = 5;
							for(int slot=0; slot<5; slot++) {
								int index = sendIndex * 5 + slot;
								record.entries[slot].copyFrom(list[index]);
								// Wire indices start at 1, so local entry 0 goes out as 1.
								record.entries[slot].node.index = (byte)(index+1);
							}
							sendIndex++;
						} else {
							record.count = 0;
						}
						msg.buffer = record.toBytes();
						msg.subtype = -21;
					}
					NetClient.getInstance().sendData(msg.toBytes());
					AppLogger.logInfo("ActivityUserHGBoxWAScheduleNoArmNotifyList", "Send Set Schedule : " + sendIndex);
					waitCounter++;
				} else {
					// 40 ticks of 25 ms give about one second before an unacknowledged record is
					// resent.
					waitCounter++;
					if(waitCounter >= 40)
						waitCounter = 0;
				}

				// An interrupt during sleep clears the thread's interrupt flag, so these stopped
				// checks are what end the loop promptly.
				if(stopped)
					break;
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(stopped)
					break;
			}
			return;
		}

	};

	/**
	 * Asks the device for its schedule list; the reply comes back to recvListener as 0x3e. Kind 0
	 * sends nothing.
	 */
	private void sendListRequest(){
		if(kind == 0)
			return;
		NetMessage msg = new NetMessage();
		msg.flags = 3;
		msg.flags2 = 0x3d;
		NetMessage.NoArmNoticeListRequest header = new NetMessage.NoArmNoticeListRequest();
		device.storeStamp(header.header);
		msg.buffer = header.toBytes();
		msg.subtype = 19;
		NetClient.getInstance().sendData(msg.toBytes());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of -77 or lower are passed up unchanged so the whole chain of screens closes.
		if(resultCode<=-77) {
			setResult(resultCode);
			finish();
			return;
		}
		// Clearing resumed keeps the following onResume from finishing the screen, and setting
		// initialized makes the reconnect skip the list request.
		resumed = false;
		initialized = true;
		if(requestCode==42){
			if(resultCode==Activity.RESULT_OK && data!=null){
				// Results without a schedule or without its node change nothing; a returned device
				// still replaces the current one.
				NetMessage.NoArmSchedule objSchedule = (NetMessage.NoArmSchedule)data.getExtras().getSerializable("OBJ_NOARMSCH");
				if(objSchedule == null)
					return;
				NetMessage.GroupEntry scheduleModel = objSchedule.node;
				DeviceRecord returnedDevice = (DeviceRecord)data.getExtras().getSerializable("DEVICE");
				if(returnedDevice != null)
					device = returnedDevice;
				if(scheduleModel==null)
					return;
				if(editIndex == -1){
					// A new entry takes the next index: with 2 items it gets 2.
					scheduleModel.index = (byte)adapter.items.size();
					adapter.items.add(objSchedule);
				} else if(editIndex < adapter.items.size()) {
					adapter.items.get(editIndex).copyFrom(objSchedule);
				}

				adapter.notifyDataSetChanged();
				dataChanged = true;
				return;
			}
			return;
		}
	}

	@Override
	public void onBackPressed() {
		// The save prompt appears only for changed data on a connected kind. Its negative button
		// saves through saveListener and its positive button discards through cancelListener.
		if(dataChanged && kind!=0){
			if(device != null && adapter != null && adapter.items != null){
				dialog.setNegativeListener(saveListener);
				dialog.setPositiveListener(cancelListener);
				dialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
			} else {
				super.onBackPressed();
			}
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(orientation!=newConfig.orientation)
			orientation = newConfig.orientation;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int selectIndex = info.position;
		switch(item.getItemId()){
			case 0: //Delete
				if(adapter != null){
					// Removes the pressed row and renumbers the rest from 0: deleting position 1
					// of 0,1,2 leaves indices 0,1.
					adapter.items.remove(selectIndex);
					int nextIndex = 0;
					Iterator<NetMessage.NoArmSchedule> iterator = adapter.items.iterator();
					while(iterator.hasNext()){
						iterator.next().node.index = (byte)nextIndex;
						nextIndex += 1;
					}
					adapter.notifyDataSetChanged();
					dataChanged = true;
				}
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_list);
		dialog = new DialogHelper(this);
		dialog.setNegativeListener(closeListener);
		receiver = new Receive_Foreground(this);

		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		// With kind 0 and no device extra, a default DeviceRecord with type code 310 is used.
		if(kind==0 && device==null){
			device = new DeviceRecord((short)310);
		}

		worker = null;
		stopped = false;
		waitCounter = 0;
		sendIndex = 0;
		ackIndex = 0;
		dataChanged = false;
		resumed = false;

		TextView txtMainTitle = (TextView)findViewById(R.id.txtTitle_user_common_list);
		ListView scheduleListView = (ListView)findViewById(R.id.listviewMain_user_common_list);
		ImageView back = (ImageView)findViewById(R.id.imgBack_user_common_list);
		ImageView tool2 = (ImageView)findViewById(R.id.imgTool2_user_common_list);
		ImageView tool3 = (ImageView)findViewById(R.id.imgTool3_user_common_list);
		txtMainTitle.setText(getString(R.string.act_user_smartplug_schedulelist_title));
		tool2.setVisibility(View.INVISIBLE);
		tool3.setImageResource(R.drawable.img_add); //Add.

		ArrayList<NetMessage.NoArmSchedule> scheduleData = new ArrayList<NetMessage.NoArmSchedule>();
		initialized = false;
		// Type codes 319 and 336 allow a single schedule; every other type allows five, matching
		// sendTask's five slots.
		switch (device.deviceTypeCode) {
			case 319:
			case 336:
				maxItems = 1;
				break;
			default:
				maxItems = 5;
		}

		adapter = new ScheduleAdapter(getApplicationContext(), scheduleData);
		scheduleListView.setAdapter(adapter);
		scheduleListView.setOnItemClickListener(itemClickListener);
		scheduleListView.setOnCreateContextMenuListener(contextMenuListener);

		back.setClickable(true);
		back.setOnClickListener(clickListener);
		tool2.setClickable(true);
		tool2.setOnClickListener(clickListener);
		tool3.setClickable(true);
		tool3.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause stops the worker, drops the connection when kind is not 0 and stops any
		// retry; onResume connects again.
		stopped = true;
		if(worker!=null && worker.isAlive())
			worker.interrupt();

		dialog.dismissProgress();
		if(kind != 0)
			NetClient.getInstance().disconnect();

		receiver.unregister();

		if(connector!=null){
			connector.stop();
			connector = null;
		}

		dialog.dismissAlert();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Send counters restart for each visit. A second onResume that onActivityResult did not
		// prepare finishes the screen with -77.
		stopped = false;
		waitCounter = 0;
		sendIndex = 0;
		ackIndex = 0;
		if(resumed){
			setResult(-77);
			finish();
			return;
		}
		resumed = true;

		receiver.register();
		if(kind != 0)
			NetClient.getInstance().connect(getApplicationContext(), node, kind, new long[]{device.macAddress}, recvListener, connectListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public class ScheduleAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		public ArrayList<NetMessage.NoArmSchedule> items;

		public ScheduleAdapter(Context context, ArrayList<NetMessage.NoArmSchedule> items) {
			super();
			inflater = LayoutInflater.from(context);
			this.items = items;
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

		@SuppressLint({ "InflateParams", "ViewHolder" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is never reused.
			convertView = inflater.inflate(R.layout.item_overheaddoor2_schedule2, null);
			TextView txtStartTime = (TextView)convertView.findViewById(R.id.txtStartTime_item_overheaddoor2_schedule2);
			TextView txtEndTime = (TextView)convertView.findViewById(R.id.txtEndTime_item_overheaddoor2_schedule2);
			TextView txtName = (TextView)convertView.findViewById(R.id.txtName_item_overheaddoor2_schedule2);
			TextView txtRelayIndex = (TextView)convertView.findViewById(R.id.txtRelayIndex_item_overheaddoor2_schedule2);
			TextView txtWeekMon = (TextView)convertView.findViewById(R.id.txtWeekMon_item_overheaddoor2_schedule2);
			TextView txtWeekTus = (TextView)convertView.findViewById(R.id.txtWeekTus_item_overheaddoor2_schedule2);
			TextView txtWeekWed = (TextView)convertView.findViewById(R.id.txtWeekWed_item_overheaddoor2_schedule2);
			TextView txtWeekThu = (TextView)convertView.findViewById(R.id.txtWeekThu_item_overheaddoor2_schedule2);
			TextView txtWeekFri = (TextView)convertView.findViewById(R.id.txtWeekFri_item_overheaddoor2_schedule2);
			TextView txtWeekSat = (TextView)convertView.findViewById(R.id.txtWeekSat_item_overheaddoor2_schedule2);
			TextView txtWeekSun = (TextView)convertView.findViewById(R.id.txtWeekSun_item_overheaddoor2_schedule2);

			NetMessage.NoArmSchedule item = items.get(position);
			if(item==null)
				return convertView;

			NetMessage.GroupEntry listItem = item.node;
			// Times are zero-padded with Locale.US: hour 7 and minute 5 show as "07:05".
			String startTime = String.format(Locale.US, "%02d", listItem.startHour) + ":" + String.format(Locale.US, "%02d", listItem.startMinute);
			String endTime = String.format(Locale.US, "%02d", listItem.endHour) + ":" + String.format(Locale.US, "%02d", listItem.endMinute);
			txtStartTime.setText(startTime);
			txtEndTime.setText(endTime);
			txtName.setText(NetworkUtils.bytesToString(listItem.nameBytes));
			// Every row shows the same fixed label text.
			txtRelayIndex.setText("長時間未佈防提醒");

			// weekdays bit 0 is Sunday up to bit 6 for Saturday; set days are black, the rest
			// light grey. Example: 0x41 highlights Sunday and Saturday.
			if((listItem.weekdays & 1) > 0)
				txtWeekSun.setTextColor(Color.BLACK);
			else
				txtWeekSun.setTextColor(0xFFD0D0D0);
			if((listItem.weekdays & 2) > 0)
				txtWeekMon.setTextColor(Color.BLACK);
			else
				txtWeekMon.setTextColor(0xFFD0D0D0);
			if((listItem.weekdays & 4) > 0)
				txtWeekTus.setTextColor(Color.BLACK);
			else
				txtWeekTus.setTextColor(0xFFD0D0D0);
			if((listItem.weekdays & 8) > 0)
				txtWeekWed.setTextColor(Color.BLACK);
			else
				txtWeekWed.setTextColor(0xFFD0D0D0);
			if((listItem.weekdays & 16) > 0)
				txtWeekThu.setTextColor(Color.BLACK);
			else
				txtWeekThu.setTextColor(0xFFD0D0D0);
			if((listItem.weekdays & 32) > 0)
				txtWeekFri.setTextColor(Color.BLACK);
			else
				txtWeekFri.setTextColor(0xFFD0D0D0);
			if((listItem.weekdays & 64) > 0)
				txtWeekSat.setTextColor(Color.BLACK);
			else
				txtWeekSat.setTextColor(0xFFD0D0D0);
			return convertView;
		}

	}

}
