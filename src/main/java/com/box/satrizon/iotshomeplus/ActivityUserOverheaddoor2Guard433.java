/*
 * Lets the user pick which detector accessories and which door actions a guard setting covers,
 * then sends that choice to the device through the shared network client. onResume opens the
 * connection, and onConnectComplete builds the list from the device's door info and asks the
 * device for its current assignment; the reply ticks the matching rows. The confirm tool starts a
 * worker thread running sendLoop, a phase machine that sends ticked accessory codes in batches of
 * up to 20 and then the action bitmask if it changed. receiveListener moves that machine forward
 * when acknowledgements arrive, and the handler closes the screen on the UI thread. phase, tick,
 * stopped and the batch counters are shared by the worker thread and the receive callback.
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
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import java.util.ArrayList;

public class ActivityUserOverheaddoor2Guard433 extends Activity{

	private int orientation = -1;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if ( orientation != newConfig.orientation )
			orientation = newConfig.orientation;
	}
	
	private TextView txtTitle;
	private ImageView imgBack;
	private ImageView imgTool2;
	private ImageView imgTool3;
	ListView listView;
	ItemAdapter adapter;
	private DialogManager dialog;
	
	/**
	 * Together with kind this identifies the connection every send and callback uses; kind 0 means
	 * no network work, so onResume, onPause and sendStatusRequest skip the client.
	 */
	GuardedConnection.SessionData node;
	private int kind;
	private DeviceRecord device;
	
	private Receive_Foreground foreground;
	/**
	 * Worker running sendLoop; stopped is its exit flag, set by the UI callbacks and by the loop
	 * itself once it posts a result.
	 */
	private Thread worker;
	private boolean stopped;
	/**
	 * Counts 60 ms worker steps since the last send; at 0 the current phase's packet is sent, and
	 * it wraps from 41 back to 0, so an unanswered packet is resent about every 41 steps (roughly
	 * 2.5 s).
	 */
	private int tick;
	/**
	 * Volatile so the worker thread sees the phase changes the receive callback makes.
	 */
	private volatile int phase;
	/**
	 * Non-null while a reconnect attempt started by onConnectFail is pending; onConnectFail uses
	 * it to tell a first failure from a failed retry.
	 */
	private ConnectWaiter connectTask;
	private boolean resumed;
	
	/**
	 * selectedCount is the number of ticked accessory rows; sentCount is how many of their codes
	 * the device has acknowledged; batchSize is the size of the batch last sent.
	 */
	private int selectedCount;
	private int sentCount;
	private int batchSize;
	private int batchIndex;
	
	NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] msg, GuardedConnection.SessionData node, int kind, int grade) {
			if ( kind != ActivityUserOverheaddoor2Guard433.this.kind ) return;
			if ( kind == 1 && node == null ) return;
			if ( kind == 3 && node == null ) return;
			switch ( msg[1] ){
				case (byte)0x00: {
					// Sub-code 30 acknowledges the action packet, which finishes the save by
					// moving phase 2 to 3.
					if ( msg[2] == 30 ){
						if ( phase != 2 ) break;
						phase = 3;
						tick = 0;
					} else if ( msg[2] == 126 ){
						// Only for kind 2: a record with minor 1 for this node's timestamp ends
						// the session with the disconnect alert.
						if ( kind != 2 ) break;
						NetMessage message = new NetMessage(msg);
						NetMessage.LargeRecord failRecord = new NetMessage.LargeRecord();
						failRecord.fromBytes(message.buffer);
						if ( failRecord.minor != 0x01 ) break;
						if ( failRecord.id != ActivityUserOverheaddoor2Guard433.this.node.timestamp ) break;
						dialog.dismissProgress();
						dialog.setNegativeListener(dialogClickListener);
						dialog.setPositiveListener(null);
						dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+4+")");
					} else if ( msg[2] == 118 ){
						NetMessage message = new NetMessage(msg);
						NetMessage.FlagBlock flagReply = new NetMessage.FlagBlock();
						flagReply.fromBytes(message.buffer);
						// Reacts only when the flag is clear and the header matches this device's
						// sequence and macAddress.
						if ( flagReply.flag != 0x00 || device.sequence != flagReply.header.sessionId || device.macAddress != flagReply.header.timestamp ) break;
						dialog.dismissProgress();
						dialog.setNegativeListener(dialogClickListener);
						dialog.setPositiveListener(null);
						dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+4+")");
					}
					break;
				}
				case (byte)0x03: {
					// Status reply to sendStatusRequest: each reported code that equals an
					// accessory row's name bytes ticks that row, and the first match ends that
					// code's search. Only the first major entries are read, and never past the end
					// of the matrix.
					if ( msg[2] == 0x4E || msg[2] == 0x4F ){
						dialog.dismissProgress();
						NetMessage message = new NetMessage(msg);
						NetMessage.MatrixBlock statusReply = new NetMessage.MatrixBlock();
						statusReply.fromBytes(message.buffer);
						if ( statusReply.major <= 0 ) break;
						// mark the sensors the device reports as already assigned
						for ( int i=0; i<statusReply.major && i<statusReply.matrix.length; i++ ){
							if ( statusReply.matrix[i] == null ) continue;
							String code = NetworkUtils.bytesToString(statusReply.matrix[i]);
							for ( int j=0, size=adapter.items.size(); j<size; j++ ){
								ListItem item = adapter.items.get(j);
								if ( item == null ) continue;
								if ( item.data == null ) continue;
								if ( code.equals(NetworkUtils.bytesToString(item.data.name)) ){
									item.checked = true;
									break;
								}
							}
						}
						adapter.notifyDataSetChanged();
						break;
					} else if ( msg[2] == 0x4C ){
						if ( phase == 0 ){
							if ( selectedCount == 0 ) phase = 1;
							else sentCount+=batchSize;
						} else if ( phase == 1 ){
							batchIndex++;
						} else if ( phase < 2 ){
							phase++;
						}
					} else {
						break;
					}
					// Clearing tick makes the worker send the next packet on its next step instead
					// of waiting out the resend interval.
					tick = 0;
					break;
				}
				default: break;
			}
		}
		@Override
		public void onLargeDataRecv(String nounce, int total, byte[] data) {
		}
	};
	
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			// Stores the live node and kind, then requires service state 2 or 3; any other state
			// stops the worker and shows the wrong-mode alert.
			if ( node == null ) return;
			connectTask = null;
			dialog.dismissProgress();
			ActivityUserOverheaddoor2Guard433.this.node = node;
			ActivityUserOverheaddoor2Guard433.this.kind = kind;
			int mode = NetClient.getInstance().getServiceState();
			if ( mode != 2 && mode != 3 ){
				stopped = true;
				if ( worker != null && worker.isAlive() ) worker.interrupt();
				dialog.dismissProgress();
				dialog.setNegativeListener(dialogClickListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			} else {
				// Rows are added in display order: a header, one row per accessory, a second
				// header, then the action rows.
				ListItem item = new ListItem();
				item.kind = 0;
				item.data = null;
				item.label = "\u5075\u6e2c\u8a2d\u5b9a";
				item.action = 0;
				item.checked = false;
				adapter.items.add(item);
				if ( ActivityUserOverheaddoor2Guard433.this.device.doorInfo != null && ActivityUserOverheaddoor2Guard433.this.device.doorInfo.accessories != null ){
					for ( int i=0; i<ActivityUserOverheaddoor2Guard433.this.device.doorInfo.accessories.length; i++ ){
						NetMessage.AccessoryInfo a = ActivityUserOverheaddoor2Guard433.this.device.doorInfo.accessories[i];
						if ( a == null ) continue;
						// Accessories of kind 7 and 8 are not offered; rows show the code bytes,
						// but matching and sending use the name bytes.
						if ( a.kind == 7 || a.kind == 8 ) continue;
						item = new ListItem();
						item.kind = 1;
						item.data = a;
						item.label = NetworkUtils.bytesToString(item.data.code);
						item.action = 0;
						item.checked = false;
						adapter.items.add(item);
					}
				}
				item = new ListItem();
				item.kind = 0;
				item.data = null;
				item.label = "\u52d5\u4f5c\u8a2d\u5b9a";
				item.action = 0;
				item.checked = false;
				adapter.items.add(item);
				
				{
					// Each action's tick comes from one bit of ageByte (action 1 uses 0x01, 2 uses
					// 0x02, 3 uses 0x04, 4 uses 0x08, 5 uses 0x10), the same mapping sendLoop uses
					// to rebuild the byte.
					ListItem item2 = new ListItem();
					item2.kind = 2;
					item2.data = null;
					item2.label = ActivityUserOverheaddoor2Guard433.this.device.doorInfo.relay1Name;
					item2.action = 1;
					if ( (ActivityUserOverheaddoor2Guard433.this.device.doorInfo.ageByte&0x01) != 0 ) item2.checked = true;
					else item2.checked = false;
					ListItem item3 = new ListItem();
					item3.kind = 2;
					item3.data = null;
					item3.label = ActivityUserOverheaddoor2Guard433.this.device.doorInfo.relay2Name;
					item3.action = 2;
					if ( (ActivityUserOverheaddoor2Guard433.this.device.doorInfo.ageByte&0x02) != 0 ) item3.checked = true;
					else item3.checked = false;
					ListItem item4 = new ListItem();
					item4.kind = 2;
					item4.data = null;
					item4.label = "\u505c";
					item4.action = 3;
					if ( (ActivityUserOverheaddoor2Guard433.this.device.doorInfo.ageByte&0x04) != 0 ) item4.checked = true;
					else item4.checked = false;
					ListItem item5 = null;
					ListItem item6 = null;
					// levelByte 2 drops actions 4 and 5; levelByte 1 picks one pair of labels for
					// them, and any other value picks the other pair.
					if ( ActivityUserOverheaddoor2Guard433.this.device.doorInfo.levelByte != 2 ){
						item5 = new ListItem();
						item5.kind = 2;
						item5.data = null;
						item5.label = ActivityUserOverheaddoor2Guard433.this.device.doorInfo.levelByte == 1 ? "\u5de6" : "\u4e0a";
						item5.action = 4;
						if ( (ActivityUserOverheaddoor2Guard433.this.device.doorInfo.ageByte&0x08) != 0 ) item5.checked = true;
						else item5.checked = false;
						item6 = new ListItem();
						item6.kind = 2;
						item6.data = null;
						item6.label = ActivityUserOverheaddoor2Guard433.this.device.doorInfo.levelByte == 1 ? "\u53f3" : "\u4e0b";
						item6.action = 5;
						if ( (ActivityUserOverheaddoor2Guard433.this.device.doorInfo.ageByte&0x10) != 0 ) item6.checked = true;
						else item6.checked = false;
					}
					// Device type 0x015E gets no rows for actions 1 and 2; the rest are always
					// added in the order 4, 3, 5.
					if ( ActivityUserOverheaddoor2Guard433.this.device.deviceTypeCode != 0x015E ){
						adapter.items.add(item2);
						adapter.items.add(item3);
					}
					if ( ActivityUserOverheaddoor2Guard433.this.device.doorInfo.levelByte != 2 ) adapter.items.add(item5);
					adapter.items.add(item4);
					if ( ActivityUserOverheaddoor2Guard433.this.device.doorInfo.levelByte != 2 ) adapter.items.add(item6);
				}
				adapter.notifyDataSetChanged();
				// Asks for the current assignment and shows a 4 s spinner with no timeout
				// listener, so the list stays usable if no reply comes.
				sendStatusRequest();
				dialog.setTimeoutListener((DialogManager.TimeoutListener) null);
				dialog.showSpinnerTimed(4000L);
			}
		}
		@Override
		public void onConnectFail(int code, GuardedConnection.SessionData node, int kind) {
			if ( node == null ) return;
			// Failures for another node or connection kind are ignored.
			if ( node.timestamp != ActivityUserOverheaddoor2Guard433.this.node.timestamp || ActivityUserOverheaddoor2Guard433.this.kind != kind ) return;
			
			// A failure stops any save in progress and empties the list; a successful reconnect
			// rebuilds it.
			stopped = true;
			if ( worker != null && worker.isAlive() ) worker.interrupt();
			if ( adapter != null ){
				adapter.items.clear();
				adapter.notifyDataSetChanged();
			}
			
			// a failure while already retrying is reported as final
			if ( connectTask != null ){
				code += 10000;
			}
			
			// Codes of 10000 or more end the screen with the alert for the base code (for example
			// 10003 shows the text for 3). Lower codes start a ConnectWaiter retry unless one is
			// already running.
			if ( code >= 10000 ){
				dialog.dismissProgress();
				dialog.setNegativeListener(dialogClickListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), code-10000));
			} else if ( connectTask == null || !connectTask.isRunning() ){
				if ( !dialog.isProgressShowing() ) dialog.showSpinner();
				long[] times = {device.macAddress};
				connectTask = new ConnectWaiter(ActivityUserOverheaddoor2Guard433.this, code, ActivityUserOverheaddoor2Guard433.this.node, ActivityUserOverheaddoor2Guard433.this.kind, times, receiveListener, connectListener);
				connectTask.start();
			}
		}
		@Override
		public void onLargeDataFail(String nounce, int code) {
		}
	};
	
	Runnable sendLoop = new Runnable() {
		@Override
		public void run() {
			// Rebuilds the action bitmask from the ticked action rows and gathers the name bytes
			// of the ticked accessory rows.
			int status = 0;
			batchIndex = 0;
			selectedCount = 0;
			sentCount = 0;
			ArrayList<byte[]> filledCodes = new ArrayList<byte[]>();
			if ( device == null ) return;
			for ( ListItem itm : adapter.items ){
				if ( itm.kind == 1 ){
					if ( itm.data != null && itm.checked ){
						filledCodes.add(itm.data.name);
						selectedCount++;
					}
				} else if ( itm.kind == 2 && itm.checked ){
					switch ( itm.action ){
						case 1: status |= 0x01; break;
						case 2: status |= 0x02; break;
						case 3: status |= 0x04; break;
						case 4: status |= 0x08; break;
						case 5: status |= 0x10; break;
						default: break;
					}
				}
			}
			boolean relayChanged = false;
			// The new bitmask is written into device right away, so the device returned on success
			// carries it; relayChanged decides whether phase 2 sends anything.
			if ( status != device.doorInfo.ageByte ){
				device.doorInfo.ageByte = (byte)status;
				relayChanged = true;
			}
			// phase 0: send sensors in batches, 1: sensors done, 2: send relays, 3: finished
			phase = 0;
			while ( !Thread.interrupted() && !stopped ){
				try {
					Thread.sleep(60L);
				} catch (InterruptedException e) {
				}
				if ( stopped ) break;
				if ( tick == 0 ){
					switch ( phase ){
						case 0: {
							// Once every ticked code is acknowledged the loop moves on; with
							// nothing ticked a single empty list (major 0) is sent instead.
							if ( selectedCount != 0 && sentCount >= selectedCount ){
								phase = 1;
								tick = 0;
								break;
							}
							NetMessage message = new NetMessage();
							message.flags = 3;
							message.flags2 = 0x4B;
							NetMessage.MatrixBlock buf = new NetMessage.MatrixBlock();
							device.storeStamp(buf.header);
							if ( filledCodes.isEmpty() ){
								buf.major = 0;
							} else {
								// The batch number is sentCount/20 and the size is what remains,
								// capped at 20; for example, sentCount 40 of 45 gives index 2 and
								// size 5.
								batchIndex = sentCount < 20 ? 0 : sentCount/20;
								batchSize = selectedCount-sentCount;
								if ( batchSize > 20 ) batchSize = 20;
								buf.major = (byte)batchSize;
								buf.minor = (byte)batchIndex;
								int size = batchSize;
								for ( int i=0, j=0; i<size; i++, j++ ){
									byte[] macData = filledCodes.get(sentCount+i);
									buf.matrix[j] = macData;
								}
							}
							message.buffer = buf.toBytes();
							message.subtype = -15;
							NetClient.getInstance().sendData(message.toBytes(), node, kind);
							AppLogger.logDebug("ActivityUserOverheaddoor2Guard433", "sensor01");
							tick++;
							break;
						}
						case 1: {
							phase = 2;
							tick = 0;
							break;
						}
						case 2: {
							// Unchanged actions skip the device update and go straight to the
							// finish phase.
							if ( !relayChanged ){
								phase = 3;
								tick = 0;
								break;
							}
							NetMessage message = new NetMessage();
							message.flags = 0x0000;
							message.flags2 = 0x1D;
							NetMessage.FullRecord2 buf = new NetMessage.FullRecord2();
							device.fillPacket(buf);
							// The record is filled from device, which already holds the new
							// ageByte, with bit 0x04 added to changeFlags.
							buf.changeFlags |= 0x04;
							message.buffer = buf.toBytes();
							message.subtype = -26;
							NetClient.getInstance().sendData(message.toBytes(), node, kind);
							AppLogger.logDebug("ActivityUserOverheaddoor2Guard433", "relays");
							tick++;
							break;
						}
						case 3: {
							// Posts the result to the UI thread and stops the loop; phase 3 means
							// success and any other phase a cancel.
							handler.sendEmptyMessage(0);
							stopped = true;
							tick++;
							break;
						}
						default: {
							handler.sendEmptyMessage(1);
							stopped = true;
							tick++;
							break;
						}
					}
				} else {
					tick++;
				}
				// Wraps the counter so the current phase's packet is resent when no
				// acknowledgement has reset tick.
				if ( tick > 40 ){
					tick = 0;
				}
			}
		}
	};
	
	/**
	 * Sends a request with the same header as the sensor batches and an empty list; the answer
	 * arrives as sub-code 0x4E or 0x4F in receiveListener.
	 */
	private void sendStatusRequest(){
		if ( kind == 0 ) return;
		NetMessage message = new NetMessage();
		message.flags = 3;
		message.flags2 = 0x4D;
		NetMessage.MatrixBlock buf = new NetMessage.MatrixBlock();
		device.storeStamp(buf.header);
		message.buffer = buf.toBytes();
		message.subtype = -15;
		NetClient.getInstance().sendData(message.toBytes());
	}
	
	/**
	 * Installed only for the 15 s spinner of a save, so a save that never gets its final reply
	 * ends in the timeout alert.
	 */
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			dialog.dismissProgress();
			dialog.setNegativeListener(dialogClickListener);
			dialog.setNeutralListener(null);
			dialog.setPositiveListener(null);
			dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ( v.getId() ){
				case R.id.imgBack_user_common_list: {
					ActivityUserOverheaddoor2Guard433.this.onBackPressed();
					break;
				}
				case R.id.imgTool2_user_common_list: {
					ActivityUserOverheaddoor2Guard433.this.setResult(-77); finish();
					break;
				}
				case R.id.imgTool3_user_common_list: {
					// Any earlier worker is interrupted and waited out before the shared state is
					// reset, so two loops never drive the same counters.
					if ( worker != null && worker.isAlive() ){
						worker.interrupt();
						stopped = true;
						while ( worker.isAlive() ){}
					}
					worker = null;
					stopped = false;
					tick = 0;
					phase = 0;
					worker = new Thread(sendLoop);
					worker.start();
					dialog.setTimeoutListener(timeoutListener);
					dialog.showSpinnerTimed(15000L);
					break;
				}
				default: break;
			}
		}
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			ListItem item = adapter.items.get(arg2);
			// Header rows (kind 0) return before the list is refreshed; accessory rows just
			// toggle.
			switch ( item.kind ){
				case 1: {
					if ( !item.checked ) item.checked = true;
					else item.checked = false;
					break;
				}
				case 2: {
					if ( !item.checked ){
						// actions 3, 4 and 5 are mutually exclusive
						if ( item.action == 3 || item.action == 4 || item.action == 5 ){
							ListItem item3 = null;
							ListItem item4 = null;
							ListItem item5 = null;
							for ( int i=0, size=adapter.items.size(); i<size; i++ ){
								ListItem itemx = adapter.items.get(i);
								if ( itemx.kind == 2 && itemx.action>=3 ){
									if ( itemx.action == 3 ){ item3 = itemx; }
									else if ( itemx.action == 4 ){ item4 = itemx; }
									else if ( itemx.action == 5 ){ item5 = itemx; }
									else if ( item3 != null && item4 != null && item5 != null ) break;
								}
							}
							if ( item3 != null && item3.equals(item) ){
								item3.checked = true;
								if ( item4 != null ) item4.checked = false;
								if ( item5 != null ) item5.checked = false;
							} else if ( item4 != null && item4.equals(item) ){
								item3.checked = false;
								item4.checked = true;
								item5.checked = false;
							} else if ( item5 != null && item5.equals(item) ){
								item3.checked = false;
								item4.checked = false;
								item5.checked = true;
							}
						} else {
							item.checked = true;
						}
					} else {
						item.checked = false;
					}
					break;
				}
				default: return;
			}
			adapter.notifyDataSetChanged();
		}
	};
	
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
		// Every alert button closes the screen with result -77.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityUserOverheaddoor2Guard433.this.setResult(-77); finish();
		}
	};
	
	/**
	 * One list row: kind 0 is a header, kind 1 an accessory (data set), and kind 2 an action whose
	 * action value 1 to 5 selects a bit of ageByte.
	 */
	public class ListItem {
		
		public int kind;
		public NetMessage.AccessoryInfo data;
		
		public String label;
		
		public int action;
		
		
		boolean checked;
		
	}
	
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		
		public ArrayList<ListItem> items;
		
		public ItemAdapter(Context context, ArrayList<ListItem> itemlist){
			inflater = LayoutInflater.from(context);
			items = itemlist;
			if ( items == null ) items = new ArrayList<ListItem>();
		}
		
		public int getCount(){
			return items.size();
		}

		public Object getItem(int position){
			return items.get(position);
		}
		
		public long getItemId(int position){
			return position;
		}
		
		@SuppressLint({ "InflateParams", "ViewHolder" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = items.get(position);
			View rowView;
			ViewHolder holder = null;
			// Rows are inflated anew on every call; header rows come from createLabelView and are
			// tagged with a null holder.
			if ( item.kind != 0 ){
				rowView = inflater.inflate(R.layout.item_hgboxwa_setting_setguard, parent, false);
				holder = new ViewHolder();
				holder.labelView = (TextView) rowView.findViewById(R.id.txtHGSetG_user_hgboxwa_setting_setguard);
				holder.checkView = (ImageView) rowView.findViewById(R.id.imgHGSetG_user_hgboxwa_setting_setguard);
				holder.labelView.setTextColor(Color.BLACK);
				holder.labelView.setText(item.label);
				if ( item.checked ) holder.checkView.setImageResource(R.drawable.img_checkbox2_c);
				else holder.checkView.setImageResource(R.drawable.img_checkbox1_u);
			} else {
				rowView = createLabelView(item.label);
			}
			rowView.setTag(holder);
			return rowView;
		}
		
		class ViewHolder {
			TextView labelView;
			ImageView checkView;
		}
		
	}
	
	@SuppressLint("RtlHardcoded")
	public TextView createLabelView(String label){
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView tx = new TextView(this);
		tx.setLayoutParams(param);
		tx.setTextSize(20.0f);
		tx.setGravity(Gravity.CENTER_VERTICAL);
		// Leading spaces indent the header text, since the view sets no padding.
		tx.setText("            "+label);
		return tx;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of -77 or lower are passed on to this screen's own caller; any other result
		// clears resumed so the next onResume reconnects.
		if ( resultCode <= -77 ){
			setResult(resultCode); finish();
		} else {
			resumed = false;
		}
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	@Override
    @SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_list);
		
		Intent in = getIntent();
		node = (GuardedConnection.SessionData)in.getSerializableExtra("NODE");
		kind = in.getIntExtra("KIND", 0);
		device = (DeviceRecord)in.getSerializableExtra("DEVICE");
		// Without a DEVICE extra a default record of type 337 is used.
		if ( device == null ) device = new DeviceRecord((short) 337);
		
		
		listView = (ListView) findViewById(R.id.listviewMain_user_common_list);
		txtTitle = (TextView) findViewById(R.id.txtTitle_user_common_list);
		imgBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
		imgTool2 = (ImageView) findViewById(R.id.imgTool2_user_common_list);
		imgTool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);
		
		txtTitle.setText(getString(R.string.act_setup_init_guardtitle));
		
		imgTool2.setImageResource(R.drawable.img_home);
		imgTool3.setImageResource(R.drawable.img_sure);
		
		resumed = false;
		
		dialog = new DialogManager(this);
		dialog.setNegativeListener(dialogClickListener);
		
		foreground = new Receive_Foreground(this);
		
		adapter = new ItemAdapter(getApplicationContext(), null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		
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
		dialog.dismissProgress();
		stopped = true;
		if ( worker != null && worker.isAlive() ) worker.interrupt();
		// Leaving the screen always drops the connection, stops a save in progress and stops any
		// pending reconnect attempt.
		if ( kind != 0 ) NetClient.getInstance().disconnect();
        foreground.unregister();
        if ( connectTask != null ){
			connectTask.stop();
			connectTask = null;
		}
        dialog.dismissAlert();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A second resume with no child result in between closes the screen with -77, so returning
		// from the background does not reopen it.
		if ( resumed ){
			setResult(-77); finish(); return;
		} else {
			resumed = true;
		}
		foreground.register();
		if ( kind != 0 ){
			long[] times = {device.macAddress};
			NetClient.getInstance().connect(getApplicationContext(), node, kind, times, receiveListener, connectListener);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
    	public void handleMessage(Message msg){
			switch ( msg.what ){
				case 0: {
					dialog.dismissProgress();
					if ( worker != null && worker.isAlive() ){
						worker.interrupt();
						stopped = true;
					}
					
					Intent in = new Intent();
					in.putExtra("DEVICE", device);
					setResult(RESULT_OK, in);
					break;
				}
				case 1: {
					dialog.dismissProgress();
					if ( worker != null && worker.isAlive() ){
						worker.interrupt();
						stopped = true;
					}
					
					setResult(RESULT_CANCELED);
					break;
				}
				default: return;
			}
			finish();
		}
	};
}
