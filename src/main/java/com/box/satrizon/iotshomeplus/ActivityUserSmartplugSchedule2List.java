/*
 * Shows a device's schedule entries in a list, lets the user add, edit, toggle and delete them,
 * and writes the whole list back to the device. For a nonzero kind, onResume connects through
 * NetClient; connectListener then requests the list, and packetListener merges entries from
 * subtype-87 replies into the adapter. A back press with changes starts a worker running
 * ackSenderTask, which sends blocks of up to five entries and advances on each subtype-89 ack; the
 * final ack returns the device and finishes. The fields stopped, sentIndex, ackedIndex and
 * ackWaitTicks are shared between that worker and the listeners.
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
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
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

public class ActivityUserSmartplugSchedule2List extends Activity {
	/**
	 * Backs the ListView with the very list passed in, not a copy, so the activity changes the
	 * schedules by editing adapter.items and then calling notifyDataSetChanged.
	 */
	public class ScheduleAdapter extends BaseAdapter {
		public class EnableToggleListener implements View.OnClickListener {
			private int position;
			
			/**
			 * Holds the row position captured when the row was bound; getView attaches a fresh
			 * listener on every bind, so the position matches the list again after any redraw.
			 */
			public EnableToggleListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// Writes the toggle state into the entry, marks the list changed and redraws.
				NetMessage.GroupEntry item = items.get(position);
				
				if (v.getId() == R.id.togglebtnEnable_item_smartplug_schedule2) {
					// View.findViewById returns the view itself when its own id matches, so toggle
					// is the clicked button.
					ToggleButton toggle = (ToggleButton) v.findViewById(R.id.togglebtnEnable_item_smartplug_schedule2);
					// The action byte serves as the enabled flag: it is written as 1 or 0 here,
					// and getView treats any value above 0 as enabled.
					item.action = (byte) (toggle.isChecked() ? 1 : 0);
					changed = true;
					
					ScheduleAdapter.this.notifyDataSetChanged();
				}
			}
		}
		
		private LayoutInflater inflater;
		public ArrayList<NetMessage.GroupEntry> items;

		public ScheduleAdapter(Context context, ArrayList<NetMessage.GroupEntry> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they shift when a row above is deleted.
			return position;
		}

		@SuppressLint({"InflateParams", "ViewHolder"})
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so colours, check
			// state and listener are always set from scratch.
			View v = inflater.inflate(R.layout.item_smartplug_schedule2, null);
			TextView txtStartTime = (TextView) v.findViewById(R.id.txtStartTime_item_smartplug_schedule2);
			TextView txtEndTime = (TextView) v.findViewById(R.id.txtEndTime_item_smartplug_schedule2);
			TextView txtName = (TextView) v.findViewById(R.id.txtName_item_smartplug_schedule2);
			TextView txtMon = (TextView) v.findViewById(R.id.txtWeekMon_item_smartplug_schedule2);
			TextView txtTus = (TextView) v.findViewById(R.id.txtWeekTus_item_smartplug_schedule2);
			TextView txtWeb = (TextView) v.findViewById(R.id.txtWeekWeb_item_smartplug_schedule2);
			TextView txtThu = (TextView) v.findViewById(R.id.txtWeekThu_item_smartplug_schedule2);
			TextView txtFri = (TextView) v.findViewById(R.id.txtWeekFri_item_smartplug_schedule2);
			TextView txtSat = (TextView) v.findViewById(R.id.txtWeekSat_item_smartplug_schedule2);
			TextView txtSun = (TextView) v.findViewById(R.id.txtWeekSun_item_smartplug_schedule2);
			ToggleButton btnEnable = (ToggleButton) v.findViewById(R.id.togglebtnEnable_item_smartplug_schedule2);
			
			NetMessage.GroupEntry item = items.get(position);
			
			// Hour and minute are zero-padded and joined by a space, e.g. startHour 9, startMinute
			// 10 gives "09 10".
			String startTime = String.format(Locale.US, "%02d", item.startHour) + " " + String.format(Locale.US, "%02d", item.startMinute);
			String endTime = String.format(Locale.US, "%02d", item.endHour) + " " + String.format(Locale.US, "%02d", item.endMinute);
			txtStartTime.setText(startTime);
			txtEndTime.setText(endTime);
			txtName.setText(NetworkUtils.bytesToString(item.nameBytes));
			
			// weekdays is a bitmask read from bit 0 (txtSun) up to bit 6 (txtSat); set bits turn
			// the label white, clear bits grey. Example: 0x13 sets bits 0, 1 and 4, lighting
			// txtSun, txtMon and txtThu.
			if ((item.weekdays & 0x01) > 0) txtSun.setTextColor(Color.WHITE);
			else txtSun.setTextColor(0xFF595656);
			
			if ((item.weekdays & 0x02) > 0) txtMon.setTextColor(Color.WHITE);
			else txtMon.setTextColor(0xFF595656);
			
			if ((item.weekdays & 0x04) > 0) txtTus.setTextColor(Color.WHITE);
			else txtTus.setTextColor(0xFF595656);
			
			if ((item.weekdays & 0x08) > 0) txtWeb.setTextColor(Color.WHITE);
			else txtWeb.setTextColor(0xFF595656);
			
			if ((item.weekdays & 0x10) > 0) txtThu.setTextColor(Color.WHITE);
			else txtThu.setTextColor(0xFF595656);
			
			if ((item.weekdays & 0x20) > 0) txtFri.setTextColor(Color.WHITE);
			else txtFri.setTextColor(0xFF595656);
			
			if ((item.weekdays & 0x40) > 0) txtSat.setTextColor(Color.WHITE);
			else txtSat.setTextColor(0xFF595656);
			
			btnEnable.setChecked(item.action > 0);
			
			// Enabled entries also get a blue name, disabled ones the same grey as unset days.
			if (item.action > 0) txtName.setTextColor(0xFF136FB4);
			else txtName.setTextColor(0xFF595656);
			
			btnEnable.setOnClickListener(new EnableToggleListener(position));
			
			return v;
		}
	}

	private static final String TAG = "ActivityUserSmartplugSchedule2List";
	
	private ScheduleAdapter adapter;
	
	/**
	 * Volatile because the worker's send loop polls it while the UI callbacks and the packet
	 * listener set it to stop the loop.
	 */
	private volatile boolean stopped;
	
	/**
	 * Thread running ackSenderTask; onBackPressed waits for any earlier one to end before starting
	 * a new one.
	 */
	private Thread worker;
	
	/**
	 * Set by the first onResume and cleared when a setup screen returns a result; if onResume
	 * finds it still set, the screen closes with result -77.
	 */
	private boolean resumed;
	
	private int orientation = -1;
	
	private Receive_Foreground foregroundReceiver;
	
	GuardedConnection.SessionData node;
	/**
	 * Connection kind from the intent; 0 means no connection is made and the list starts with two
	 * fixed entries.
	 */
	private int kind;
	DeviceRecord device;

	private DialogHelper dialog;
	private ConnectWaiter connectTask;
	
	/**
	 * Set by toggling, deleting or a setup result; only when set does back press upload the list.
	 */
	private boolean changed;
	
	/**
	 * Counts 100 ms sleeps of the worker; the current block is sent whenever it is 0, so it is
	 * resent every 6 ticks (about 600 ms) until an ack resets it.
	 */
	private int ackWaitTicks;
	/**
	 * sentIndex is the number of the block in flight, or -1 for the final block; ackedIndex takes
	 * its value on each ack, and the worker builds the next block only when the two are equal.
	 */
	private int sentIndex;
	private int ackedIndex;
	
	/**
	 * Row being edited in the setup screen, or -1 when adding a new entry.
	 */
	private int editIndex;
	
	/**
	 * Builds a type-3 settings block through device.fillPacket and sends it with flags2 86 and
	 * subtype -5; the answer comes back as subtype 87. Does nothing with kind 0, where there is no
	 * connection.
	 */
	private void requestSchedules() {
		if (kind == 0) return;
		
		NetMessage req = new NetMessage();
		req.flags2 = 86;
		NetMessage.SettingsBlock reqData = new NetMessage.SettingsBlock();
		device.fillPacket(reqData, 3);
		req.buffer = reqData.toBytes();
		req.subtype = -5;
		NetClient.getInstance().sendData(req.toBytes());
	}
	
	/**
	 * Parses the packet's payload as a FlagBlock; onRecv uses this so a subtype-118 packet with a
	 * nonzero flag is dropped before the zero-flag branch.
	 */
	private boolean hasNonzeroFlag(byte[] buffer) {
		NetMessage.FlagBlock flags = new NetMessage.FlagBlock();
		flags.fromBytes(new NetMessage(buffer).buffer);
		return flags.flag != 0;
	}
	
	/**
	 * Routes packets by buffer[1], which must be 0, and by the subtype in buffer[2]. Packets for
	 * another kind are dropped, as are kind 1 or 3 packets with no node.
	 */
	NetClient.RecvListener packetListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int kind, int conn) {
			if (kind != ActivityUserSmartplugSchedule2List.this.kind) return;
			if (kind == 1 && node == null) return;
			if (kind == 3 && node == null) return;
			
			int msgType = buffer[1];
			
			if (msgType == 0) {
				int msgSubtype = buffer[2];
				
				if (msgSubtype == 87) {
					NetMessage msg = new NetMessage(buffer);
					NetMessage.SettingsBlock blockRecv = new NetMessage.SettingsBlock();
					blockRecv.fromBytes(msg.buffer);
					
					// Only replies for this device (sequence, macAddress, kind) with block type 3 are
					// taken. Replies for other devices sharing the listener are ignored.
					if (blockRecv.header.sessionId != device.sequence || blockRecv.header.timestamp != device.macAddress || blockRecv.header.flags != device.kind || blockRecv.type != 3) {
						return;
					}
					
					// table.kind holds the entry count; at most five entries are read. Example:
					// kind 3 takes entries 0 to 2 and breaks at i = 3.
					NetMessage.GroupTable table = new NetMessage.GroupTable();
					table.readFrom(blockRecv.payload, 0);
					
					int j = 0;
					for (int i = 0; i < 5; ++i) {
						if (j < table.kind) {
							j++;
							// Only indexes 0 to 34 are accepted, and an index already in the list
							// is skipped, so repeated replies do not add duplicate rows.
							if (table.entries[i].index >= 0 && table.entries[i].index < 35) {
								boolean in = true;
								for (int k = 0; k < adapter.items.size(); ++k) {
									if (adapter.items.get(k).index == table.entries[i].index) {
										in = false;
										break;
									}
								}
								
								if (in) {
									NetMessage.GroupEntry entry = new NetMessage.GroupEntry();
									entry.copyFrom(table.entries[i]);
									adapter.items.add(entry);
								}
							}
						} else {
							break;
						}
					}
					adapter.notifyDataSetChanged();
				} else if (msgSubtype == 89) {
					// Records which block was acknowledged. While more blocks follow (sentIndex >=
					// 0), resetting ackWaitTicks lets the worker build and send the next block on
					// its next pass.
					ackedIndex = sentIndex;
					AppLogger.logDebug(TAG, "Recv Set Schedule Ack : " + sentIndex);
					
					if (sentIndex >= 0) {
						ackWaitTicks = 0;
						return;
					}
					
					// the last block was acknowledged: hand the device back and close
					if (worker != null && worker.isAlive()) {
						worker.interrupt();
						stopped = true;
						
						Intent intent = new Intent();
						intent.putExtra("DEVICE", device);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else if (msgSubtype == 118 && hasNonzeroFlag(buffer)) {
					NetMessage msg = new NetMessage(buffer);
					new NetMessage.FlagBlock().fromBytes(msg.buffer);
					return;
				} else if (msgSubtype == 28 || msgSubtype == 66) {
					NetMessage msg = new NetMessage(buffer);
					DeviceRecord device = new DeviceRecord((short) 0);
					device.handlePacket(msg);
					
					if (ActivityUserSmartplugSchedule2List.this.node != null && ActivityUserSmartplugSchedule2List.this.kind != 0) {
						if (device.sequence != 0 && device.sequence != ActivityUserSmartplugSchedule2List.this.node.timestamp) {
							return;
						}
						
						if (ActivityUserSmartplugSchedule2List.this.device != null) {
							ActivityUserSmartplugSchedule2List.this.device.handlePacket(msg);
						} else {
							ActivityUserSmartplugSchedule2List.this.device = device;
						}
					}
					return;
				} else if (msgSubtype == 77) {
					return;
				} else {
					// Subtype 126 is acted on only for kind 2, minor 1 and an id equal to
					// node.timestamp. A zero-flag 118 for this device's sequence and macAddress is
					// handled the same way: both stop the worker and show the alert below.
					if (msgSubtype == 126) {
						if (ActivityUserSmartplugSchedule2List.this.kind != 2) return;
						NetMessage msg = new NetMessage(buffer);
						NetMessage.LargeRecord larg = new NetMessage.LargeRecord();
						larg.fromBytes(msg.buffer);
						if (larg.minor != 1) return;
						if (larg.id != ActivityUserSmartplugSchedule2List.this.node.timestamp) return;
						
						dialog.dismissProgress();
						
						stopped = true;
						if (worker != null && worker.isAlive()) {
							worker.interrupt();
						}
					} else {
						if (msgSubtype != 118) return;
						NetMessage msg = new NetMessage(buffer);
						NetMessage.FlagBlock flags = new NetMessage.FlagBlock();
						flags.fromBytes(msg.buffer);
						if (flags.flag != 0) return;
						
						if (device.sequence != flags.header.sessionId || device.macAddress != flags.header.timestamp) {
							return;
						}
						
						dialog.dismissProgress();
						
						stopped = true;
						if (worker != null && worker.isAlive()) {
							worker.interrupt();
						}
					}
					
					// The alert's only button runs dialogClickListener, which closes the screen
					// with result -77.
					dialog.setNegativeListener(dialogClickListener);
					dialog.setPositiveListener(null);
					dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					return;
				}
				
				// Reached only after a list reply that passed the device check, or after the final
				// ack.
				dialog.dismissProgress();
			}
		}
		
		@Override
		public void onLargeDataRecv(String filename, int kind, byte[] data) {}
	};
	
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			if (node == null) return;
			
			connectTask = null;
			
			dialog.dismissProgress();
			
			ActivityUserSmartplugSchedule2List.this.node = node;
			ActivityUserSmartplugSchedule2List.this.kind = kind;
			
			NetClient client = NetClient.getInstance();
			int state = client.getServiceState();
			
			if (state == 2 || state == 3) {
				requestSchedules();
			} else {
				stopped = true;
				if (worker != null && worker.isAlive()) {
					worker.interrupt();
				}
				
				dialog.dismissProgress();
				
				dialog.setNegativeListener(dialogClickListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			}
		}

		@Override
		public void onConnectFail(int step, GuardedConnection.SessionData node, int kind) {
			if (node == null) return;
			// Compares with the stored node, so the field node must be set whenever a failure is
			// reported.
			if (node.timestamp != ActivityUserSmartplugSchedule2List.this.node.timestamp) return;
			if (ActivityUserSmartplugSchedule2List.this.kind != kind) return;
			
			stopped = true;
			if (worker != null && worker.isAlive()) {
				worker.interrupt();
			}
			
			if (adapter != null) {
				adapter.items.clear();
				adapter.notifyDataSetChanged();
			}
			
			// A failure while a ConnectWaiter exists comes from a retry, so the step is offset by
			// 10000 to reach the alert. Example: step 2 with no task starts one retry; step 2 with
			// a task becomes 10002 and shows fail text 2.
			if (connectTask != null) {
				step += 10000;
			}
			
			if (step < 10000) {
				if (connectTask == null || !connectTask.isRunning()) {
					if (!dialog.isProgressShowing()) dialog.showSpinner();
					
					long[] sessions = new long[1];
					sessions[0] = device.macAddress;
					connectTask = new ConnectWaiter(ActivityUserSmartplugSchedule2List.this, step, ActivityUserSmartplugSchedule2List.this.node, ActivityUserSmartplugSchedule2List.this.kind, sessions, packetListener, ActivityUserSmartplugSchedule2List.this.connectListener);
					connectTask.start();
				}
			} else {
				dialog.dismissProgress();
				dialog.setNegativeListener(dialogClickListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), step - 10000));
			}
		}
		
		@Override
		public void onLargeDataFail(String filename, int kind) {}
	};

	/**
	 * Back goes through onBackPressed so pending changes are uploaded; tool 2 closes with result
	 * -77; tool 3 opens the setup screen with no schedule, marking an add through editIndex -1.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgBack_user_common_list:
					onBackPressed();
				break;
				case R.id.imgTool2_user_common_list:
					setResult(-77);
					finish();
				break;
				case R.id.imgTool3_user_common_list:
					editIndex = -1;
					
					Intent intent = new Intent(ActivityUserSmartplugSchedule2List.this, ActivityUserSmartplugSchedule2Setup.class);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("DEVICE", device);
					intent.putExtra("SCHEDULE", (Serializable) null);
					startActivityForResult(intent, 0x2A);
				break;
			}
		}
	};

	/**
	 * Opens the setup screen for the tapped entry and remembers its row so the result can be
	 * copied back into it.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			NetMessage.GroupEntry item = adapter.items.get(position);
			
			editIndex = position;
			
			Intent intent = new Intent(ActivityUserSmartplugSchedule2List.this, ActivityUserSmartplugSchedule2Setup.class);
			intent.putExtra("NODE", node);
			intent.putExtra("KIND", kind);
			intent.putExtra("DEVICE", device);
			intent.putExtra("SCHEDULE", item);
			startActivityForResult(intent, 0x2A);
		}
	};
	
	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
			// The single menu item has id 0, which onContextItemSelected treats as delete.
			menu.add(0, 0, 0, getString(R.string.dialog_title_delete));
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = menuInfo.position;

		switch (item.getItemId()) {
			case 0:
				if (adapter != null) {
					// Indexes are not renumbered here; onBackPressed renumbers them before the
					// upload.
					adapter.items.remove(position);
					adapter.notifyDataSetChanged();
					changed = true;
				}
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results of -77 or lower are passed upward and this screen closes too, so a chain of
		// screens closes together.
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		} else {
			// Cleared so the onResume that follows this result does not close the screen.
			resumed = false;
			
			switch (requestCode) {
				case 0x2A:
					if (data != null) {
						Bundle bundle = data.getExtras();
						NetMessage.GroupEntry newItem = (NetMessage.GroupEntry) bundle.getSerializable("SCHEDULE");
						
						// Both branches do the same thing: a DEVICE extra in the result replaces
						// the stored device, and a missing one keeps it.
						if (device == null) {
							DeviceRecord device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
							if (device != null) ActivityUserSmartplugSchedule2List.this.device = device;
						} else {
							DeviceRecord device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
							if (device != null) ActivityUserSmartplugSchedule2List.this.device = device;
						}
						
						// A result without SCHEDULE only updates the device and leaves changed as
						// it was.
						if (newItem == null) break;
						
						if (editIndex == -1) {
							// A new entry gets the current size as its index, e.g. two rows give
							// index 2.
							newItem.index = (byte) adapter.items.size();
							adapter.items.add(newItem);
						} else {
							if (editIndex < adapter.items.size()) {
								adapter.items.get(editIndex).copyFrom(newItem);
							}
						}

						adapter.notifyDataSetChanged();
						changed = true;
					}
				break;
			}
		}
	}
	
	/**
	 * Sends a block with an empty table first, then the list in blocks of up to five entries.
	 * Example with 7 entries: sentIndex 1 sends the empty block; after its ack, block 2 takes
	 * entries 0 to 4; after the next ack, entries 5 and 6 go out with sentIndex -1. With an empty
	 * list, sentIndex ends at 0 here, equal to ackedIndex, so the loop sends one empty block
	 * marked -1 at once.
	 */
	Runnable ackSenderTask = new Runnable() {
		@Override
		public void run() {
			int itemLen = adapter.items.size();
			NetMessage msg = new NetMessage();
			msg.flags2 = 88;
			NetMessage.SettingsBlock blockSend = new NetMessage.SettingsBlock();
			blockSend.header.sessionId = device.sequence;
			blockSend.header.timestamp = device.macAddress;
			blockSend.header.flags = device.kind;
			blockSend.header.port = device.deviceTypeCode;
			blockSend.type = 3;
			blockSend.length = 0;
			NetMessage.GroupTable table = new NetMessage.GroupTable();
			table.kind = 0;
			int stage = 0;
			int loop = 0;
			
			if (itemLen == 0) {
				sentIndex = -1;
			}
			
			table.writeTo(blockSend.payload, 0);
			blockSend.length = -60;
			sentIndex++;
			
			msg.buffer = blockSend.toBytes();
			msg.subtype = -5;
			
			while (!Thread.interrupted()) {
				if (stopped) break;
				
				if (ackWaitTicks == 0) {
					// previous block acknowledged: build the next one (up to 5 entries)
					if (sentIndex == ackedIndex) {
						msg.flags2 = 88;
						blockSend = new NetMessage.SettingsBlock();
						blockSend.header.sessionId = device.sequence;
						blockSend.header.timestamp = device.macAddress;
						blockSend.header.flags = device.kind;
						blockSend.header.port = device.deviceTypeCode;
						blockSend.type = 3;
						blockSend.length = 0;
						table = new NetMessage.GroupTable();
						table.kind = 0;
						stage = 0;
						
						while (stage < 5 && loop < itemLen) {
							NetMessage.GroupEntry entry = adapter.items.get(loop);
							// The table refers to the adapter's own entries rather than copies.
							table.entries[stage] = entry;
							table.kind++;
							
							stage++;
							loop++;
						}
						
						// -1 marks the final block; the ack handler finishes the screen when it
						// sees that value.
						if (loop >= itemLen) sentIndex = -1;
						else sentIndex++;
						
						table.writeTo(blockSend.payload, 0);
						blockSend.length = -60;
						msg.buffer = blockSend.toBytes();
						msg.subtype = -5;
					}
					
					NetClient.getInstance().sendData(msg.toBytes());
					AppLogger.logDebug(TAG, "Send Set Schedule : " + sentIndex);
				}
				
				if (stopped) break;

				try {
					// An interrupt during the sleep is caught, which clears the thread's interrupt
					// status, so the loop relies on stopped, set along with each interrupt, to
					// exit.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (stopped) break;

				ackWaitTicks++;
				// Wrapping to 0 makes the next pass resend the unchanged message when no ack
				// arrived.
				if (ackWaitTicks >= 6) {
					ackWaitTicks = 0;
				}
			}
		}
	};

	/**
	 * Attached by onBackPressed to the timed message shown during an upload; stops the worker and
	 * shows a timeout alert whose button closes the screen.
	 */
	DialogHelper.OnTimeoutListener timeoutListener = new DialogHelper.OnTimeoutListener() {
		@Override
		public void onTimeout() {
			stopped = true;
			if (worker != null && worker.isAlive()) {
				worker.interrupt();
			}
			
			dialog.dismissProgress();
			
			dialog.setNegativeListener(dialogClickListener);
			dialog.setNeutralListener(null);
			dialog.setPositiveListener(null);
			dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The orientation is only recorded; nothing else reads it.
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}
	
	@Override
	public void onBackPressed() {
		if (!changed) {
			super.onBackPressed();
			return;
		}
		
		// Without a device or list there is nothing to upload, so back acts normally.
		if (device == null || adapter == null || adapter.items == null) {
			super.onBackPressed();
			return;
		}
		
		// Renumbers the indexes to 0..n-1 so deleted rows leave no gaps, e.g. 0, 2, 3 become 0, 1,
		// 2.
		for (int i = 0; i < adapter.items.size(); ++i) {
			adapter.items.get(i).index = (byte) i;
		}

		if (worker != null && worker.isAlive()) {
			worker.interrupt();
			
			stopped = true;
			// Waits for the old worker to end before the shared counters are reset for the new
			// one.
			while (worker.isAlive()) {}
		}
		
		worker = null;
		
		stopped = false;
		sentIndex = 0;
		ackedIndex = 0;
		
		worker = new Thread(ackSenderTask);
		worker.start();

		dialog.setTimeoutListener(timeoutListener);
		// The screen stays open until the final ack, an alert or the 12000 timeout ends the
		// upload.
		dialog.showMessageTimed("", 12000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_common_list);
		
		dialog = new DialogHelper(this);
		dialog.setNegativeListener(dialogClickListener);
		
		foregroundReceiver = new Receive_Foreground(this);
		
		// NODE, KIND and DEVICE come from the launching intent; the device must be present
		// whenever kind is nonzero.
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		
		worker = null;
		
		stopped = false;
		
		ackWaitTicks = 0;
		sentIndex = 0;
		ackedIndex = 0;
		
		changed = false;
		resumed = false;

		ArrayList<NetMessage.GroupEntry> items = new ArrayList<NetMessage.GroupEntry>();
		
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle_user_common_list);
		ListView listviewMain = (ListView) findViewById(R.id.listviewMain_user_common_list);
		ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
		ImageView imgTool2 = (ImageView) findViewById(R.id.imgTool2_user_common_list);
		ImageView imgTool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);

		txtTitle.setText(getString(R.string.act_user_smartplug_schedulelist_title));
		imgTool2.setImageResource(R.drawable.img_home);
		imgTool3.setImageResource(R.drawable.img_add);
		
		// demo entries when there is no connection
		if (kind == 0) {
			NetMessage.GroupEntry s1 = new NetMessage.GroupEntry();
			NetMessage.GroupEntry s2 = new NetMessage.GroupEntry();
			
			s1.index = 0;
			s1.action = 0;
			s1.startHour = 9;
			s1.startMinute = 10;
			s1.endHour = 22;
			s1.endMinute = 50;
			s1.weekdays = 0x0F;
			// Names are padded to 32 bytes with zeros by Arrays.copyOf.
			s1.nameBytes = Arrays.copyOf("工作中".getBytes(), 32);
			
			s2.index = 1;
			s2.action = 1;
			s2.startHour = 6;
			s2.startMinute = 30;
			s2.endHour = 11;
			s2.endMinute = 20;
			s2.weekdays = 0x13;
			s2.nameBytes = Arrays.copyOf("嫩逼羊".getBytes(), 32);
			
			items.add(s1);
			items.add(s2);
		}
		
		adapter = new ScheduleAdapter(getApplicationContext(), items);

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
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The handshake fields are reset on each resume because onPause stops any upload under
		// way.
		stopped = false;
		ackWaitTicks = 0;
		sentIndex = 0;
		ackedIndex = 0;
		
		if (resumed) {
			setResult(-77);
			finish();
			return;
		}
		
		resumed = true;
		
		foregroundReceiver.register();
		
		if (kind == 0) {
			return;
		}
		
		long[] sessions = new long[1];
		// Only one session value is passed: the device's macAddress. The device must be non-null
		// whenever kind is not 0.
		sessions[0] = device.macAddress;
		NetClient.getInstance().connect(getApplicationContext(), node, kind, sessions, packetListener, connectListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		stopped = true;
		if (worker != null && worker.isAlive()) {
			worker.interrupt();
		}
		
		dialog.dismissProgress();
		
		// Disconnects only for nonzero kinds, matching onResume, which connects only for them.
		if (kind != 0) NetClient.getInstance().disconnect();
		
		foregroundReceiver.unregister();
		
		// Stops a pending retry so it cannot reconnect after the screen has paused.
		if (connectTask != null) {
			connectTask.stop();
			connectTask = null;
		}
		
		dialog.dismissAlert();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
