/*
 * Shows and edits the list of up to ten timed schedule entries for one relay of a remote device,
 * then writes the list back to the device. onResume connects through NetClient. onConnectComplete
 * asks for the relay's entries, and recvListener merges each reply page into the adapter's list.
 * Adding or editing an entry opens ActivityUserLCBoxSchedule2Setup with request code 42, and
 * deleting or toggling an entry edits the list in place. On back with changes, saveListener starts
 * sendLoop on a worker thread, which sends pages of five entries; the receive callback
 * acknowledges each page by updating pageIndex, ackedPage and retryTicks, which both threads
 * share. A kind of 0 runs offline with two sample entries and no network traffic.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ActivityUserLCBoxSchedule2List extends Activity {
	private int orientation = -1;

	/**
	 * Session from the "NODE" extra, replaced on each successful connect; its timestamp identifies
	 * this session in onConnectFail and in 0x7E messages.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Connection kind from the "KIND" extra; 0 means offline, and incoming messages whose kind
	 * differs from this value are dropped.
	 */
	private int kind;
	DeviceRecord device;
	/**
	 * Relay whose schedules are shown; replies must carry it in roster.major, while the load
	 * request sends it plus one.
	 */
	private int relayIndex = 0;

    private ScheduleAdapter scheduleAdapter;
	/**
	 * List position being edited in the setup screen, or -1 when a new entry is being added; read
	 * back in onActivityResult.
	 */
	private int selectedIndex;
	/**
	 * Identifier built from the local IP string in onCreate; sent with every request and required
	 * to match in 0xC3 replies, so replies meant for other clients are ignored.
	 */
	private long localId;

	/**
	 * Counts 25 ms ticks in sendLoop since the last send; 0 means send now, and an accepted ack
	 * resets it to 0 to send the next page at once.
	 */
	private int retryTicks = 0;
	/**
	 * Page that sendLoop will build next: 0, then 1, then -1 for the closing empty page; the ack
	 * handler reads it to tell which page was acknowledged.
	 */
	private int pageIndex = 0;
	/**
	 * Last page number acknowledged; sendLoop builds a new page only when this equals pageIndex,
	 * otherwise it resends the previous bytes.
	 */
	private int ackedPage = 0;
	/**
	 * Set by any delete, toggle, add or edit; only then does back offer to save.
	 */
	private boolean dataChanged = false;
	private Thread workerThread;
	/**
	 * Volatile because the worker thread polls it while the UI thread and network callbacks set
	 * it.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * True after the first onResume; a later onResume that was not preceded by onActivityResult
	 * finishes the activity with -77.
	 */
	private boolean resumedOnce = false;
	/**
	 * Set when returning from the setup screen so that the reconnect keeps the edited list instead
	 * of requesting it again.
	 */
	private boolean justReturned = false;
	private DialogManager dialog;
	private Receive_Foreground foregroundReceiver;
	/**
	 * Reconnect helper started after a first connection failure; while it is set, a further
	 * failure is treated as final.
	 */
	private ConnectWaiter pendingConnect;

	NetClient.RecvListener recvListener = new NetClient.RecvListener(){
		@Override
		public void onLargeDataRecv(String dataName, int recvStatus, byte[] recvData) {
		}

		@Override
		public void onRecv(byte[] recvData, GuardedConnection.SessionData node, int kind, int recvId) {
			// Drops traffic for other kinds, and for kinds 1 and 3 traffic that comes without a
			// session.
			if(kind != ActivityUserLCBoxSchedule2List.this.kind)
				return;
			if(kind == 1 && node == null)
				return;
			if(kind == 3 && node == null)
				return;
			// Byte 1 must be zero; byte 2 selects which message type is handled below.
			if(recvData[1] != (byte)0)
				return;

			if(recvData[2] == (byte)0xC3) {
				NetMessage recvMessage = new NetMessage(recvData);
				NetMessage.Roster roster = new NetMessage.Roster();
				roster.parse(recvMessage.buffer);
				// A page is accepted only if its header matches this device's sequence, MAC
				// address and kind, its stamp equals localId and its major byte equals relayIndex.
				if(roster.header.sessionId != device.sequence || roster.header.timestamp != device.macAddress || roster.header.flags != device.kind)
					return;
				if(roster.stamp != localId)
					return;
				if(roster.major != relayIndex)
					return;

				// A page with no entries only clears the waiting dialog.
				if(roster.minor == 0) {
					ActivityUserLCBoxSchedule2List.this.dialog.hideProgress();
					return;
				}

				// Reads min(5, minor) slots; loops grows for skipped slots too, so minor = 3 reads
				// slots 0 to 2 even if slot 1 is rejected.
				for (int i = 0, loops=0; (i < 5) && (loops < roster.minor); i++) {
					loops++;
					// Only indices 0 to 9 and actions 0 or 1 are taken, so placeholder slots with
					// action 0xFF, like those sendLoop writes, are skipped.
					if(roster.slots[i].index < 0 || roster.slots[i].index >= 10)
						continue;
					if(roster.slots[i].action!=0 && roster.slots[i].action!=1)
						continue;

					// Merges by entry index: an entry with the same index is overwritten in place,
					// and otherwise a copy is appended, so list order follows arrival order.
					boolean isInsert = true;
					for(int j=0; j<ActivityUserLCBoxSchedule2List.this.scheduleAdapter.schedules.size(); j++) {
						NetMessage.GroupEntry currentSchedule = scheduleAdapter.schedules.get(j);
						if(currentSchedule.index == roster.slots[i].index) {
							currentSchedule.copyFrom(roster.slots[i]);
							isInsert = false;
							break;
						}
					}
					if(isInsert == true) {
						NetMessage.GroupEntry newSchedule = new NetMessage.GroupEntry();
						newSchedule.copyFrom(roster.slots[i]);
						ActivityUserLCBoxSchedule2List.this.scheduleAdapter.schedules.add(newSchedule);
					}
				}
				ActivityUserLCBoxSchedule2List.this.scheduleAdapter.notifyDataSetChanged();
				dialog.hideProgress();
			}
			else if(recvData[2] == (byte)0xC5) {
				NetMessage recvMessage = new NetMessage(recvData);
				NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
				largeRecord.fromBytes(recvMessage.buffer);
				AppLogger.logInfo("ActivityUserLCBoxSchedule2List", "Recv Set Schedule Ack:" + pageIndex + " res:" + (int) largeRecord.minor);

				// A result of zero or less is not treated as an ack, so sendLoop keeps resending
				// the same page on its retry timer.
				if(largeRecord.minor <= 0)
					return;

				// sendLoop has already advanced pageIndex after building a page, so after page 0
				// is sent pageIndex is 1; this ack sets ackedPage to 1, and the next page is
				// built.
				ackedPage = pageIndex;
				// For pages 0 and 1, clearing retryTicks makes the worker send the next page on
				// its next tick.
				if(pageIndex >= 0) {
					retryTicks = 0;
					return;
				}

				// pageIndex -1 means the closing empty page was acknowledged; the worker is
				// stopped and the updated device and relay index are returned with RESULT_OK.
				if (workerThread != null && workerThread.isAlive()) {
					workerThread.interrupt();
					stopRequested = true;
					Intent returnIntent = new Intent();
					returnIntent.putExtra("DEVICE", device);
					returnIntent.putExtra("RELAY_INDEX", relayIndex);
					setResult(RESULT_OK, returnIntent);
					finish();
				}
				dialog.hideProgress();
			}
			else if (recvData[2] == (byte) 0x7E) {
				// Handled only for kind 2, and only when the record's minor byte is 1 and its id
				// matches this session's timestamp; it stops the worker and shows connect-fail
				// text 4, which finishes on confirm.
				if(ActivityUserLCBoxSchedule2List.this.kind != 2)
					return;
				NetMessage recvMessage = new NetMessage(recvData);
				NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
				largeRecord.fromBytes(recvMessage.buffer);
				if(largeRecord.minor != 1)
					return;
				if(largeRecord.id != ActivityUserLCBoxSchedule2List.this.node.timestamp)
					return;

				dialog.hideProgress();
				stopRequested = true;
				if (workerThread != null && workerThread.isAlive())	{
					workerThread.interrupt();
				}

				dialog.setPositiveListener(finishListener);
				dialog.setNegativeListener(null);
				dialog.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
			}
			else if (recvData[2] == (byte) 0x76) {
				NetMessage recvMessage = new NetMessage(recvData);
				NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
				flagBlock.fromBytes(recvMessage.buffer);
				// Only flag 0 with a header matching this device's sequence and MAC address leads
				// to the same stop and fail dialog as above.
				if(flagBlock.flag != 0)
					return;
				if(device.sequence != flagBlock.header.sessionId || device.macAddress != flagBlock.header.timestamp)
					return;

				dialog.hideProgress();
				stopRequested = true;
				if (workerThread != null && workerThread.isAlive())	{
					workerThread.interrupt();
				}

				dialog.setPositiveListener(finishListener);
				dialog.setNegativeListener(null);
				dialog.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
			}
			else if (recvData[2] == (byte) 0xB5 || recvData[2] == (byte) 0xBA) {
				NetMessage recvMessage = new NetMessage(recvData);
				NetMessage.ExtendedRecord5 recvContent = new NetMessage.ExtendedRecord5();
				recvContent.fromBytes(recvMessage.buffer);

				// Status records update the held device only when sequence, MAC address and kind
				// all match.
				if(recvContent.preamble.sessionId != device.sequence || recvContent.preamble.timestamp != device.macAddress || recvContent.preamble.flags != device.kind)
					return;
				device.loadFromExtendedRecord(recvContent);
			}
			else if (recvData[2] == (byte) 0x1C || recvData[2] == (byte) 0x42) {
				NetMessage recvMessage = new NetMessage(recvData);
				NetMessage.FullStatus recvContent = new NetMessage.FullStatus();
				recvContent.fromBytes(recvMessage.buffer);

				// Full status is ignored in offline mode or before a session exists.
				if(ActivityUserLCBoxSchedule2List.this.node == null || ActivityUserLCBoxSchedule2List.this.kind == 0)
					return;
				if(recvContent.preamble.sessionId != device.sequence || recvContent.preamble.timestamp != device.macAddress || recvContent.preamble.flags != device.kind)
					return;
				device.readFrom(recvContent);
			}
		}
	};
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener(){
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			// Callbacks without a session are ignored and leave any reconnect helper in place.
			if(node == null)
				return;

			// Clearing the helper means a later failure starts a new retry instead of being final.
			pendingConnect = null;
			dialog.hideProgress();
			ActivityUserLCBoxSchedule2List.this.node = node;
			ActivityUserLCBoxSchedule2List.this.kind = kind;

			int serviceMode = NetClient.getInstance().getServiceMode();
			// Only service modes 2 and 3 are supported; any other mode stops the worker and shows
			// an error whose confirm finishes with -77.
			if(!(serviceMode == 2 || serviceMode == 3)) {
				stopRequested = true;
				if (workerThread != null && workerThread.isAlive())	{
					workerThread.interrupt();
				}
				dialog.hideProgress();
				dialog.setPositiveListener(finishListener);
				dialog.setNegativeListener(null);
				dialog.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
				return;
			}

			// A fresh connect requests the list, passing relayIndex + 1, and waits up to 8000 ms;
			// a reconnect after the setup screen keeps the edited list.
			if(justReturned == false) {
				sendRelayRequest(relayIndex + 1);
				dialog.showWaiting(8000);
			}
			justReturned = false;
		}

		@Override
		public void onConnectFail(int ErrNo, GuardedConnection.SessionData node, int kind) {
			if(node == null)
				return;

			// Failures for a different session timestamp or kind are ignored.
			if(node.timestamp != ActivityUserLCBoxSchedule2List.this.node.timestamp || ActivityUserLCBoxSchedule2List.this.kind != kind)
				return;

			// Any accepted failure stops a save in progress and empties the list, so stale entries
			// are not shown or saved.
			stopRequested = true;
			if (workerThread != null && workerThread.isAlive())	{
				workerThread.interrupt();
			}

			if(scheduleAdapter != null)
			{
				scheduleAdapter.schedules.clear();
				scheduleAdapter.notifyDataSetChanged();
			}

			// A failure while a reconnect helper exists is marked final by adding 10000; e.g.
			// ErrNo 3 becomes 10003, and the dialog shows the text for 3.
			if(pendingConnect != null)
				ErrNo += 10000;

			if(ErrNo >= 10000) {
				dialog.hideProgress();
				dialog.setPositiveListener(finishListener);
				dialog.setNegativeListener(null);
				dialog.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), ErrNo-10000));
			}
			else {
				if(pendingConnect!=null && pendingConnect.isRunning())
					return;
				// A first failure shows loading and hands the retry to a ConnectWaiter using the
				// same listeners.
				if(!dialog.isLoadingShown())
					dialog.showLoading();
				long[] from = new long[1]; from[0] = device.macAddress;
				pendingConnect = new ConnectWaiter(ActivityUserLCBoxSchedule2List.this, ErrNo, ActivityUserLCBoxSchedule2List.this.node, ActivityUserLCBoxSchedule2List.this.kind, from, recvListener, connectListener);
				pendingConnect.start();
			}
		}

		@Override
		public void onLargeDataFail(String dataName, int status) {
		}
	};
	View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
	        int id = v.getId();
	        
	        switch (id) {
			// Back goes through onBackPressed so that unsaved changes still prompt.
			case R.id.imgBack_user_common_list:
				onBackPressed();
				break;
			case R.id.imgTool2_user_common_list:
				// Result -77 closes this screen and, through onActivityResult, the screens that
				// opened it; this button is made invisible in onCreate.
				setResult(-77);
				finish();
				break;
			case R.id.imgTool3_user_common_list:
				// At most ten entries fit in the two pages that sendLoop sends.
				if(scheduleAdapter.schedules.size()>=10)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_commonSetupLimit), Toast.LENGTH_SHORT).show();
				}
				else {
					// -1 marks an add, and a null SCHEDULE extra gives the setup screen no entry
					// to edit.
					selectedIndex = -1;
					Intent scheduleSetupActivity = new Intent(ActivityUserLCBoxSchedule2List.this, ActivityUserLCBoxSchedule2Setup.class);
					scheduleSetupActivity.putExtra("NODE", node);
					scheduleSetupActivity.putExtra("KIND", kind);
					scheduleSetupActivity.putExtra("DEVICE", device);
					scheduleSetupActivity.putExtra("SCHEDULE", (Serializable)null);
					startActivityForResult(scheduleSetupActivity, 42);
				}
			default:
				break;
			}
        }
	};
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Opens the setup screen on the tapped entry; the result is copied back into the same
			// position.
			NetMessage.GroupEntry targetSchedule = scheduleAdapter.schedules.get(position);
			selectedIndex = position;

			Intent scheduleSetupActivity = new Intent(ActivityUserLCBoxSchedule2List.this, ActivityUserLCBoxSchedule2Setup.class);
			scheduleSetupActivity.putExtra("NODE", node);
			scheduleSetupActivity.putExtra("KIND", kind);
			scheduleSetupActivity.putExtra("DEVICE", device);
			scheduleSetupActivity.putExtra("SCHEDULE", targetSchedule);
			startActivityForResult(scheduleSetupActivity, 42);
		}
	};
	
	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle( getString(R.string.act_user_boxlist_menu_title) );
			// The only menu item has id 0, which onContextItemSelected treats as delete.
			menu.add(0, 0, 0, getString(R.string.dialog_title_delete) );
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int selectedPosition = info.position;
		
		switch (item.getItemId() ) {
		case 0:
			if(scheduleAdapter != null){
				// After removal the entries are renumbered 0 to n-1 so indices stay contiguous;
				// deleting position 1 of indices 0, 1, 2 leaves 0, 1.
				scheduleAdapter.schedules.remove(selectedPosition);
				int index = 0;
				for(NetMessage.GroupEntry entry : scheduleAdapter.schedules) {
					entry.index = (byte)index++;
				}
				scheduleAdapter.notifyDataSetChanged();
		        dataChanged = true;
			}
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	public class ScheduleAdapter extends BaseAdapter {
		/**
		 * Shared list that the receive callback, the edit handlers and sendLoop all read or
		 * change.
		 */
		public ArrayList<NetMessage.GroupEntry> schedules;
        private LayoutInflater inflater;

        public ScheduleAdapter(Context context, ArrayList<NetMessage.GroupEntry> scheduleList) {
            this.inflater = LayoutInflater.from(context);
            this.schedules = scheduleList;
        }

        public int getCount() {
            return schedules.size();
        }
        
        public Object getItem(int position) {
            return schedules.get( position );
        }
        
        public long getItemId(int position) {
        	return position;
        }

        @SuppressLint({ "InflateParams", "ViewHolder" })
		public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and fills every field from the entry at this
            // position.
            View view = inflater.inflate(R.layout.item_lcbox_schedule2, null);
    		TextView txtStartTime = (TextView)view.findViewById(R.id.txtStartTime_item_lcbox_schedule2);
    		TextView txtEndTime = (TextView)view.findViewById(R.id.txtEndTime_item_lcbox_schedule2);
    		TextView txtScheduleName = (TextView)view.findViewById(R.id.txtName_item_lcbox_schedule2);
    		TextView txtWeekMon = (TextView)view.findViewById(R.id.txtWeekMon_item_lcbox_schedule2);
    		TextView txtWeekTue = (TextView)view.findViewById(R.id.txtWeekTus_item_lcbox_schedule2);
    		TextView txtWeekWed = (TextView)view.findViewById(R.id.txtWeekWed_item_lcbox_schedule2);
    		TextView txtWeekThu = (TextView)view.findViewById(R.id.txtWeekThu_item_lcbox_schedule2);
    		TextView txtWeekFri = (TextView)view.findViewById(R.id.txtWeekFri_item_lcbox_schedule2);
    		TextView txtWeekSat = (TextView)view.findViewById(R.id.txtWeekSat_item_lcbox_schedule2);
    		TextView txtWeekSun = (TextView)view.findViewById(R.id.txtWeekSun_item_lcbox_schedule2);
    		ToggleButton togglebtnEnable = (ToggleButton)view.findViewById(R.id.togglebtnEnable_item_lcbox_schedule2);

    		NetMessage.GroupEntry schedule = schedules.get(position);
    		// Hours and minutes are zero-padded under Locale.US, e.g. 9 and 5 give "09:05".
    		String scheduleStartTime = String.format(Locale.US, "%02d", schedule.startHour) + ":"
    								 + String.format(Locale.US, "%02d", schedule.startMinute);
    		String scheduleEndTime = String.format(Locale.US, "%02d", schedule.endHour) + ":"
					 			   + String.format(Locale.US, "%02d", schedule.endMinute);
    		
    		txtStartTime.setText(scheduleStartTime);
    		txtEndTime.setText(scheduleEndTime);
    		txtScheduleName.setText(NetworkUtils.bytesToString(schedule.nameBytes));
    		
    		// The weekday bitmask uses bit 0 for Sunday through bit 6 for Saturday; set days are
    		// shown black and the rest grey, so 0x13 lights Sunday, Monday and Thursday.
    		if((schedule.weekdays & 0x01)>0)
    			txtWeekSun.setTextColor(0xFF000000);
    		else
    			txtWeekSun.setTextColor(0xFFd0d0d0);

    		if((schedule.weekdays & 0x02)>0)
    			txtWeekMon.setTextColor(0xFF000000);
    		else
    			txtWeekMon.setTextColor(0xFFd0d0d0);

    		if((schedule.weekdays & 0x04)>0)
    			txtWeekTue.setTextColor(0xFF000000);
    		else
    			txtWeekTue.setTextColor(0xFFd0d0d0);

    		if((schedule.weekdays & 0x08)>0)
    			txtWeekWed.setTextColor(0xFF000000);
    		else
    			txtWeekWed.setTextColor(0xFFd0d0d0);

    		if((schedule.weekdays & 0x10)>0)
    			txtWeekThu.setTextColor(0xFF000000);
    		else
    			txtWeekThu.setTextColor(0xFFd0d0d0);

    		if((schedule.weekdays & 0x20)>0)
    			txtWeekFri.setTextColor(0xFF000000);
    		else
    			txtWeekFri.setTextColor(0xFFd0d0d0);

    		if((schedule.weekdays & 0x40)>0)
    			txtWeekSat.setTextColor(0xFF000000);
    		else
    			txtWeekSat.setTextColor(0xFFd0d0d0);

    		// An action above zero means enabled and shows a checked toggle with a black name.
    		togglebtnEnable.setChecked(schedule.action > 0 ? true : false);
    		if(schedule.action > 0)
    			txtScheduleName.setTextColor(0xFF000000);
    		else
    			txtScheduleName.setTextColor(0xFFd0d0d0);

    		// A new listener per row binds the row's position so the toggle edits the right entry.
    		EnableToggleListener toggleListener = new EnableToggleListener(position);
    		togglebtnEnable.setOnClickListener( toggleListener );
            
            return view;
		}
		
		public class EnableToggleListener implements View.OnClickListener {
			private int position;
			
			public EnableToggleListener(int position) {
			      this.position = position;
			}
			
			@Override
			public void onClick(View v) {
				// Writes action 1 or 0 from the toggle state into the shared entry and marks the
				// list as changed for saving.
				NetMessage.GroupEntry schedule = schedules.get(position);

				int id = v.getId();
				if (id == R.id.togglebtnEnable_item_lcbox_schedule2) {
					ToggleButton enableToggle = (ToggleButton)v.findViewById(R.id.togglebtnEnable_item_lcbox_schedule2);
					boolean isOn = enableToggle.isChecked();
					if(isOn == true)
						schedule.action = 1;
					else
						schedule.action = 0;
					ScheduleAdapter.this.notifyDataSetChanged();
					dataChanged = true;
				}
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Codes of -77 or lower from the setup screen are passed up and close this screen as well.
		if(resultCode <= -77)
		{
			setResult(resultCode);
			finish();
		}
		else
		{
			// Lets the next onResume reconnect rather than finish, and skips reloading so the edit
			// survives.
			resumedOnce=false;
			justReturned = true;

			if(requestCode == 42 && resultCode==RESULT_OK && data!=null) {
				NetMessage.GroupEntry newSchedule = (NetMessage.GroupEntry) data.getExtras().getSerializable("SCHEDULE");
				DeviceRecord deviceData = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
				// The setup screen may return an updated device, which replaces the held one.
				if(deviceData != null)
					device = deviceData;
				if (newSchedule != null) {
					if(selectedIndex == -1) {
						// A new entry takes the next index, e.g. index 3 when three entries exist.
						newSchedule.index = (byte) scheduleAdapter.schedules.size();
						scheduleAdapter.schedules.add(newSchedule);
					} else if(selectedIndex<scheduleAdapter.schedules.size()){
						scheduleAdapter.schedules.get(selectedIndex).copyFrom(newSchedule);
					}
					scheduleAdapter.notifyDataSetChanged();

					dataChanged = true;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves without asking when nothing changed, when offline, or when there is no device or
		// list to send.
		if (dataChanged == false || kind == 0 || device==null || scheduleAdapter==null || scheduleAdapter.schedules==null) {
			super.onBackPressed();
			return;
		}
		else {
			dialog.setPositiveListener(saveListener);
			dialog.setNegativeListener(cancelListener);
			dialog.showMessage(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_list);
		dialog = new DialogManager(ActivityUserLCBoxSchedule2List.this);
		dialog.setPositiveListener(finishListener);
		foregroundReceiver = new Receive_Foreground(this);

		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		relayIndex = getIntent().getIntExtra("RELAY_INDEX", 0);

		// Offline mode with no device gets a locally built device so the screens have one to show.
		if(kind == 0 && device == null)
			device = new DeviceRecord((short)307);

		workerThread = null;
		stopRequested = false;

		retryTicks = 0;
		pageIndex = 0;
		ackedPage = 0;
		dataChanged = false;
		resumedOnce = false;

		ArrayList<NetMessage.GroupEntry> listArray = new ArrayList<NetMessage.GroupEntry>();
		justReturned = false;
		
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle_user_common_list);
		ListView lstView = (ListView)findViewById(R.id.listviewMain_user_common_list);
	    ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_common_list);
	    ImageView imgTool2 = (ImageView)findViewById(R.id.imgTool2_user_common_list);
	    ImageView imgTool3 = (ImageView)findViewById(R.id.imgTool3_user_common_list);
	    
	    txtTitle.setText(getString(R.string.act_user_smartplug_schedulelist_title));
	    imgTool2.setVisibility(View.INVISIBLE);
	    imgTool3.setImageResource(R.drawable.img_add);

		// Offline mode fills the list with two sample entries.
		if(kind == 0) {
			NetMessage.GroupEntry schedule1;
			NetMessage.GroupEntry schedule2;
			//Dummy Schedule List
			schedule1 = new NetMessage.GroupEntry();
			schedule2 = new NetMessage.GroupEntry();

			schedule1.index = 0;
			schedule1.action = 0;
			schedule1.startHour = 9;
			schedule1.startMinute = 10;
			schedule1.endHour = 22;
			schedule1.endMinute = 50;
			schedule1.weekdays = 0x0F;
			byte[] descByte1 = "工作中".getBytes();
			// Names are stored as 32 bytes; Arrays.copyOf zero-fills shorter names and cuts longer
			// ones.
			schedule1.nameBytes = Arrays.copyOf(descByte1, 32);

			schedule2.index = 1;
			schedule2.action = 1;
			schedule2.startHour = 6;
			schedule2.startMinute = 30;
			schedule2.endHour = 11;
			schedule2.endMinute = 20;
			schedule2.weekdays = 0x13;
			byte[] descByte2 = "嫩逼羊".getBytes();
			schedule2.nameBytes = Arrays.copyOf(descByte2, 32);

			listArray.add(schedule1);
			listArray.add(schedule2);
		}

		String ipAddr = NetworkUtils.getLocalIpAddress(this);
		if (ipAddr != null) {
			byte[] ipAddrByte = ipAddr.getBytes();
			localId = 0;
			for (int i = 0; i < ipAddrByte.length; i++) {
				localId <<= 8;
				localId |= ipAddrByte[i];
			}
		}
		scheduleAdapter = new ScheduleAdapter(getApplicationContext(), listArray);
		lstView.setAdapter(scheduleAdapter);
		lstView.setOnItemClickListener(itemClickListener);
		lstView.setOnCreateContextMenuListener(contextMenuListener);
		
		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);
		imgTool2.setClickable(true);
		imgTool2.setOnClickListener(clickListener);
		imgTool3.setClickable(true);
		imgTool3.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing stops any save, disconnects when online, stops a pending reconnect and releases
		// the dialog; onResume sets up the connection again.
		stopRequested = true;
		if (workerThread != null && workerThread.isAlive())	{
			workerThread.interrupt();
		}
		dialog.hideProgress();

		if(kind != 0)
			NetClient.getInstance().disconnect();
		foregroundReceiver.unregister();
		if(pendingConnect != null) {
			pendingConnect.stop();
			pendingConnect = null;
		}
		dialog.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counters are reset each time the screen returns to the front.
		stopRequested = false;
		retryTicks = 0;
		pageIndex = 0;
		ackedPage = 0;

		if(resumedOnce == false)
		{
			resumedOnce = true;
			foregroundReceiver.register();
			if(kind != 0) {
				// The device's macAddress is passed as a one-element array, the form that connect and
				// ConnectWaiter both take.
				long[] from = new long[1]; from[0] = device.macAddress;
				NetClient.getInstance().connect(getApplicationContext(), node, kind, from, recvListener, connectListener);
			}
		}
		else
		{
			// Reaching here means a resume that was not a return from the setup screen, so the
			// screen closes with -77.
			setResult(-77);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}



	// Private Method -----------------------------------------------------------------
	private void sendRelayRequest(int relayIndex) {
		// Sends nothing offline. The message carries flags2 0xC2, subtype 0x1C, the device stamp,
		// localId and the relay number given by the caller.
		if(kind == 0)
			return;
		NetMessage netMessage = new NetMessage();
		netMessage.flags = 0;
		netMessage.flags2 = (byte) 0xC2;

		NetMessage.Item item = new NetMessage.Item();
		device.storeStamp(item.header);
		item.serial = localId;
		item.count = (byte)relayIndex;

		netMessage.buffer = item.serialize();
		netMessage.subtype = 0x1C;
		NetClient.getInstance().sendData(netMessage.toBytes());
	}

	DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Result -77 closes this screen, and onActivityResult here passes it further up.
			setResult(-77);
			finish();
		}
	};
	DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			// Renumbers entries by position so the indices sent match list order.
			for(int i=0; i<scheduleAdapter.schedules.size(); i++) {
				NetMessage.GroupEntry n = scheduleAdapter.schedules.get(i);
				n.index = (byte)i;
			}

			// Stops any earlier send and busy-waits until its thread has exited before starting a
			// new one, so only one worker changes the shared counters.
			if (workerThread != null && workerThread.isAlive())	{
				workerThread.interrupt();
				stopRequested = true;

				while(workerThread.isAlive());
			}
			workerThread = null;
			stopRequested = false;
			pageIndex = 0;
			ackedPage = 0;
			workerThread = new Thread(ActivityUserLCBoxSchedule2List.this.sendLoop);
			workerThread.start();
			dialog.setTimeoutListener(timeoutListener);
			// The whole save must finish within 17 seconds or timeoutListener ends it.
			dialog.showWaitingMessage("", 17 * 1000);
		}
	};
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Leaving without saving discards the edits.
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			// Stops the worker and shows a timeout message whose confirm finishes with -77.
			stopRequested = true;
			if (workerThread != null && workerThread.isAlive())	{
				workerThread.interrupt();
			}
			dialog.hideProgress();
			dialog.setPositiveListener(finishListener);
			dialog.setNeutralListener(null);
			dialog.setNegativeListener(null);
			dialog.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};
	Runnable sendLoop = new Runnable() {
		@Override
		public void run() {
			int i;
			NetMessage sendMessage = new NetMessage();

			// Takes a snapshot of up to ten entries into a fixed ten-slot array, so edits made
			// during sending do not change pages already built.
			int count = scheduleAdapter.schedules.size()>=10 ? 10 : scheduleAdapter.schedules.size();
			NetMessage.GroupEntry[] schedulesClone = new NetMessage.GroupEntry[10];

			for(i=0; i<10; i++) {
				schedulesClone[i] = new NetMessage.GroupEntry();
				if(i<count) {
					NetMessage.GroupEntry schedule = scheduleAdapter.schedules.get(i);
					schedulesClone[i].copyFrom(schedule);
				}
				else
				{
					// Unused slots are sent with their own index and action 0xFF.
					schedulesClone[i].index = (byte)i;
					schedulesClone[i].action = (byte)0xFF;
				}
			}

			pageIndex = 0;
			ackedPage = 0;
			retryTicks = 0;

			while(!Thread.interrupted() && stopRequested==false) {
				if(retryTicks==0) {
					// A new page is built only after the previous one was acknowledged; otherwise
					// the same bytes in sendMessage are sent again.
					if (pageIndex == ackedPage) {
						sendMessage.flags = 0;
						sendMessage.flags2 = (byte) 0xC4;

						NetMessage.Roster roster = new NetMessage.Roster();
						roster.header.sessionId = device.sequence;
						roster.header.timestamp = device.macAddress;
						roster.header.flags = device.kind;
						roster.header.port = device.deviceTypeCode;

						roster.stamp = localId;
						roster.major = (byte) relayIndex;

						// After pages 0 and 1, pageIndex becomes -1 and an empty closing page is
						// sent.
						if(pageIndex >= 2)	//0, 1
							pageIndex = -1;

						if(pageIndex >= 0) {
							roster.minor = 5;
							for(i=0; i<5; i++) {
								// Slot positions map to list indices page by page, e.g. page 1
								// slot 2 is index 7.
								int index = pageIndex * 5 + i;
								roster.slots[i].copyFrom(schedulesClone[index]);
								roster.slots[i].index = (byte)index;
							}
							pageIndex++;
						}
						else {
							roster.minor = 0;
						}

						sendMessage.buffer = roster.serialize();
						sendMessage.subtype = (byte) 0xE0;
					}

					NetClient.getInstance().sendData(sendMessage.toBytes());
					AppLogger.logInfo("ActivityUserLCBoxSchedule2List", "Send Set Schedule : " + pageIndex);
					retryTicks++;
				}
				else {
					// Without an ack, a resend happens once the counter wraps at 40, about 40 × 25
					// ms ≈ 1 s after the previous send.
					retryTicks++;
					if(retryTicks >= 40)
						retryTicks = 0;
				}
				if(stopRequested)
					break;
				try{
					Thread.sleep(25);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag that the exception cleared, so the loop
					// condition ends the loop.
					Thread.currentThread().interrupt();
				}
				if(stopRequested)
					break;
			}
		}
	};

}
