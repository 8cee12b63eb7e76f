/*
 * Shows a device's event history for a chosen date range and lets the user play back camera
 * recordings around a listed event. onResume connects through NetClient. onConnectComplete opens
 * up to four HiCamera sessions and starts searchRunnable on a worker thread, which sends the
 * history request and resends it while it waits. dataCallback turns each matching reply into
 * HistoryItem rows sorted newest first; a reply with sub_code 0 stops the thread and closes the
 * loading dialog. The camera callbacks collect each camera's recording list, and tapping a row
 * picks the recording that covers that event for a context menu that opens playback. The worker
 * thread and the callbacks share retryCount, stopRequested, the two calendars and the adapter's
 * list with the UI code.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NetworkUtils;
import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHicameraUsePlaybackPlay;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.utility.PhoneNumberFormatter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * The DEVICE extra must be present, because onResume and the search thread read its fields
 * directly. The four camera extras may be absent.
 */
public class ActivityUserHGBoxWAHistory extends Activity {

	/**
	 * Session taken from the NODE extra and replaced on each successful connect. onConnectFail
	 * compares its timestamp to ignore failures that belong to other sessions.
	 */
	GuardedConnection.SessionData			node;
	/**
	 * kind filters incoming data in onRecv and is overwritten by the connect mode. retryCount is
	 * the search loop's tick counter, where 0 means send on the next pass; the UI and the reply
	 * handler reset it or lower it.
	 */
	private int								kind, retryCount;
	/**
	 * device is the unit whose history is requested. Each deviceCamera slot may be null, and then
	 * its matching camera stays null and is skipped everywhere.
	 */
	private DeviceRecord					device, deviceCamera0, deviceCamera1, deviceCamera2, deviceCamera3;
	/**
	 * When present, its first 11 bytes, zero padded, fill the request's reserved field.
	 */
	private byte[]							accId;
	/**
	 * Built from the local IP string in onCreate and sent with each request. It stays 0 when that
	 * lookup returns null, and replies whose stamp differs are dropped.
	 */
	private long							userId;
	/**
	 * Reconnect waiter started after a connect failure. While it is non-null, onConnectFail treats
	 * the next failure as final and shows the error instead of retrying.
	 */
	private ConnectWaiter					pendingConnect;
	HiCamera								camera0, camera1, camera2, camera3;
	/**
	 * recordsN holds camera N's last complete recording list. pendingRecordsN gathers entries
	 * across packets until a packet with the end flag publishes them.
	 */
	ArrayList<PlaybackRecord>				records0, records1, records2, records3, pendingRecords0, pendingRecords1, pendingRecords2, pendingRecords3;
	/**
	 * For each camera, the recording covering the last tapped event, or null. updateSelection sets
	 * them; the menu builder and onContextItemSelected read them.
	 */
	PlaybackRecord							selected0, selected1, selected2, selected3;
	/**
	 * Bound both the box history request and the camera list requests. The pickers change only
	 * their date fields, so the time of day set in onCreate is kept.
	 */
	private Calendar						startCalendar, endCalendar;
	ListView								listView;
	TextView								startDateView, endDateView;
	private HistoryAdapter					adapter;
	private Thread							historyThread;
	/**
	 * resumedOnce makes a second resume finish the screen. ownsAppSession records that this
	 * activity initialised HiCamManager. pickingEnd selects which calendar the date dialog edits.
	 * pickerActive lets one date callback act per opened dialog. contextMenuOpen chooses the
	 * camera menu over the nickname menu. stopRequested tells the search loop to return.
	 */
	private boolean							resumedOnce, ownsAppSession, pickingEnd, pickerActive, contextMenuOpen, stopRequested;
	private DialogHelper					loadingDialog;
	private Receive_Foreground				foregroundReceiver;
	/**
	 * Last orientation seen; it stays -1 until the first configuration change.
	 */
	private int								orientation = -1;
	/**
	 * nameStore keeps nicknames keyed by the row's id string. nameMap caches them in memory:
	 * replies fill it, editName updates it, and getView reads it.
	 */
	private AppDatabase						nameStore;
	private HashMap<String, String>			nameMap;

	// ------------------------------------------------------------------------------
	public class HistoryItem {
		
		/**
		 * timeText is the formatted reply time shown in the row. event keeps the raw DateTime so
		 * recordings can be matched to it, and timeMillis orders the list.
		 */
		public String timeText;
		public NetMessage.DateTime event;
		public long timeMillis;
		public String actionText;
		/**
		 * displayName starts as the id string and is replaced by a cached nickname at display
		 * time. deviceId keeps the raw string used as the nickname key.
		 */
		public String displayName;
		public String byName;
		public String deviceId;
		/**
		 * True only when the id normalises to a non-empty phone number. It gates both the nickname
		 * lookup in getView and the rename action in the context menu.
		 */
		public boolean hasCustomName = false;
		
	}
	
	/**
	 * Besides this class, the reply handler, the posted clear in searchRunnable, editName and
	 * onConnectFail change items directly, and each follows the change with notifyDataSetChanged.
	 */
	public class HistoryAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		public ArrayList<HistoryItem> items;
		
		public HistoryAdapter(Context context) {
			this(context, null);
		}
		
		/**
		 * A null list is replaced by a new empty one, so items is never null.
		 */
		public HistoryAdapter(Context context, ArrayList<HistoryItem> listItem) {
			this.inflater = LayoutInflater.from(context);
			if(listItem == null) {
				this.items = new ArrayList<HistoryItem>();
			} else {
				this.items = listItem;
			}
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
		
		/**
		 * Inflates a row only when no recycled view is passed in, and caches its four TextViews in
		 * a ViewHolder kept as the view's tag.
		 */
		@SuppressLint({"InflateParams", "ViewHolder"})
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			ViewHolder viewholder = null;
			if(view == null) {
				view = inflater.inflate(R.layout.item_hgboxwa_history, parent, false);
				viewholder = new ViewHolder();
				viewholder.timeView   = (TextView) view.findViewById(R.id.txtTime_historylist);
				viewholder.actionView = (TextView) view.findViewById(R.id.txtAction_historylist);
				viewholder.messageView = (TextView) view.findViewById(R.id.txtMessage_historylist);
				viewholder.eventView = (TextView) view.findViewById(R.id.txtEvent_historylist);
				view.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) view.getTag();
			}
			
			// If the position no longer exists in items, the trace is printed and the view is
			// returned unchanged.
			try {
				
				HistoryItem historyItem = items.get(position);

				// The nickname is applied when the row is drawn, so a name cached after the item
				// was built still shows. Null or empty cached names leave displayName as it is.
				if (historyItem.hasCustomName) {
					String customName = nameMap.get(historyItem.deviceId);
					if (customName != null && !customName.isEmpty()) {
						historyItem.displayName = customName;
					}
				}

				// 時間
				viewholder.timeView.setText(historyItem.timeText);
				// 動作
				viewholder.actionView.setText(historyItem.actionText);
				// 訊息
				viewholder.messageView.setText(historyItem.displayName);
				// 事件
				viewholder.eventView.setText(historyItem.byName);

				// 特別色彩顯示
				int idxRed                 = historyItem.byName.indexOf("公司收訊測試_FF");	// 紅色
				int idxGreen               = historyItem.byName.indexOf("公司收訊測試_7F");	// 綠色
				int idxBlue                = historyItem.byName.indexOf("公司收訊測試_BF");	// 藍色

				// Every branch sets all four colours because rows are recycled; without the black
				// default, a reused row would keep the colour of the row it showed before. Markers
				// are tested red, green, then blue, so a name holding several gets the first that
				// matches.
				if ( idxRed >= 0) {
					viewholder.timeView.setTextColor(  Color.RED);
					viewholder.actionView.setTextColor(Color.RED);
					viewholder.messageView.setTextColor(Color.RED);
					viewholder.eventView.setTextColor( Color.RED);
				} else if ( idxGreen >= 0 ) {
					viewholder.timeView.setTextColor(  Color.GREEN);
					viewholder.actionView.setTextColor(Color.GREEN);
					viewholder.messageView.setTextColor(Color.GREEN);
					viewholder.eventView.setTextColor( Color.GREEN);
				} else if ( idxBlue >= 0 ) {
					viewholder.timeView.setTextColor(  Color.BLUE);
					viewholder.actionView.setTextColor(Color.BLUE);
					viewholder.messageView.setTextColor(Color.BLUE);
					viewholder.eventView.setTextColor( Color.BLUE);
				} else {
					viewholder.timeView.setTextColor(  Color.BLACK);
					viewholder.actionView.setTextColor(Color.BLACK);
					viewholder.messageView.setTextColor(Color.BLACK);
					viewholder.eventView.setTextColor( Color.BLACK);
				}
				
			} catch ( IndexOutOfBoundsException e ) {
				e.printStackTrace();
			}
			
			return view;
			
		}
		
		/**
		 * Holds the row's four text views so getView avoids repeated findViewById lookups.
		 */
		class ViewHolder {
			TextView timeView;
			TextView actionView;
			TextView messageView;
			TextView eventView;
		}
		
	}

	// ------------------------------------------------------------------------------
	class PlaybackRecord {
		
		/**
		 * info is the parsed entry. rawInfo is the exact byte slice it came from, passed unchanged
		 * to the playback screen. offset is the percentage into the recording, set by
		 * updateSelection.
		 */
		public VelreViaDefines.HI_P2P_FILE_INFO info;
		public int offset;
		public byte[] rawInfo;
		
		public PlaybackRecord(VelreViaDefines.HI_P2P_FILE_INFO info, byte[] rawInfo) {
			this.info = info;
			this.rawInfo = rawInfo;
		}
		
	}

	// Sends the history request, then keeps counting while waiting for the replies
	Runnable searchRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Each pass sleeps about 50 ms. The loop returns when the thread's interrupt flag is
			// set or stopRequested is true.
			while (true) {
				if (Thread.interrupted()) {
					return;
				}
				if (stopRequested) {
					return;
				}
				// A counter of 0 sends at once. Afterward the counter runs 1, 2, … up to 801, is
				// reset to 0, and the next pass resends. With no replies that is about 801 passes
				// × 50 ms ≈ 40 s between sends.
				if (retryCount == 0) {
					NetMessage message = new NetMessage();
					message.flags  = (byte) 0x00;
					message.flags2 = (byte) 0xB6;	// 0xB6= 履歷資料請求
					// 內容
					NetMessage.StatusBlock2 historyRequest = new NetMessage.StatusBlock2();
					// Copies device.sequence, macAddress, kind and deviceTypeCode into the
					// header's sessionId, timestamp, flags and port fields, as they are named
					// here.
					historyRequest.header.sessionId = device.sequence;
					historyRequest.header.timestamp  = device.macAddress;
					historyRequest.header.flags     = device.kind;
					historyRequest.header.port    = device.deviceTypeCode;

					// Carries userId so that onRecv can match replies by their stamp field.
					historyRequest.timestamp    = userId;
					// Calendar.MONTH is zero-based, so the +1 yields 1 to 12. The start date's
					// three remaining fields are sent as 0.
					historyRequest.code         = (short) startCalendar.get(Calendar.YEAR);
					historyRequest.level        = (byte) (startCalendar.get(Calendar.MONTH) + 1);
					historyRequest.mode         = (byte) startCalendar.get(Calendar.DAY_OF_MONTH);
					historyRequest.flagA        = 0;
					historyRequest.flagB        = 0;
					historyRequest.flagC        = 0;
					historyRequest.count        = (short) endCalendar.get(Calendar.YEAR);
					historyRequest.typeA        = (byte) (endCalendar.get(Calendar.MONTH) + 1);
					historyRequest.typeB        = (byte) endCalendar.get(Calendar.DAY_OF_MONTH);
					// Fixed values go in these three fields whatever time of day endCalendar
					// holds.
					historyRequest.typeC        = 0x17;
					historyRequest.typeD        = 0x3B;
					historyRequest.typeE        = 0x3B;
					if (accId != null) {
						// Arrays.copyOf truncates or zero-pads to exactly 11 bytes. When accId is
						// null, reserved keeps whatever toBytes uses by default.
						historyRequest.reserved = Arrays.copyOf(accId, 11);
					}
					message.buffer = historyRequest.toBytes();
					message.subtype = 0x36;
					
					// The list is cleared at each send, so a resend after the wrap rebuilds it
					// from the new replies. The clear is posted to the main thread, where the
					// replies are added, ahead of the send.
					handler.post(new Runnable() {
						@Override
						public void run() {
							adapter.items.clear();
							adapter.notifyDataSetChanged();
						}
					});
					// No reply is awaited here. Only the counter decides when the request goes out
					// again.
					NetClient.getInstance().sendData(message.toBytes());
					AppLogger.logInfo("ActivityUserHGBoxWAHistory", "send history");
					
					
					// Moving the counter off 0 stops the next pass from sending again at once.
					retryCount++;
				} else {
					if (retryCount > 800) {
						retryCount = 0;
					} else {
						retryCount++;
					}
				}
				// Checked again after the send, so a stop requested meanwhile ends the loop
				// without a final sleep.
				if (stopRequested) {
					break;
				}
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	};

	NetClient.RecvListener dataCallback = new NetClient.RecvListener() {
		
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int param) {
			// Data for another connection kind is ignored. Kinds 1 and 3 also need a node.
			if (kind != ActivityUserHGBoxWAHistory.this.kind) {
				return;
			}
			if ((kind == 1) & (node == null)) {
				return;
			}
			if ((kind == 3) & (node == null)) {
				return;
			}

			// Only data whose bytes 1 and 2 are 0x00 and 0xB7 is parsed; all other traffic passes
			// through untouched.
			if( (data != null) && (data.length > 2) && (data[1] == (byte) 0x00) && (data[2] == (byte) 0xB7) ) {
				NetMessage message = new NetMessage(data);
				NetMessage.ItemListRecord historyReply = new NetMessage.ItemListRecord();
				historyReply.fromBytes(message.buffer);
				// A stamp that differs from userId marks a reply to another client, so it adds
				// nothing.
				if (historyReply.stamp != userId) {
					return;
				}
				if (adapter == null) {
					return;
				}
				// Each matching reply moves the counter back 10 ticks, about 500 ms, which delays
				// the resend while replies keep arriving. At 10 or below the counter is left
				// alone.
				if (retryCount > 10) {
					retryCount -= 10;
				}
				// sub_code 0 ends the search. The thread is interrupted and flagged to stop, and
				// handler message 0 dismisses the loading dialog.
				if (historyReply.sub_code == 0) {
					if (historyThread != null) {
						historyThread.interrupt();
						stopRequested = true;
						historyThread = null;
					}
					handler.sendEmptyMessage(0);
				} else {
					// Reads at most sub_code entries and never past the array. For example,
					// sub_code 5 with 3 items reads 3.
					for (int i = 0; (historyReply.items != null) && (i < historyReply.items.length) && (i < historyReply.sub_code); i++) {
						HistoryItem newItem = new HistoryItem();
											// The year is unpadded. The other fields are
											// zero-padded to two digits with Locale.US, so the
											// digits are ASCII; month 3 becomes "03".
											newItem.timeText = Short.toString(historyReply.items[i].dateTime.year) + "/" + String.format(Locale.US, "%02d", historyReply.items[i].dateTime.month) + "/"
															 + String.format(Locale.US, "%02d", historyReply.items[i].dateTime.day) + " "
															 + String.format(Locale.US, "%02d", historyReply.items[i].dateTime.hour) + ":"
															 + String.format(Locale.US, "%02d", historyReply.items[i].dateTime.minute) + ":"
															 + String.format(Locale.US, "%02d", historyReply.items[i].dateTime.second);
											newItem.event    = historyReply.items[i].dateTime.copy();
											newItem.timeMillis = historyReply.items[i].dateTime.toMillis();
											newItem.byName     = NetworkUtils.bytesToString(historyReply.items[i].eventName);
											// Both fields start as the same string decoded from
											// the entry's phone bytes.
											newItem.deviceId   = newItem.displayName =  NetworkUtils.bytesToString(historyReply.items[i].phone);
											// Maps the signed action byte to a label. A continue
											// inside this switch continues the for loop, so codes
											// 0x1D, 0x1E, 0x1F, 0x21 and unknown codes add no row
											// while nearbyEnabled is false.
											switch (historyReply.items[i].action) {
												case 0x01:
													newItem.actionText = "區域一警報"; break;
												case 0x02:
													newItem.actionText = "區域二警報"; break;
												case 0x03:
													newItem.actionText = "低電量警報"; break;
												case 0x04:
													newItem.actionText = "全區警報"; break;
												case 0x05:
													newItem.actionText = "感應器連動"; break;
												case 0x06:
													newItem.actionText = "開關被打開"; break;
												case 0x07:
													newItem.actionText = "開關被關閉"; break;
												case 0x08:
													newItem.actionText = "開關復歸"; break;
												case 0x09:
													newItem.actionText = "SOS按鈕觸發"; break;
												case 0x0A:
													newItem.actionText = "防拆警報"; break;
												case 0x0B:
													newItem.actionText = "新增配件"; break;
												case 0x0C:
													newItem.actionText = "刪除配件"; break;
												case 0x0D:
													newItem.actionText = "新增攝影機"; break;
												case 0x0E:
													newItem.actionText = "刪除攝影機"; break;
												case 0x0F:
													newItem.actionText = "災害警報"; break;
												case 0x10:
													newItem.actionText = "設定全區佈防"; break;
												case 0x11:
													newItem.actionText = "新增中繼器"; break;
												case 0x12:
													newItem.actionText = "刪除中繼器"; break;
												case 0x13:
													newItem.actionText = "門被打開"; break;
												case 0x14:
													newItem.actionText = "門被關閉"; break;
												case 0x15:
													newItem.actionText = "門被鎖定"; break;
												case 0x16:
													newItem.actionText = "門被解除鎖定"; break;
												case 0x17:
													newItem.actionText = "區域三警報"; break;
												case 0x18:
													newItem.actionText = "區域四警報"; break;
												case 0x19:
													newItem.actionText = "連線異常"; break;
												case 0x1A:
													newItem.actionText = "連線回復"; break;
												case 0x1B:
													newItem.actionText = "解除災害警報"; break;
												case 0x1C:
													newItem.actionText = "解除SOS按鈕觸發"; break;
												case 0x1D:
													if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
														newItem.actionText = "警報觸發";
													} else {
														continue;
													}
													break;
												case 0x1E:
													if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
														newItem.actionText = "警報解除";
													} else {
														continue;
													}
													break;
												case 0x1F:
													if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
														newItem.actionText = "防拆解除";
													} else {
														continue;
													}
													break;
												case 0x20:
													newItem.actionText = "設定區域一佈防"; break;
												case 0x21:
													if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
														newItem.actionText = "電量充足";
													} else {
														continue;
													}
													break;
												case 0x22:
													newItem.actionText = "門被停止"; break;
												case 0x23:
													newItem.actionText = "未佈防通知"; break;
												case 0x24:
													newItem.actionText = "電池狀態回復"; break;
												case 0x25:
													newItem.actionText = "防拆警報回復"; break;
												case 0x26:
													newItem.actionText = "未關門提醒"; break;
												case 0x27:
													newItem.actionText = "來客通知"; break;
												case 0x28:
													newItem.actionText = "火災警報"; break;
												case 0x29:
													newItem.actionText = "瓦斯警報"; break;
												case 0x2A:
													newItem.actionText = "淹水警報"; break;
												case 0x2B:
													newItem.actionText = "狀態變化通知"; break;
												case 0x30:
													newItem.actionText = "設定區域二佈防"; break;
												case 0x50:
													newItem.actionText = "設定全區佈防失敗"; break;
												case 0x5F:
													newItem.actionText = "設定全區佈防失敗"; break;
												case 0x60:
													newItem.actionText = "設定區域一佈防失敗"; break;
												case 0x6F:
													newItem.actionText = "設定區域一佈防失敗"; break;
												case 0x70:
													newItem.actionText = "設定區域二佈防失敗"; break;
												case 0x7F:
													newItem.actionText = "設定區域二佈防失敗"; break;
												// Codes from 0x80 up need a (byte) cast to match the
												// signed action byte.
												case (byte) 0x80:
													newItem.actionText = "設定區域三佈防"; break;
												case (byte) 0x8F:
													newItem.actionText = "設定區域三佈防失敗"; break;
												case (byte) 0x90:
													newItem.actionText = "設定區域四佈防"; break;
												case (byte) 0x9F:
													newItem.actionText = "設定區域四佈防失敗"; break;
												case (byte) 0xA0:
													newItem.actionText = "設定區域三佈防失敗"; break;
												case (byte) 0xB0:
													newItem.actionText = "設定區域四佈防失敗"; break;
												case (byte) 0x40:
													newItem.actionText = "撤防"; break;
												case (byte) 0x41:
													newItem.actionText = "區域一撤防"; break;
												case (byte) 0x42:
													newItem.actionText = "區域二撤防"; break;
												case (byte) 0x43:
													newItem.actionText = "區域三撤防"; break;
												case (byte) 0x44:
													newItem.actionText = "區域四撤防"; break;
												default:
													if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
														// An unknown code is printed as a signed decimal, so
														// 0xC0 shows as -64.
														newItem.actionText = "未定義旗標:" + Byte.toString(historyReply.items[i].action);
													} else {
														continue;
													}
													break;
											}

											// Only ids that normalise to a non-empty number can
											// carry a nickname. The first stored entry's non-empty
											// nickname is cached. An existing nameMap entry is
											// left as it is when the store returns none.
											if( !(PhoneNumberFormatter.normalizePhoneNumber(newItem.deviceId, -1)).equals("")  ){
												newItem.hasCustomName = true;
												AppDatabase.UserPhone[] userList = nameStore.queryUserPhones(newItem.deviceId);
												if ((userList != null) && (userList.length > 0) && (! userList[0].nickname.isEmpty())) {
													nameMap.put(newItem.deviceId, userList[0].nickname);
												}
											}else{
												newItem.hasCustomName = false;
											}

											// The list is re-sorted after every added item, so it
											// stays newest first even when replies arrive out of
											// order.
											adapter.items.add(newItem);
											Collections.sort(adapter.items, new Comparator<HistoryItem>() {
														@Override
														public int compare(HistoryItem lhs, HistoryItem rhs) {
															// Compares by sign instead of casting the long
															// difference to int, which could overflow. For
															// example, lhs 1000 and rhs 2000 give diff 1000, so
															// the result is +1 and lhs sorts after rhs.
															long diff = rhs.timeMillis - lhs.timeMillis;
														if (diff == 0) {
															return 0;
														} else if (diff > 0) {
															return +1;
														} else {
															return -1;
														}
														}
													});
						}
			    	}
				// Redraws once for each matching reply, including the sub_code 0 reply.
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onLargeDataRecv(String clientIp, int kind, byte[] data) {
		}
		
	};

	ICameraIOSessionCallback camera0Callback = new ICameraIOSessionCallback() {
		
		@Override
		public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int avChannel) {
			switch (type) {
				case 8193:
				case 16685:
				case 16701:
				case 16729:
					if (data.length < 12) {
						return;
					}
					byte endFlag = data[8];
					byte count = data[9];
					// count is a signed byte, so values 128 to 255 read as negative and are
					// dropped along with 0. Such a packet also skips the end-flag publish below.
					if (count <= 0) {
						return;
					}
					for (int i = 0; i < count; i++) {
						int size = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
						// Entry i spans bytes 12+i·S up to 12+(i+1)·S. If sizeof() returned 40,
						// with count 3 and 100 bytes, entries 0 and 1 fit (52 and 92) and entry 2
						// (132) stops the loop.
						if (12 + (i + 1) * size > data.length) {
							break;
						}
						// Each record gets its own copy, so it stays valid after the packet buffer
						// is reused and can be sent as is to playback.
						byte[] copy = new byte[size];
						System.arraycopy(data, 12 + i * size, copy, 0, size);
						VelreViaDefines.HI_P2P_FILE_INFO item = new VelreViaDefines.HI_P2P_FILE_INFO(copy);
						PlaybackRecord newRecord = new PlaybackRecord(item, copy);
						pendingRecords0.add(newRecord);
					}
					// A packet with end flag 1 replaces the published list with everything
					// gathered so far. Packets without it only add to pendingRecords0.
					if (endFlag == 1) {
						records0.clear();
						if (!pendingRecords0.isEmpty()) {
							records0.addAll(pendingRecords0);
							pendingRecords0.clear();
						}
					}
				}
			}
			
		@Override
		public void receiveSessionState(HiCamera camera, int resultCode) {
			switch (resultCode) {
			case 4:
				requestHistory(camera0, startCalendar, endCalendar);
			}
		}

	};
	
	ICameraIOSessionCallback camera1Callback = new ICameraIOSessionCallback() {

		@Override
		public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int avChannel) {
			switch (type) {
			case 8193:
			case 16685:
			case 16701:
			case 16729:
				if (data.length < 12) {
					return;
				}
				byte endFlag = data[8];
				byte count = data[9];
				if (count <= 0) {
					return;
				}
				for (int i = 0; i < count; i++) {
					int size = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
					if (12 + (i + 1) * size > data.length) {
						break;
					}
					byte[] copy = new byte[size];
					System.arraycopy(data, 12 + i * size, copy, 0, size);
					VelreViaDefines.HI_P2P_FILE_INFO item = new VelreViaDefines.HI_P2P_FILE_INFO(copy);
					PlaybackRecord newRecord = new PlaybackRecord(item, copy);
					pendingRecords1.add(newRecord);
				}
				if (endFlag == 1) {
					records1.clear();
					if (!pendingRecords1.isEmpty()) {
						records1.addAll(pendingRecords1);
						pendingRecords1.clear();
					}
				}
			}
		}

		@Override
		public void receiveSessionState(HiCamera camera, int resultCode) {
			switch (resultCode) {
			case 4:
				requestHistory(camera1, startCalendar, endCalendar);
			}
		}

	};
	
	ICameraIOSessionCallback camera2Callback = new ICameraIOSessionCallback() {

		@Override
		public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int avChannel) {
			switch (type) {
			case 8193:
			case 16685:
			case 16701:
			case 16729:
				if (data.length < 12) {
					return;
				}
				byte endFlag = data[8];
				byte count = data[9];
				if (count <= 0) {
					return;
				}
				for (int i = 0; i < count; i++) {
					int size = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
					if (12 + (i + 1) * size > data.length) {
						break;
					}
					byte[] copy = new byte[size];
					System.arraycopy(data, 12 + i * size, copy, 0, size);
					VelreViaDefines.HI_P2P_FILE_INFO item = new VelreViaDefines.HI_P2P_FILE_INFO(copy);
					PlaybackRecord newRecord = new PlaybackRecord(item, copy);
					pendingRecords2.add(newRecord);
				}
				if (endFlag == 1) {
					records2.clear();
					if (!pendingRecords2.isEmpty()) {
						records2.addAll(pendingRecords2);
						pendingRecords2.clear();
					}
				}
			}
		}

		@Override
		public void receiveSessionState(HiCamera camera, int resultCode) {
			switch (resultCode) {
			case 4:
				requestHistory(camera2, startCalendar, endCalendar);
			}
		}

	};
	
	ICameraIOSessionCallback camera3Callback = new ICameraIOSessionCallback() {

		@Override
		public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int avChannel) {
			switch (type) {
			case 8193:
			case 16685:
			case 16701:
			case 16729:
				if (data.length < 12) {
					return;
				}
				byte endFlag = data[8];
				byte count = data[9];
				if (count <= 0) {
					return;
				}
				for (int i = 0; i < count; i++) {
					int size = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
					if (12 + (i + 1) * size > data.length) {
						break;
					}
					byte[] copy = new byte[size];
					System.arraycopy(data, 12 + i * size, copy, 0, size);
					VelreViaDefines.HI_P2P_FILE_INFO item = new VelreViaDefines.HI_P2P_FILE_INFO(copy);
					PlaybackRecord newRecord = new PlaybackRecord(item, copy);
					pendingRecords3.add(newRecord);
				}
				if (endFlag == 1) {
					records3.clear();
					if (!pendingRecords3.isEmpty()) {
						records3.addAll(pendingRecords3);
						pendingRecords3.clear();
					}
				}
			}
		}

		@Override
		public void receiveSessionState(HiCamera camera, int resultCode) {
			switch (resultCode) {
			case 4:
				requestHistory(camera3, startCalendar, endCalendar);
			}
		}

	};

	// Asks the camera for its recording list, using the newest command it supports
	private void requestHistory(HiCamera camera, Calendar start, Calendar end) {
		// An empty camera slot sends nothing.
		if (camera == null) {
			return;
		}
		// Command support is checked in the order 16729, 16701, 16685, and 8193 is used when none
		// is reported. Only 16729 passes 0 as the last argument; the others pass 1. All four types
		// are parsed by the camera callbacks.
		if (camera.getCommandFunction(16729)) {
			camera.sendIOCtrl(16729, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(
							0, start.getTimeInMillis(), end.getTimeInMillis(), (byte) (0), 0));
		} else if (camera.getCommandFunction(16701)) {
			camera.sendIOCtrl(16701, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(
							0, start.getTimeInMillis(), end.getTimeInMillis(), (byte) (0), 1));
		} else if (camera.getCommandFunction(16685)) {
			camera.sendIOCtrl(16685, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(
							0, start.getTimeInMillis(), end.getTimeInMillis(), (byte) (0), 1));
		} else {
			camera.sendIOCtrl(8193, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(
							0, start.getTimeInMillis(), end.getTimeInMillis(), (byte) (0), 1));
		}
	}

	/**
	 * Index of the row being renamed. The OK handler reads the item from it when the button is
	 * pressed.
	 */
	private int editPosition = -1;
	private void editName(final int position) {
		editPosition = position;
		HistoryItem comboItem = adapter.items.get(position);
		String defaultName = nameMap.get(comboItem.deviceId);
		if (defaultName == null) {
			defaultName = "";
		}
		AlertDialog.Builder editDlg = new AlertDialog.Builder( this, R.style.LittleDialogTheme );
		final EditTextByteLength editText = new EditTextByteLength(editDlg.getContext());
		// Caps input at 31 bytes as measured by EditTextByteLength.
		editText.setMaxByteLength(31);
		editText.setText(defaultName);
		editText.setSingleLine(true);
		// The OK label sits on the negative button and Cancel on the positive one. Cancel does
		// nothing.
		editDlg.setTitle(getString(R.string.dialog_title_editName)).setIcon(android.R.drawable.ic_dialog_info).setView(editText).setNegativeButton(
				getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							HistoryItem comboItem = adapter.items.get(editPosition);
							String newName = editText.getText().toString().trim();
							// There are three outcomes. A non-empty, different name is saved and
							// cached. The same name changes nothing. An empty name reverts the row
							// to its id and deletes the stored nickname.
							if (!newName.equals("")) {
								if (!newName.equals(comboItem.displayName)) {
									comboItem.displayName = newName;
									AppDatabase.UserPhone userPhone = new AppDatabase.UserPhone();
									userPhone.phone         = comboItem.deviceId;
									userPhone.nickname      = comboItem.displayName;
									nameStore.saveUserPhone(userPhone);
									nameMap.put(comboItem.deviceId, comboItem.displayName);
								}
							} else {
								comboItem.displayName   =  comboItem.deviceId;
								AppDatabase.UserPhone userPhone = new AppDatabase.UserPhone();
								userPhone.phone         = comboItem.deviceId;
								userPhone.nickname      = "";
								nameStore.deleteUserPhone(userPhone);
								nameMap.remove(comboItem.deviceId);
							}
							// Redraws so every row with the same id picks up the change through
							// nameMap.
							adapter.notifyDataSetChanged();
						}

					}).setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}

				}).show();
	}
	
	// Finds, for each camera, the recording that covers the given time and its offset in percent
	private void updateSelection(NetMessage.DateTime time) {
		// All four are cleared first, so a camera with no covering recording ends up null and not
		// with an earlier tap's choice.
		selected0 = null;
		selected1 = null;
		selected2 = null;
		selected3 = null;
		long timeValue = time.toMillis();
		for (PlaybackRecord record : records0) {
			long startTs = record.info.sStartTime.getTimeInMillis2();
			long endTs = record.info.sEndTime.getTimeInMillis2();
			// Both ends are inclusive, and the first covering record in list order wins.
			if (timeValue < startTs || timeValue > endTs) {
				continue;
			}
			// Multiplies before dividing to keep integer precision. For a recording spanning
			// 200000 ms, a time 50000 ms after its start gives 50000·100/200000 = 25.
			record.offset = (int) ((timeValue - startTs) * 100 / (endTs - startTs));
			selected0 = record;
			break;
		}
		for (PlaybackRecord record : records1) {
			long startTs = record.info.sStartTime.getTimeInMillis2();
			long endTs = record.info.sEndTime.getTimeInMillis2();
			if (timeValue < startTs || timeValue > endTs) {
				continue;
			}
			record.offset = (int) ((timeValue - startTs) * 100 / (endTs - startTs));
			selected1 = record;
			break;
		}
		for (PlaybackRecord record : records2) {
			long startTs = record.info.sStartTime.getTimeInMillis2();
			long endTs = record.info.sEndTime.getTimeInMillis2();
			if (timeValue < startTs || timeValue > endTs) {
				continue;
			}
			record.offset = (int) ((timeValue - startTs) * 100 / (endTs - startTs));
			selected2 = record;
			break;
		}
		for (PlaybackRecord record : records3) {
			long startTs = record.info.sStartTime.getTimeInMillis2();
			long endTs = record.info.sEndTime.getTimeInMillis2();
			if (timeValue < startTs || timeValue > endTs) {
				continue;
			}
			record.offset = (int) ((timeValue - startTs) * 100 / (endTs - startTs));
			selected3 = record;
			break;
		}
	}

	// ------------------------------------------------------------------------------
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			DatePickerDialog dialog;
			
			// Dispatches on the clicked view's id: back, search, start date or end date.
			switch (view.getId()) {
			
			case R.id.imgBack_user_overheaddoor_history: // 返回
				finish();
				break;
				
			case R.id.imgSearch_user_overheaddoor_history: // 搜尋
				// A start date after the end date shows a toast and sends nothing.
				if (!isRangeValid()) { // 檢查日期區間
					Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Resetting the counter makes a running loop resend on its next pass. A new thread
				// starts only when none is alive, so two loops do not send side by side.
				loadingDialog.showLoading(5000L);
				retryCount = 0;
				if ((historyThread == null) || (!historyThread.isAlive())) {
					stopRequested = false;
					historyThread = new Thread(searchRunnable);
					historyThread.start();
				}
				AppLogger.logInfo("ActivityUserHGBoxWAHistory", "search button");
				break;
				
			case R.id.txtDateStart_user_overheaddoor_history: // 開始
				// pickingEnd tells dateSetListener which calendar to edit, and pickerActive arms
				// it. The dialog opens at that calendar's current date.
				pickingEnd = false;
				pickerActive = true;
				dialog = new DatePickerDialog( ActivityUserHGBoxWAHistory.this, dateSetListener,
						startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
						startCalendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
				break;
					
			// Same as the start date, but targets endCalendar.
			case R.id.txtDateEnd_user_overheaddoor_history: // 結束
				pickingEnd = true;
				pickerActive = true;
				dialog = new DatePickerDialog( ActivityUserHGBoxWAHistory.this, dateSetListener,
						endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
						endCalendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
				break;
				
			}
		}
		
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Matches the tapped event's time against every camera's published recordings.
			HistoryItem historyItem = adapter.items.get(position);
			updateSelection(historyItem.event);
			if ((selected0 == null)
					&& (selected1 == null)
					&& (selected2 == null)
					&& (selected3 == null)) {
				// With no covering recording, a toast shows only when at least one camera exists;
				// with no cameras the tap does nothing.
				if ((camera0 != null)
						|| (camera1 != null)
						|| (camera2 != null)
						|| (camera3 != null)) {
					Toast.makeText(getApplicationContext(), "搜尋資料中",Toast.LENGTH_SHORT).show();
				}
			} else {
				// Marks the next menu build as the camera menu; the builder clears the flag.
				contextMenuOpen = true;
				view.showContextMenu();
			}
		}
		
	};

	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

			// Camera item ids 0 to 3 match the camera slots in onContextItemSelected, and a camera
			// without a selection gets a suffix appended. A menu built without the flag, such as
			// from a long press, offers only item 4.
			if (contextMenuOpen) {
				menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
				if (camera0 != null) {
					menu.add(0, 0, 0, (selected0 != null ? deviceCamera0.name : deviceCamera0.name + "連線中"));
				}
				if (camera1 != null) {
					menu.add(0, 1, 1, (selected1 != null ? deviceCamera1.name : deviceCamera1.name + "連線中"));
				}
				if (camera2 != null) {
					menu.add(0, 2, 2, (selected2 != null ? deviceCamera2.name : deviceCamera2.name + "連線中"));
				}
				if (camera3 != null) {
					menu.add(0, 3, 3, (selected3 != null ? deviceCamera3.name : deviceCamera3.name + "連線中"));
				}
			} else {
				menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
				menu.add(0, 4, 0, "暱稱");
			}
			// Reset so the next long press shows the nickname menu.
			contextMenuOpen = false;
		}

	};

	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Ignored unless armed by a date-field click, and disarmed at once, so later callbacks
			// for the same dialog do nothing. onResume also disarms it.
			if (!pickerActive) {
				return;
			}
			pickerActive = false;
			// Both calendars' months get +1 and so does the picker's month below, so the
			// comparison uses 1 to 12. The picker's zero-based month is stored into the calendar
			// as given.
			int startYear =  startCalendar.get(Calendar.YEAR);
			int startMonth = startCalendar.get(Calendar.MONTH) + 1;
			int startDay =   startCalendar.get(Calendar.DAY_OF_MONTH);
			int endYear =    endCalendar.get(  Calendar.YEAR);
			int endMonth =   endCalendar.get(  Calendar.MONTH) + 1;
			int endDay =     endCalendar.get(  Calendar.DAY_OF_MONTH);
			if (pickingEnd) {
				// A rejected choice leaves the calendar and its text unchanged and starts no
				// search.
				if (!isDateOrderValid(startYear, startMonth, startDay, year, month + 1, day)) {
					Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間", Toast.LENGTH_SHORT).show();
					return;
				}
				// Only the date fields are set, so the start keeps 00:00:00 and the end keeps
				// 23:59:59 from onCreate.
				endCalendar.set(Calendar.YEAR, year);
				endCalendar.set(Calendar.MONTH, month);
				endCalendar.set(Calendar.DAY_OF_MONTH, day);
				String dateString = String.valueOf(endCalendar.get(Calendar.YEAR)) + "/"
								  + (endCalendar.get(Calendar.MONTH) + 1) + "/"
								  + endCalendar.get(Calendar.DAY_OF_MONTH);
				endDateView.setText(dateString);
			} else {
				if (!isDateOrderValid(year, month + 1, day, endYear, endMonth, endDay)) {
					Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間", Toast.LENGTH_SHORT).show();
					return;
				}
				startCalendar.set(Calendar.YEAR, year);
				startCalendar.set(Calendar.MONTH, month);
				startCalendar.set(Calendar.DAY_OF_MONTH, day);
				String dateString = String.valueOf(startCalendar.get(Calendar.YEAR)) + "/"
								  + (startCalendar.get(Calendar.MONTH) + 1) + "/"
								  + startCalendar.get(Calendar.DAY_OF_MONTH);
				startDateView.setText(dateString);
			}
			// A valid change restarts the box search and asks every present camera for its list
			// again with the new range.
			loadingDialog.showLoading(5000L);
			retryCount = 0;
			if ((historyThread == null) || (!historyThread.isAlive())) {
				stopRequested = false;
				historyThread = new Thread(searchRunnable);
				historyThread.start();
			}
			if (camera0 != null) {
				requestHistory(camera0, startCalendar, endCalendar);
			}
			if (camera1 != null) {
				requestHistory(camera1, startCalendar, endCalendar);
			}
			if (camera2 != null) {
				requestHistory(camera2, startCalendar, endCalendar);
			}
			if (camera3 != null) {
				requestHistory(camera3, startCalendar, endCalendar);
			}
		}
		
	};

	/**
	 * Runs the order check on the two calendars with one-based months.
	 */
	private boolean isRangeValid() {
		return isDateOrderValid(startCalendar.get(Calendar.YEAR),
								startCalendar.get(Calendar.MONTH) + 1,
								startCalendar.get(Calendar.DAY_OF_MONTH),
								endCalendar.get(Calendar.YEAR),
								endCalendar.get(Calendar.MONTH) + 1,
								endCalendar.get(Calendar.DAY_OF_MONTH));
	}
	
	private boolean isDateOrderValid(int startYear, int startMonth, int startDay,
									 int endYear,   int endMonth,   int endDay) {
		// Scores each date as year·360 + month·30 + day, and equal dates pass. For example,
		// (Y,3,5) against (Y,3,7) gives 95 ≤ 97, so the range is valid.
		return (startYear * 12 * 30 + startMonth * 30 + startDay <= endYear * 12 * 30 + endMonth * 30 + endDay);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of -77 or lower is passed on to the caller and closes this screen. Any other
		// result clears resumedOnce, so the following onResume reconnects instead of finishing.
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		} else {
			resumedOnce = false;
		}
	}

	DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// Cancelling the loading dialog returns -77 to the caller and closes the screen.
			setResult(-77);
			finish();
		} 
		
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only records the orientation; nothing else here reacts to it.
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_overheaddoor2_history);

		AppLogger.logInfo("ActivityUserHGBoxWAHistory", "onCreate");

		// Any of the four camera extras may be missing, which leaves that slot null.
		node            = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind            = getIntent().getIntExtra("KIND", 0);
		device          = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		accId           = getIntent().getByteArrayExtra("ACC_ID");
		deviceCamera0   = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_0");
		deviceCamera1   = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_1");
		deviceCamera2   = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_2");
		deviceCamera3   = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_CAMERA_3");

		ImageView backImage           = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_history);
		TextView time                 = (TextView) findViewById(R.id.txtListTitleTime_user_overheaddoor_history);
		TextView action               = (TextView) findViewById(R.id.txtListTitleAction_user_overheaddoor_history);
		TextView by                   = (TextView) findViewById(R.id.txtListTitleBy_user_overheaddoor_history);
		TextView event                = (TextView) findViewById(R.id.txtListTitleEvent_user_overheaddoor_history);
		ImageView searchImage         = (ImageView) findViewById(R.id.imgSearch_user_overheaddoor_history);
		listView                      = (ListView) findViewById(R.id.lstHistory_user_overheaddoor_history);
		startDateView                 = (TextView) findViewById(R.id.txtDateStart_user_overheaddoor_history);
		endDateView                   = (TextView) findViewById(R.id.txtDateEnd_user_overheaddoor_history);
		time.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_time));
		action.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_action));
		by.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_by));
		event.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_event));
		listView.setDivider(new ColorDrawable(Color.WHITE));
		listView.setDividerHeight(1);
		
		resumedOnce = false;
		
		// The record lists must exist before any camera callback runs, because the callbacks add
		// to them without null checks.
		records0 = new ArrayList<PlaybackRecord>();
		records1 = new ArrayList<PlaybackRecord>();
		records2 = new ArrayList<PlaybackRecord>();
		records3 = new ArrayList<PlaybackRecord>();
		pendingRecords0 = new ArrayList<PlaybackRecord>();
		pendingRecords1 = new ArrayList<PlaybackRecord>();
		pendingRecords2 = new ArrayList<PlaybackRecord>();
		pendingRecords3 = new ArrayList<PlaybackRecord>();
		// The loading dialog's cancel button closes the screen through dialogCancelListener.
		loadingDialog = new DialogHelper(this);
		foregroundReceiver = new Receive_Foreground(this);

		nameStore = new AppDatabase(this);
		loadingDialog.setCancelListener(dialogCancelListener);
		nameMap = new HashMap<String, String>();
		
		// 預設查詢最近兩天
		startCalendar = Calendar.getInstance();
		endCalendar   = Calendar.getInstance();
		// The default range runs from the start of the day two days back through the end of
		// today; the date pickers change only the dates, so the cameras are asked for whole days.
		endCalendar.setTimeInMillis(System.currentTimeMillis());
		startCalendar.setTimeInMillis(System.currentTimeMillis());
		startCalendar.add(Calendar.DAY_OF_MONTH, -2);
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		endCalendar.set(Calendar.HOUR_OF_DAY, 23);
		endCalendar.set(Calendar.MINUTE, 59);
		endCalendar.set(Calendar.SECOND, 59);
		// Months are shown one-based without padding, so calendar month index 2 shows as 3.
		String start = String.valueOf(startCalendar.get(Calendar.YEAR)) + "/"
					 + (startCalendar.get(Calendar.MONTH) + 1) + "/"
					 + startCalendar.get(Calendar.DAY_OF_MONTH);
		String end =   String.valueOf(endCalendar.get(Calendar.YEAR)) + "/"
					 + (endCalendar.get(Calendar.MONTH) + 1) + "/"
					 + endCalendar.get(Calendar.DAY_OF_MONTH);
		startDateView.setText(start);
		endDateView.setText(end);
		// The adapter starts empty and is filled by replies after the connection completes.
		adapter = new HistoryAdapter(ActivityUserHGBoxWAHistory.this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		
		// Pack the returned string's bytes into the id that replies are matched against
		String localIp = NetworkUtils.getLocalIpAddress(this);
		// Shifts each byte of the string into userId. The string "AB" gives 0x41, 0x42, so 0x4142.
		// Only the last 8 bytes survive the 64-bit shifts, and a null string leaves the field at
		// 0.
		if (localIp != null) {
			byte[] rawIp = localIp.getBytes();
			userId = 0;
			for (int i = 0; i < rawIp.length; i++) {
				userId = (userId << 8) | (rawIp[i]);
			}
		}
		
		// Initialises the shared camera manager only if nothing else has, and records that, so
		// onDestroy tears it down only in that case.
		if (!HiCamManager.getInstance().isInit()) {
			HiCamManager.getInstance().init(this);
			ownsAppSession = true;
		} else {
			ownsAppSession = false;
		}
		backImage.setClickable(true);
		backImage.setOnClickListener(clickListener);
		searchImage.setClickable(true);
		searchImage.setOnClickListener(clickListener);
		startDateView.setClickable(true);
		startDateView.setOnClickListener(clickListener);
		endDateView.setClickable(true);
		endDateView.setOnClickListener(clickListener);

	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 0 comes from the sub_code 0 reply and closes the loading dialog.
			if (msg.what == 0) {
				loadingDialog.dismiss();
			}
		}

	};

	NetClient.ConnectListener connectCallback = new NetClient.ConnectListener() {
		
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int mode) {
			// A completion without a node is ignored.
			if (node == null) {
				return;
			}
			// Clearing the waiter means a later failure counts as a first failure and starts a
			// retry again.
			pendingConnect = null;
			loadingDialog.dismiss();
			ActivityUserHGBoxWAHistory.this.node = node;
			kind = mode;
			// A camera for each slot is created and connected only once. Later connects just
			// re-register its listener, and an absent device clears the slot. After connecting,
			// session state 4 triggers that camera's list request.
			if (deviceCamera0 != null) {
				String init      = deviceCamera0.cameraInfo.startText;
				String startTime = deviceCamera0.cameraInfo.nameText;
				String platform  = deviceCamera0.cameraInfo.prefixText;
				if (camera0 == null) {
					camera0 = new HiCamera(getApplicationContext(), init, startTime, platform);
					camera0.registerIOSessionListener(camera0Callback);
					camera0.connect();
				} else {
					camera0.registerIOSessionListener(camera0Callback);
				}
			} else {
				camera0 = null;
			}
			if (deviceCamera1 != null) {
				String init      = deviceCamera1.cameraInfo.startText;
				String startTime = deviceCamera1.cameraInfo.nameText;
				String platform  = deviceCamera1.cameraInfo.prefixText;
				if (camera1 == null) {
					camera1 = new HiCamera(getApplicationContext(), init, startTime, platform);
					camera1.registerIOSessionListener(camera1Callback);
					camera1.connect();
				} else {
					camera1.registerIOSessionListener(camera1Callback);
				}
			} else {
				camera1 = null;
			}
			if (deviceCamera2 != null) {
				String init      = deviceCamera2.cameraInfo.startText;
				String startTime = deviceCamera2.cameraInfo.nameText;
				String platform  = deviceCamera2.cameraInfo.prefixText;
				if (camera2 == null) {
					camera2 = new HiCamera(getApplicationContext(), init, startTime, platform);
					camera2.registerIOSessionListener(camera2Callback);
					camera2.connect();
				} else {
					camera2.registerIOSessionListener(camera2Callback);
				}
			} else {
				camera2 = null;
			}
			if (deviceCamera3 != null) {
				String init      = deviceCamera3.cameraInfo.startText;
				String startTime = deviceCamera3.cameraInfo.nameText;
				String platform  = deviceCamera3.cameraInfo.prefixText;
				if (camera3 == null) {
					camera3 = new HiCamera(getApplicationContext(), init, startTime, platform);
					camera3.registerIOSessionListener(camera3Callback);
					camera3.connect();
				} else {
					camera3.registerIOSessionListener(camera3Callback);
				}
			} else {
				camera3 = null;
			}
			int serviceState = NetClient.getInstance().getServiceState();
			// Only service states 2 and 3 restart the history search; others leave any running
			// thread alone.
			if ((serviceState == 2) || (serviceState == 3)) {
				if (historyThread != null) {
					if (historyThread.isAlive()) {
						historyThread.interrupt();
						stopRequested = true;
						// Spins until the old loop has returned, which stopRequested makes happen
						// at its next check. Only one thread then sends requests.
						while (historyThread.isAlive()) {
							// busy wait until the old thread has ended
						}
					}
				}
				// The new thread starts with counter 0, so it sends at once.
				historyThread = null;
				stopRequested = false;
				retryCount = 0;
				historyThread = new Thread(searchRunnable);
				historyThread.start();
				loadingDialog.showLoading(5000L);
			}
		}
		
		@Override
		public void onLargeDataFail(String serviceIp, int code) {
		}
		
		@Override
		public void onConnectFail(int code, GuardedConnection.SessionData node, int mode) {
			if (node == null) {
				return;
			}
			// Failures for another session timestamp or another connection mode are ignored.
			if ((node.timestamp != ActivityUserHGBoxWAHistory.this.node.timestamp) || (kind != mode)) {
				return;
			}
			// Stops the search and clears the list, so results from the lost connection do not
			// stay on screen.
			stopRequested = true;
			if ((historyThread != null) && historyThread.isAlive()) {
				historyThread.interrupt();
			}
			adapter.items.clear();
			adapter.notifyDataSetChanged();
			// a retry already running pushes the code past 10000: show the error instead of retrying again
			int adjust = code;
			if (pendingConnect != null) {
				adjust += 10000;
			}
			// With a waiter already present, code 3 becomes 10003 and the message for code 3 is
			// shown. Without one, code 3 stays below 10000 and a reconnect is tried.
			if (adjust >= 10000) {
				loadingDialog.dismiss();
				loadingDialog.setCancelListener(dialogCancelListener);
				loadingDialog.setConfirmListener(null);
				loadingDialog.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(
										getApplicationContext(), adjust - 10000));
			} else {
				// A retry already in progress is left to finish.
				if ((pendingConnect != null) && (pendingConnect.isRunning())) {
					return;
				}
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				// The waiter reuses this screen's node, kind and both callbacks, so its outcome
				// returns through connectCallback and onConnectFail.
				long[] idChain = new long[] { ActivityUserHGBoxWAHistory.this.device.macAddress };
				pendingConnect = new ConnectWaiter(ActivityUserHGBoxWAHistory.this, adjust, ActivityUserHGBoxWAHistory.this.node,
						kind, idChain, ActivityUserHGBoxWAHistory.this.dataCallback, ActivityUserHGBoxWAHistory.this.connectCallback);
				pendingConnect.start();
			}
		}
		
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the flags before anything else. A second resume with no activity result in
		// between returns -77 and finishes.
		stopRequested = false;
		pickerActive = false;
		if (resumedOnce) {
			setResult(-77);
			finish();
			return;
		}
		resumedOnce = true;
		// On the first resume, registers the foreground receiver and connects, with the device's
		// MAC as the only id in the chain.
		foregroundReceiver.register();
		long[] idChain = new long[] { device.macAddress };
		NetClient.getInstance().connect(getApplicationContext(), node, kind, idChain, dataCallback, connectCallback);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the search loop, then releases the dialog, the connection, the receiver and any
		// pending reconnect. The next resume closes the screen unless onActivityResult cleared
		// resumedOnce.
		stopRequested = true;
		if ((historyThread != null) && historyThread.isAlive()) {
			historyThread.interrupt();
		}
		loadingDialog.dismiss();
		NetClient.getInstance().disconnect();
		foregroundReceiver.unregister();
		if (pendingConnect != null) {
			pendingConnect.stop();
			pendingConnect = null;
		}
		loadingDialog.release();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disconnects each camera that was created, passing 1.
		if (camera0 != null) {
			camera0.disconnect(1);
		}
		if (camera1 != null) {
			camera1.disconnect(1);
		}
		if (camera2 != null) {
			camera2.disconnect(1);
		}
		if (camera3 != null) {
			camera3.disconnect(1);
		}
		if (nameStore != null) {
			nameStore.close();
		}
		// The shared manager is uninitialised only if this activity initialised it in onCreate.
		if (ownsAppSession) {
			HiCamManager.getInstance().uninit();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info gives the list position of the row the menu was opened on.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int listPosition = menuInfo.position;
		switch (item.getItemId()) {
		case 0:
			if (selected0 == null) {
				Toast.makeText(getApplicationContext(), "連線中", Toast.LENGTH_SHORT).show();
			} else {
				// Passes the chosen camera to the playback screen through HiCamManager's shared
				// field, with the raw file info and offset as extras. Request code 61 comes back
				// through onActivityResult.
				HiCamManager.getInstance().camera = camera0;
				Intent intent = new Intent(ActivityUserHGBoxWAHistory.this, ActivityUserHicameraUsePlaybackPlay.class);
				intent.putExtra("HI_P2P_INFO", selected0.rawInfo);
				intent.putExtra("OFFSET", selected0.offset);
				startActivityForResult(intent, 61);
			}
			break;
		case 1:
			if (selected1 == null) {
				Toast.makeText(getApplicationContext(), "連線中", Toast.LENGTH_SHORT).show();
			} else {
				HiCamManager.getInstance().camera = camera1;
				Intent intent = new Intent(ActivityUserHGBoxWAHistory.this, ActivityUserHicameraUsePlaybackPlay.class);
				intent.putExtra("HI_P2P_INFO", selected1.rawInfo);
				intent.putExtra("OFFSET", selected1.offset);
				startActivityForResult(intent, 61);
			}
			break;
		case 2:
			if (selected2 == null) {
				Toast.makeText(getApplicationContext(), "連線中", Toast.LENGTH_SHORT).show();
			} else {
				HiCamManager.getInstance().camera = camera2;
				Intent intent = new Intent(ActivityUserHGBoxWAHistory.this, ActivityUserHicameraUsePlaybackPlay.class);
				intent.putExtra("HI_P2P_INFO", selected2.rawInfo);
				intent.putExtra("OFFSET", selected2.offset);
				startActivityForResult(intent, 61);
			}
			break;
		case 3:
			if (selected3 == null) {
				Toast.makeText(getApplicationContext(), "連線中", Toast.LENGTH_SHORT).show();
			} else {
				HiCamManager.getInstance().camera = camera3;
				Intent intent = new Intent(ActivityUserHGBoxWAHistory.this, ActivityUserHicameraUsePlaybackPlay.class);
				intent.putExtra("HI_P2P_INFO", selected3.rawInfo);
				intent.putExtra("OFFSET", selected3.offset);
				startActivityForResult(intent, 61);
			}
			break;
		case 4:
			// Renaming is offered only for rows whose id normalised to a phone number; other rows
			// get a toast.
			if(adapter.items.get(listPosition).hasCustomName){
				editName(listPosition);
			}else{
				Toast.makeText(getApplicationContext(), "無法更改", Toast.LENGTH_SHORT).show();
			}
		}
		return super.onContextItemSelected(item);
	}
	
}
