/*
 * Shows a door-lock event history between two chosen dates and, when a camera record is supplied,
 * opens camera playback near a tapped event's time. onResume connects through the NetClient
 * singleton. Once connected, a background loop sends a history request and resends it after a long
 * silence. dataCallback turns each reply into list rows sorted newest first, and a reply with zero
 * items stops the loop and closes the spinner. In parallel, a HiCamera session is asked for its
 * recording list over the same dates; ioSessionCallback collects entries in pendingFiles and
 * publishes them to fileList on the last packet, and a row tap searches fileList by time.
 * Phone-like user ids can get nicknames that are stored in AppDatabase and cached in customNames,
 * which the adapter reads when it draws each row.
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

import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHicameraUsePlaybackPlay;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.utility.PhoneNumberFormatter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class ActivityUserLockEyeHistory extends Activity {
    /**
     * Request code for the playback activity; onActivityResult looks only at the result code, not
     * at this value.
     */
    private static final int REQUEST_FROM_PICTURECAL_ACTIVITY		=	61;
    
	/**
	 * Session node taken from the launching Intent and replaced by the node passed to each
	 * successful connect; onResume passes it to NetClient.connect, and onConnectFail compares
	 * failing nodes with it by timestamp.
	 */
	GuardedConnection.SessionData		node;
	/**
	 * Connection kind; dataCallback drops packets whose kind differs, and onConnectFail ignores
	 * failures of another kind.
	 */
	private int					kind;
	private HistoryAdapter			adapter;
	/**
	 * Last seen orientation, starting at -1 so the first configuration change is always recorded;
	 * it is not read anywhere else here.
	 */
	private int					orientation = -1;
	private Receive_Foreground foregroundReceiver ;
	private Calendar				startCalendar, endCalendar;
	/**
	 * Tells dateSetListener which field the open picker edits; it is set by the click that opens
	 * the picker.
	 */
	private boolean 				endPickerActive;
	/**
	 * Set when a picker opens and cleared by the first onDateSet, so any further date callback
	 * from that dialog is ignored; onResume also clears it.
	 */
	private boolean					pickingDate;
	/**
	 * Becomes true on the first onResume and is cleared only by onActivityResult for results above
	 * -77, so a later resume without such a result finishes this activity with -77.
	 */
	private boolean					waitingResult;
	private DialogManager			loadingDialog;
	/**
	 * True only when this activity itself initialised HiCamManager, so onDestroy uninitialises it
	 * only in that case.
	 */
	private boolean					initializedUtility;
	private Thread					searchThread;
	/**
	 * Stop flag for searchRunnable; the loop checks it twice per turn, because an interrupt that
	 * lands during the sleep is swallowed.
	 */
	private boolean					stopRequested;
	/**
	 * Built from the local IP text in onCreate, or left at 0 when no address is found; it goes
	 * into each history request, and replies whose stamp differs are ignored.
	 */
	private long					deviceId;
	/**
	 * Resend countdown for searchRunnable: 0 means send on the next 50 ms turn, after which it
	 * counts up each turn and wraps to 0 past 800, which triggers a resend; replies push it back
	 * by 10.
	 */
	private int						retryCount;
	/**
	 * Maps a raw user id to its nickname; filled from AppDatabase as rows arrive and updated by
	 * the rename dialog.
	 */
	private HashMap<String, String>	customNames;
	private AppDatabase				nameStore;
	
    /**
     * Lock record from the Intent; its macAddress is the timestamp list given to connect and
     * ConnectWaiter, and several of its fields fill the request header.
     */
    private DeviceRecord device;
    /**
     * Optional camera record; when it is null, no camera session is made and row taps do nothing.
     */
    private DeviceRecord cameraDevice;
    
    ListView listView;
    TextView startDateText;
    TextView endDateText;
    
    /**
     * Camera session, created on the first successful connect and reused on later connects.
     */
    HiCamera camera;
    /**
     * Set by selectFileAt to the recording that covers a tapped event, or null when none does.
     */
    PlaybackFile selectedFile;
    /**
     * Complete recording list from the camera, replaced whole when a final list packet arrives.
     */
    ArrayList<PlaybackFile> fileList;
    /**
     * Entries gathered from list packets that have not yet been published into fileList.
     */
    ArrayList<PlaybackFile> pendingFiles;
    
    /**
     * Pending reconnect attempt; while it is non-null, onConnectFail treats a further failure as
     * final.
     */
    private ConnectWaiter retryTask;
	/**
	 * One recording entry: its parsed info, the raw bytes passed to the playback activity, and a
	 * percent offset set by selectFileAt.
	 */
	class PlaybackFile {
		public VelreViaDefines.HI_P2P_FILE_INFO info;
		public byte[] data;
		public int progress;
		
		public PlaybackFile(VelreViaDefines.HI_P2P_FILE_INFO info, byte[] data) {
			this.info = info;
			this.data = data;
		}
	}
	
	/**
	 * List adapter whose items list is changed directly by the callbacks, which then call
	 * notifyDataSetChanged.
	 */
	public class HistoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public ArrayList<HistoryItem> items;

		public HistoryAdapter(Context context) {
			this(context, null);
		}

		public HistoryAdapter(Context context, ArrayList<HistoryItem> items) {
			inflater = LayoutInflater.from(context);
			// A null list becomes a fresh empty list, so items is never null.
			this.items = (items == null) ? new ArrayList<HistoryItem>() : items;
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

		@SuppressLint({ "InflateParams", "ViewHolder" }) @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A recycled row keeps its ViewHolder in the tag, which avoids repeated findViewById
			// calls.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_hgboxwa_history, parent, false);
				holder = new ViewHolder();
				holder.timeView = (TextView)convertView.findViewById(R.id.txtTime_historylist);
				holder.actionView = (TextView)convertView.findViewById(R.id.txtAction_historylist);
				holder.messageView = (TextView)convertView.findViewById(R.id.txtMessage_historylist);
				holder.eventView = (TextView)convertView.findViewById(R.id.txtEvent_historylist);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			try {
				HistoryItem item = items.get(position);
				// The nickname is written into item.message, so the substitution stays on the item
				// even if the cache entry is later removed.
				if (item.hasCustomName) {
					// replace the name if there is a custom name
					String customName = customNames.get(item.userId);
					if (customName != null && !customName.isEmpty()) {
						item.message = customName;
					}
				}
				holder.timeView.setText(item.time);
				holder.actionView.setText(item.action);
				holder.messageView.setText(item.message);
				holder.eventView.setText(item.event);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
		
		class ViewHolder {
			TextView timeView;
			TextView actionView;
			TextView messageView;
			TextView eventView;
		}
	}
	
	/**
	 * One history row. message starts equal to userId, timeMillis is the sort key, timeRecord is
	 * used to find a recording, and hasCustomName is set only for ids that normalise as phone
	 * numbers.
	 */
	public class HistoryItem {
		public String time;
		public NetMessage.DateTime timeRecord;
		public long timeMillis;
		public String action;
		public String message;
		public String event;
		
		public String userId;
		public boolean hasCustomName = false;
	}
	
	/**
	 * Receives lock packets from NetClient, filters them for this screen, and turns history
	 * replies into rows.
	 */
	NetClient.RecvListener dataCallback = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int kind, int session) {
			if (kind != ActivityUserLockEyeHistory.this.kind) {
				return;
			}
			// Kinds 1 and 3 need a node, so packets of those kinds without one are dropped.
			if (kind == 1 && node == null) {
				return;
			}
			if (kind == 3 && node == null) {
				return;
			}
			// Bytes 1 and 2 mark a history reply; any other packet is ignored.
			if (data[1] == 0x00 && data[2] == (byte)0xB7) {
				NetMessage.ItemListRecord itemList = new NetMessage.ItemListRecord();
				itemList.fromBytes((new NetMessage(data)).buffer);
				// A reply stamped for a different requester is skipped.
				if (itemList.stamp != deviceId)
					return;
				if (adapter == null) {
					return;
				}
				
				// Each reply delays the resend by 10 loop turns (about half a second); for
				// example, a countdown of 400 becomes 390.
				if (retryCount > 10) {
					retryCount -= 10;
				}
				// A count of zero marks the end: the search loop stops and the spinner is closed
				// through message 0, which the handler processes on the main thread.
				if (itemList.code == 0) {
					if (searchThread != null) {
						searchThread.interrupt();
						stopRequested = true;
						searchThread = null;
					}
					
					messageHandler.sendEmptyMessage(0);
				} else {
					for (int i = 0; i < itemList.code; i++) {
						HistoryItem item = new HistoryItem();
						// Builds "year/MM/dd HH:mm:ss", with every part after the year padded to
						// two digits; the year is printed as it is.
						item.time =
							Short.toString(itemList.items[i].dateTime.year) + "/" +
							String.format(Locale.US, "%02d", itemList.items[i].dateTime.month) + "/" +
							String.format(Locale.US, "%02d", itemList.items[i].dateTime.day) + " " +
							String.format(Locale.US, "%02d", itemList.items[i].dateTime.hour) + ":" +
							String.format(Locale.US, "%02d", itemList.items[i].dateTime.minute) + ":" + 
							String.format(Locale.US, "%02d", itemList.items[i].dateTime.second);
						item.timeRecord = itemList.items[i].dateTime.copy();
						item.timeMillis = itemList.items[i].dateTime.toMillis();
						item.event = NetworkUtils.bytesToString(itemList.items[i].eventBytes);
						// Both fields start as the raw id text; a nickname may replace message
						// later.
						item.userId = item.message = NetworkUtils.bytesToString(itemList.items[i].userIdBytes);
						
						String action = "";
						// Each known action code from 0x01 to 0x53 maps to a fixed label.
						switch (itemList.items[i].action) {
						case 0x01: action = "\u958b\u95dc\u4e00\u6253\u958b"; break;
						case 0x02: action = "\u958b\u95dc\u4e00\u95dc\u9589"; break;
						case 0x03: action = "\u958b\u95dc\u4e8c\u6253\u958b"; break;
						case 0x04: action = "\u958b\u95dc\u4e8c\u95dc\u9589"; break;
						case 0x05: action = "\u958b\u95dc\u4e09\u6253\u958b"; break;
						case 0x06: action = "\u958b\u95dc\u4e09\u95dc\u9589"; break;
						case 0x07: action = "\u958b\u95dc\u56db\u6253\u958b"; break;
						case 0x08: action = "\u958b\u95dc\u56db\u95dc\u9589"; break;
						case 0x09: action = "\u958b\u95dc\u4e94\u6253\u958b"; break;
						case 0x0A: action = "\u958b\u95dc\u4e94\u95dc\u9589"; break;
						case 0x0B: action = "\u611f\u61c9\u5668\u4e00\u89f8\u767c"; break;
						case 0x0C: action = "\u611f\u61c9\u5668\u4e00\u89e3\u9664"; break;
						case 0x0D: action = "\u611f\u61c9\u5668\u4e8c\u89f8\u767c"; break;
						case 0x0E: action = "\u611f\u61c9\u5668\u4e8c\u89e3\u9664"; break;
						case 0x0F: action = "\u611f\u61c9\u5668\u4e09\u89f8\u767c"; break;
						case 0x10: action = "\u611f\u61c9\u5668\u4e09\u89e3\u9664"; break;
						case 0x11: action = "\u9580\u88ab\u958b\u555f"; break;
						case 0x12: action = "\u9580\u88ab\u95dc\u9589"; break;
						case 0x13: action = "\u9580\u88ab\u4e0a\u9396"; break;
						case 0x14: action = "\u9580\u88ab\u89e3\u9396"; break;
						case 0x15: action = "\u9580\u4e0a\u9396\u5931\u6557"; break;
						case 0x16: action = "\u9580\u89e3\u9396\u5931\u6557"; break;
						case 0x17: action = "\u914d\u5c0d\u6210\u529f"; break;
						case 0x18: action = "\u914d\u5c0d\u5931\u6557"; break;
						case 0x19: action = "\u9580\u9396\u9396\u5b9a"; break;
						case 0x1A: action = "\u9580\u9396\u9396\u5b9a\u89e3\u9664"; break;
						case 0x1B: action = "\u96fb\u5b50\u9396\u5165\u4fb5\u8b66\u5831"; break;
						case 0x1C: action = "\u96fb\u5b50\u9396\u7834\u58de\u8b66\u5831"; break;
						case 0x1D: action = "\u96fb\u5b50\u9396\u5468\u906d\u9ad8\u6eab\u8b66\u5831"; break;
						case 0x1E: action = "\u8a3b\u518a\u5361\u7247"; break;
						case 0x1F: action = "\u8a3b\u518a\u5361\u7247\u5931\u6557"; break;
						case 0x20: action = "\u8a3b\u518a\u6307\u7d0b"; break;
						case 0x21: action = "\u8a3b\u518a\u6307\u7d0b\u5931\u6557"; break;
						case 0x22: action = "\u8a3b\u518a\u4e00\u822c\u6a21\u5f0f\u4f7f\u7528\u8005\u5bc6\u78bc"; break;
						case 0x23: action = "\u8a3b\u518a\u4e00\u822c\u6a21\u5f0f\u4f7f\u7528\u8005\u5bc6\u78bc\u5931\u6557"; break;
						case 0x24: action = "\u8a3b\u518a\u4e00\u822c\u6a21\u5f0f\u8a2a\u5ba2\u5bc6\u78bc"; break;
						case 0x25: action = "\u8a3b\u518a\u4e00\u822c\u6a21\u5f0f\u8a2a\u5ba2\u5bc6\u78bc\u5931\u6557"; break;
						case 0x26: action = "\u8a3b\u518a\u4e00\u822c\u6a21\u5f0f\u4e00\u6b21\u6027\u5bc6\u78bc"; break;
						case 0x27: action = "\u8a3b\u518a\u4e00\u822c\u6a21\u5f0f\u4e00\u6b21\u6027\u5bc6\u78bc\u5931\u6557"; break;
						case 0x28: action = "\u8a3b\u518a\u5b89\u5168\u6a21\u5f0f\u7ba1\u7406\u8005\u5bc6\u78bc"; break;
						case 0x29: action = "\u8a3b\u518a\u5b89\u5168\u6a21\u5f0f\u7ba1\u7406\u8005\u5bc6\u78bc\u5931\u6557"; break;
						case 0x2A: action = "\u8a3b\u518a\u5b89\u5168\u6a21\u5f0f\u4f7f\u7528\u8005\u5bc6\u78bc"; break;
						case 0x2B: action = "\u8a3b\u518a\u5b89\u5168\u6a21\u5f0f\u4f7f\u7528\u8005\u5bc6\u78bc\u5931\u6557"; break;
						case 0x2C: action = "\u8a3b\u518a\u5b89\u5168\u6a21\u5f0f\u4e00\u6b21\u6027\u5bc6\u78bc"; break;
						case 0x2D: action = "\u8a3b\u518a\u5b89\u5168\u6a21\u5f0f\u4e00\u6b21\u6027\u5bc6\u78bc\u5931\u6557"; break;
						case 0x2E: action = "\u522a\u9664\u5361\u7247"; break;
						case 0x2F: action = "\u522a\u9664\u5361\u7247\u5931\u6557"; break;
						case 0x30: action = "\u522a\u9664\u6307\u7d0b"; break;
						case 0x31: action = "\u522a\u9664\u6307\u7d0b\u5931\u6557"; break;
						case 0x32: action = "\u522a\u9664\u4e00\u822c\u6a21\u5f0f\u4f7f\u7528\u8005\u5bc6\u78bc"; break;
						case 0x33: action = "\u522a\u9664\u4e00\u822c\u6a21\u5f0f\u4f7f\u7528\u8005\u5bc6\u78bc\u5931\u6557"; break;
						case 0x34: action = "\u522a\u9664\u4e00\u822c\u6a21\u5f0f\u8a2a\u5ba2\u5bc6\u78bc"; break;
						case 0x35: action = "\u522a\u9664\u4e00\u822c\u6a21\u5f0f\u8a2a\u5ba2\u5bc6\u78bc\u5931\u6557"; break;
						case 0x36: action = "\u522a\u9664\u4e00\u822c\u6a21\u5f0f\u4e00\u6b21\u6027\u5bc6\u78bc"; break;
						case 0x37: action = "\u522a\u9664\u4e00\u822c\u6a21\u5f0f\u4e00\u6b21\u6027\u5bc6\u78bc\u5931\u6557"; break;
						case 0x38: action = "\u522a\u9664\u5b89\u5168\u6a21\u5f0f\u7ba1\u7406\u8005\u5bc6\u78bc"; break;
						case 0x39: action = "\u522a\u9664\u5b89\u5168\u6a21\u5f0f\u7ba1\u7406\u8005\u5bc6\u78bc\u5931\u6557"; break;
						case 0x3A: action = "\u522a\u9664\u5b89\u5168\u6a21\u5f0f\u4f7f\u7528\u8005\u5bc6\u78bc"; break;
						case 0x3B: action = "\u522a\u9664\u5b89\u5168\u6a21\u5f0f\u4f7f\u7528\u8005\u5bc6\u78bc\u5931\u6557"; break;
						case 0x3C: action = "\u522a\u9664\u5b89\u5168\u6a21\u5f0f\u4e00\u6b21\u6027\u5bc6\u78bc"; break;
						case 0x3D: action = "\u522a\u9664\u5b89\u5168\u6a21\u5f0f\u4e00\u6b21\u6027\u5bc6\u78bc\u5931\u6557"; break;
						case 0x3E: action = "\u5207\u63db\u81f3\u4e00\u822c\u6a21\u5f0f"; break;
						case 0x3F: action = "\u5207\u63db\u81f3\u4e00\u822c\u6a21\u5f0f\u5931\u6557"; break;
						case 0x40: action = "\u5207\u63db\u81f3\u5b89\u5168\u6a21\u5f0f"; break;
						case 0x41: action = "\u5207\u63db\u81f3\u5b89\u5168\u6a21\u5f0f\u5931\u6557"; break;
						case 0x42: action = "\u667a\u80fd\u9023\u52d5\u958b\u9580\u89f8\u767c"; break;
						case 0x43: action = "\u667a\u80fd\u9023\u52d5\u95dc\u9580\u89f8\u767c"; break;
						case 0x44: action = "\u667a\u80fd\u9023\u52d5\u672a\u95dc\u9580\u63d0\u9192"; break;
						case 0x45: action = "\u667a\u80fd\u9023\u52d5\u8a2a\u5ba2\u89f8\u767c"; break;
						case 0x46: action = "\u667a\u80fd\u9023\u52d5\u706b\u707d\u89f8\u767c"; break;
						case 0x47: action = "\u667a\u80fd\u9023\u52d5\u74e6\u65af\u89f8\u767c"; break;
						case 0x48: action = "\u667a\u80fd\u9023\u52d5\u6df9\u6c34\u89f8\u767c"; break;
						case 0x49: action = "\u667a\u80fd\u9023\u52d5\u8b66\u5831\u89f8\u767c "; break;
						case 0x4A: action = "\u667a\u80fd\u9023\u52d5\u8b66\u5831\u89e3\u9664"; break;
						case 0x4B: action = "\u667a\u80fd\u9023\u52d5\u72c0\u614b\u8b8a\u5316\u901a\u77e5"; break;
						case 0x4C: action = "\u4f48\u9632\u6210\u529f"; break;
						case 0x4D: action = "\u4f48\u9632\u5931\u6557"; break;
						case 0x4E: action = "\u64a4\u9632\u6210\u529f"; break;
						case 0x4F: action = "\u767c\u751f\u8b66\u5831"; break;
						case 0x50: action = "\u89e3\u9664\u5165\u4fb5\u8b66\u5831"; break;
						case 0x51: action = "\u89e3\u9664\u7834\u58de\u8b66\u5831"; break;
						case 0x52: action = "\u89e3\u9664\u5468\u906d\u9ad8\u6eab\u8b66\u5831"; break;
						case 0x53: action = "\u89e3\u9664\u8b66\u5831"; break;
						// An unknown code is shown with its number only when nearbyEnabled is set;
						// otherwise continue skips the entry, so it never reaches the list.
						default:
							if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
								action = "\u672a\u5b9a\u7fa9\u65d7\u6a19:" + Byte.toString(itemList.items[i].action);
							} else {
								continue;
							}
							break;
						}
						item.action = action;
						
						// Only ids that normalise to a non-empty phone number can take a nickname;
						// the first stored nickname found for the id, if it is not empty, is
						// cached.
						if (!PhoneNumberFormatter.normalizePhoneNumber(item.message, -1).equals("")) {
							// look up custom name and put it in the list
							item.hasCustomName = true;
							AppDatabase.UserPhone[] userPhones = nameStore.queryUserPhones(item.message);
							if (userPhones != null && userPhones.length > 0 && !userPhones[0].nickname.isEmpty()) {
								customNames.put(item.message, userPhones[0].nickname);
							}
						} else {
							item.hasCustomName = false;
						}
						
						adapter.items.add(item);
						// The list is re-sorted after each add, newest first; the long difference
						// is reduced to its sign instead of being cast to int.
						Collections.sort(adapter.items, new Comparator<HistoryItem>() {
							@Override
							public int compare(HistoryItem x, HistoryItem y) {
								long timeDiff = y.timeMillis - x.timeMillis;
								return  (timeDiff == 0) ? 0 : ((timeDiff > 0) ? 1 : -1);
							}
						});
					}
				}
				
				// Called once per packet, including the end marker.
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onLargeDataRecv(String filePath, int fileSize, byte[] errorMessage) {
		}

	};
	
	/**
	 * Handles connect results from NetClient and ConnectWaiter: it sets up the camera and starts
	 * the search, or it either retries or reports an error.
	 */
	NetClient.ConnectListener connectCallback = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			if (node == null) {
				return;
			}
			
			// Clearing retryTask means a later failure is treated as new and may start a fresh
			// ConnectWaiter.
			retryTask = null;
			loadingDialog.dismissProgress();
			ActivityUserLockEyeHistory.this.node = node;
			ActivityUserLockEyeHistory.this.kind = kind;
			
			// The camera id, user and password come from three cameraInfo fields. A new session
			// connects, and when it later reports state 4, the recording list is requested.
			if (cameraDevice != null) {
				String cameraId = cameraDevice.cameraInfo.startText;
				String cameraUser = cameraDevice.cameraInfo.nameText;
				String cameraPassword = cameraDevice.cameraInfo.prefixText;
				
				if (camera == null) {
					camera = new HiCamera(getApplicationContext(), cameraId, cameraUser, cameraPassword);
					camera.registerIOSessionListener(ioSessionCallback);
					camera.connect();
				} else {
					camera.registerIOSessionListener(ioSessionCallback);
				}
			} else {
				camera = null;
			}
			
			int serviceState = NetClient.getInstance().getServiceState();
			
			// In service states 2 and 3, any running loop is interrupted and waited on until it
			// ends, so two loops never run at once; retryCount 0 makes the new loop send its
			// request on the first turn.
			if (serviceState == 2 || serviceState == 3) {
				if (searchThread != null && searchThread.isAlive()) {
					searchThread.interrupt();
					stopRequested = true;
					while (searchThread.isAlive());
				}
				searchThread = null;
				stopRequested = false;
				retryCount = 0;
				searchThread = new Thread(searchRunnable);
				searchThread.start();
				
				loadingDialog.showSpinnerTimed(5000L);
			}
		}

		@Override
		public void onLargeDataFail(String filePath, int errorType) {
		}

		@Override
		public void onConnectFail(int errorType, GuardedConnection.SessionData node, int kind) {
			if (node == null) {
				return;
			}
			// Failures for another node or kind are ignored.
			if (node.timestamp != ActivityUserLockEyeHistory.this.node.timestamp) {
				return;
			}
			if (ActivityUserLockEyeHistory.this.kind != kind)
				return;
			
			// Stops the search and empties the list before the error is handled.
			stopRequested = true;
			if (searchThread != null && searchThread.isAlive()) {
				searchThread.interrupt();
			}
			adapter.items.clear();
			adapter.notifyDataSetChanged();
			
			String errorMessage;
			
			// A failure that arrives while a retry exists is made final by adding 10000; for
			// example, type 3 becomes 10003, and the alert shows the text for type 3.
			if (retryTask != null) {
				errorType += 10000;
			}
			if (errorType >= 10000) {
				loadingDialog.dismissProgress();
				// In the alert, the negative button finishes with -77 and there is no positive
				// action.
				loadingDialog.setNegativeListener(finishListener);
				loadingDialog.setPositiveListener(null);
				errorMessage = ConnectFailText.getConnectFailText(getApplicationContext(), errorType - 10000);
				loadingDialog.showAlert(true, getString(R.string.dialog_title_message), errorMessage);
				return;
			} else {
				// Otherwise a single ConnectWaiter is started with the same callbacks, so its
				// success comes back through onConnectComplete.
				if (retryTask == null || !retryTask.isRunning()) {
					if (!loadingDialog.isProgressShowing())
						loadingDialog.showSpinner();
					long[] timestamps = {device.macAddress};
					retryTask = new ConnectWaiter(ActivityUserLockEyeHistory.this, errorType, ActivityUserLockEyeHistory.this.node, ActivityUserLockEyeHistory.this.kind, timestamps, dataCallback, connectCallback);
					retryTask.start();
				}
			}
		}
	};
	
	/**
	 * Handles the back button, the search button and the two date fields.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack_user_overheaddoor_history:
				finish();
				break;
			case R.id.imgSearch_user_overheaddoor_history:
				// check correctness
				if (!isDateRangeValid()) {
					Toast.makeText(getApplicationContext(), "結束時間請勿超過開始時間", Toast.LENGTH_SHORT).show();
					return;
				}

				loadingDialog.showSpinnerTimed(5000L);
				retryCount = 0;
				
				// A new thread is started only if none is alive; if one is, retryCount 0 makes it
				// resend on its next turn.
				if (searchThread == null || !searchThread.isAlive()) {
					stopRequested = false;
					searchThread = new Thread(searchRunnable);
					searchThread.start();
				}
				
				AppLogger.logInfo("ActivityUserLockEyeHistory", "search button");
				break;
			case R.id.txtDateStart_user_overheaddoor_history:
				endPickerActive = false;
				pickingDate = true;
				// Each picker opens on the date currently held by its calendar.
				new DatePickerDialog(ActivityUserLockEyeHistory.this, dateSetListener, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
				break;
			case R.id.txtDateEnd_user_overheaddoor_history:
				endPickerActive = true;
				pickingDate = true;
				new DatePickerDialog(ActivityUserLockEyeHistory.this, dateSetListener, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)).show();
				break;
			}
		}
	};
	
	/**
	 * Opening playback needs a camera record and a recording that covers the tapped event's time.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int itemPosition, long itemId) {
			if (cameraDevice == null) {
				return;
			}
			
			HistoryItem historyItem = adapter.items.get(itemPosition);
			selectFileAt(historyItem.timeRecord);

			if (selectedFile != null) {
				// The camera session reaches the playback activity through the HiCamManager
				// singleton; the raw file info and the percent offset go in the extras.
				HiCamManager.getInstance().camera = camera;
				Intent intent = new Intent(ActivityUserLockEyeHistory.this, ActivityUserHicameraUsePlaybackPlay.class);
				intent.putExtra("HI_P2P_INFO", selectedFile.data);
				intent.putExtra("OFFSET", selectedFile.progress);
				startActivityForResult(intent, REQUEST_FROM_PICTURECAL_ACTIVITY);
			} else {
				// No recording covers the event, or the list has not arrived yet.
				Toast.makeText(getApplicationContext(), "搜尋資料中", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(getString(R.string.act_user_boxlist_menu_title));
            // Menu id 4 is handled in onContextItemSelected.
            menu.add(0, 4, 0, "暱稱");
		}
	};
	
	/**
	 * Row being renamed, kept because the dialog button runs later.
	 */
	private int					contextPosition = -1;
	
	/**
	 * Opens a nickname editor prefilled with the cached nickname, or empty when there is none.
	 */
	private void showRenameDialog(int position) {
		contextPosition = position;
		
		HistoryItem item = adapter.items.get(position);
		String previousName = customNames.get(item.userId);
		String defaultName = (previousName == null) ? "" : previousName;

		AlertDialog.Builder nameDialogBuilder = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
		final EditTextByteLength nameEdit = new EditTextByteLength(nameDialogBuilder.getContext());
		// Nicknames are capped at 31 bytes.
		nameEdit.setMaxByteLength(31);
		nameEdit.setText(defaultName);
		nameEdit.setSingleLine(true);
		nameDialogBuilder
				.setTitle(getString(R.string.dialog_title_editName))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(nameEdit)
				.setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A new non-empty name is stored under the raw id and cached. A blank name
						// deletes the stored nickname and shows the raw id again.
						HistoryItem item = adapter.items.get(contextPosition);
						String name = nameEdit.getText().toString().trim();
						if (!name.equals("")) {
							// An unchanged name causes no database write.
							if (!name.equals(item.message)) {
								item.message = name;

								AppDatabase.UserPhone userPhone = new AppDatabase.UserPhone();
								userPhone.phone = item.userId;
								userPhone.nickname = item.message;
								nameStore.saveUserPhone(userPhone);
								
								customNames.put(item.userId, item.message);
							}
						} else {
							item.message = item.userId;
							
							AppDatabase.UserPhone userPhone = new AppDatabase.UserPhone();
							userPhone.phone = item.userId;
							userPhone.nickname = "";
							nameStore.deleteUserPhone(userPhone);
							
							customNames.remove(item.userId);
						}
						
						adapter.notifyDataSetChanged();
					}
				})
				.setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
	}

	/**
	 * Applies a picked date after checking its order against the other date, then restarts the
	 * search and asks the camera for its list.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Ignores repeated callbacks from one dialog.
			if (!pickingDate) {
				return;
			}
			
			pickingDate = false;
			
			// Current values, with months converted to 1-based.
			int startYear = startCalendar.get(Calendar.YEAR);	// year
			int startMonth = startCalendar.get(Calendar.MONTH) + 1;	// month
			int startDay = startCalendar.get(Calendar.DAY_OF_MONTH);	// day
			int endYear = endCalendar.get(Calendar.YEAR);	// year
			int endMonth = endCalendar.get(Calendar.MONTH) + 1;	// month
			int endDay = endCalendar.get(Calendar.DAY_OF_MONTH);	// day
			
			String dateString;
			TextView textView;
			
			if (endPickerActive) {
				// The picker's month is 0-based, hence the +1. A rejected date leaves the calendar
				// and the label unchanged.
				if (!isDateOrderValid(startYear, startMonth, startDay, year, month + 1, day)) {
					Toast.makeText(getApplicationContext(),
							"結束時間請勿超過開始時間",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Only the date changes; the times set in onCreate (00:00:00 at the start,
				// 23:59:59 at the end) are kept.
				endCalendar.set(Calendar.YEAR, year);
				endCalendar.set(Calendar.MONTH, month);
				endCalendar.set(Calendar.DAY_OF_MONTH, day);
				// The label is not padded, so a month index of 0 shows as 1.
				dateString = endCalendar.get(Calendar.YEAR) + "/" + (endCalendar.get(Calendar.MONTH) + 1) + "/" + endCalendar.get(Calendar.DAY_OF_MONTH);
				textView = endDateText;
			} else {
				if (!isDateOrderValid(year, month + 1, day, endYear, endMonth, endDay)) {
					Toast.makeText(getApplicationContext(),
							"結束時間請勿超過開始時間",
							Toast.LENGTH_SHORT).show();
					return;
				}

				startCalendar.set(Calendar.YEAR, year);
				startCalendar.set(Calendar.MONTH, month);
				startCalendar.set(Calendar.DAY_OF_MONTH, day);
				dateString = startCalendar.get(Calendar.YEAR) + "/" + (startCalendar.get(Calendar.MONTH) + 1) + "/" + startCalendar.get(Calendar.DAY_OF_MONTH);
				textView = startDateText;
			}
			textView.setText(dateString);
			
			loadingDialog.showSpinnerTimed(5000L);
			retryCount = 0;
			
			if (searchThread == null || !searchThread.isAlive()) {
				stopRequested = false;
				searchThread = new Thread(searchRunnable);
				searchThread.start();
			}
			// Does nothing while no camera session exists.
			requestRecordList(camera, startCalendar, endCalendar);
		}
	};
	
	/**
	 * A result of -77 tells the parent to close as well; onActivityResult here passes on any
	 * result at or below -77 in the same way.
	 */
	DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};
	
	/**
	 * Picks the first recording whose span, ends included, contains the event, and stores the
	 * event's position in it as a percent; for example, a span from 0 to 600000 ms with the event
	 * at 150000 gives 25.
	 */
	private void selectFileAt(NetMessage.DateTime eventDateTime) {
		selectedFile = null;
		long eventTime = eventDateTime.toMillis();

		// With an empty fileList, selectedFile stays null.
		for (PlaybackFile f : fileList) {
			long startMillis = f.info.sStartTime.getTimeInMillis2();
			long endMillis = f.info.sEndTime.getTimeInMillis2();

			if (eventTime >= startMillis && eventTime <= endMillis) {
				f.progress = (int) ((eventTime - startMillis) * 100 / (endMillis - startMillis));
				selectedFile = f;
				break;
			}
		}
	}
	
	/**
	 * Sends the list request with the first command id the camera supports, checked in a fixed
	 * order, with 8193 as the fallback; only 16729 passes 0 as the last argument, and the others
	 * pass 1.
	 */
	private void requestRecordList(HiCamera camera, Calendar startCalendar, Calendar endCalendar) {
		if (camera == null) {
			return;
		}

		if (camera.getCommandFunction(16729)) {
			camera.sendIOCtrl(16729, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), (byte) 0, 0));
		} else if (camera.getCommandFunction(16701)) {
			camera.sendIOCtrl(16701, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), (byte) 0, 1));
		} else if (camera.getCommandFunction(16685)) {
			camera.sendIOCtrl(16685, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), (byte) 0, 1));
		} else {
			camera.sendIOCtrl(8193, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis(), (byte) 0, 1));
		}
	}
	
    /**
     * Collects recording entries from list replies and publishes them on the final packet; a
     * session state of 4 triggers the list request.
     */
    ICameraIOSessionCallback ioSessionCallback = new ICameraIOSessionCallback() {

        @Override
        public void receiveIOCtrlData(HiCamera camera, int sessionChannel, byte[] data, int flag) {
        	switch (sessionChannel) {
        	case 8193:
        	case 16685:
        	case 16701:
        	case 16729:
	    		// Each list packet has a 12-byte header: byte 8 is the mode and byte 9 the entry
	    		// count, with entries following back to back.
	    		if (data.length < 12) {
	    			return;
	    		}
	    		
	            byte mode = data[8];
	            byte totalCount = data[9];
	
	            if (totalCount > 0) {
	            	int fileInfoSize = VelreViaDefines.HI_P2P_FILE_INFO.sizeof();
	            	// The count is limited to the whole entries that fit; for example, 100 bytes
	            	// with 40-byte entries gives (100-12)/40 = 2.
	            	int fileCount = Math.min(totalCount, (data.length - 12) / fileInfoSize);
		            for (int i = 0; i < fileCount; i++) {
		                byte[] lData = new byte[fileInfoSize];
		                System.arraycopy(data, i * fileInfoSize + 12, lData, 0, fileInfoSize);
		                VelreViaDefines.HI_P2P_FILE_INFO lFileInfo = new VelreViaDefines.HI_P2P_FILE_INFO(lData);
		                PlaybackFile playbackFile = new PlaybackFile(lFileInfo, lData);
		                pendingFiles.add(playbackFile);
		            }
		            
		            // the last packet of the list moves the collected files into the list
		            if (mode == 1) {
		            	fileList.clear();
		            	if (!pendingFiles.isEmpty()) {
		            		fileList.addAll(pendingFiles);
		            		pendingFiles.clear();
		            	}
		            }
	            }
        		break;
        	}
        }

        @Override
		public void receiveSessionState(HiCamera camera, int errorCode) {
			switch (errorCode) {
	        case 4:
				// Uses the current date range and the activity's camera field.
				requestRecordList(ActivityUserLockEyeHistory.this.camera, startCalendar, endCalendar);
	            break;
	        default:
	        	break;
	        }
		}
    };
	
	/**
	 * Reads the Intent extras, sets the default dates, wires the list and listeners, and derives
	 * deviceId; connecting waits until onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_overheaddoor2_history);
		AppLogger.logInfo("ActivityUserLockEyeHistory", "onCreate");
		
		// get node and setting from previous activity
		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		cameraDevice = (DeviceRecord)getIntent().getSerializableExtra("DEVICE_CAMERA_0");
		
		// get controls from layout
		ImageView backImg = (ImageView)findViewById(R.id.imgBack_user_overheaddoor_history);
		TextView listTitleTime = (TextView)findViewById(R.id.txtListTitleTime_user_overheaddoor_history);
		TextView listTitleAction = (TextView)findViewById(R.id.txtListTitleAction_user_overheaddoor_history);
		TextView listTitleBy = (TextView)findViewById(R.id.txtListTitleBy_user_overheaddoor_history);
		TextView listTitleEvent = (TextView)findViewById(R.id.txtListTitleEvent_user_overheaddoor_history);
		ImageView searchImg = (ImageView)findViewById(R.id.imgSearch_user_overheaddoor_history);
		listView = (ListView)findViewById(R.id.lstHistory_user_overheaddoor_history);
		startDateText = (TextView)findViewById(R.id.txtDateStart_user_overheaddoor_history);
		endDateText = (TextView) findViewById(R.id.txtDateEnd_user_overheaddoor_history);
		
		listTitleTime.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_time));
		listTitleAction.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_action));
		listTitleBy.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_by));
		listTitleEvent.setText(getString(R.string.act_user_overheaddoor2_history_listtitle_event));
		
		listView.setDivider(new ColorDrawable(Color.WHITE));
		listView.setDividerHeight(1);
		
		waitingResult = false;
		fileList = new ArrayList<PlaybackFile>();
		pendingFiles = new ArrayList<PlaybackFile>();
		
		// make some instances
		loadingDialog = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this);
		nameStore = new AppDatabase(this);
		loadingDialog.setNegativeListener(finishListener);
		
		customNames = new HashMap<String, String>();
		
		// get current time
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
		endCalendar.setTimeInMillis(System.currentTimeMillis());
		startCalendar.setTimeInMillis(System.currentTimeMillis());
		// The default range runs from two days back to today, so opening on day 10 covers days 8
		// to 10.
		startCalendar.add(Calendar.DATE, -2);
		// whole days: the date pickers change only the dates
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		endCalendar.set(Calendar.HOUR_OF_DAY, 23);
		endCalendar.set(Calendar.MINUTE, 59);
		endCalendar.set(Calendar.SECOND, 59);
		String startDateString = (startCalendar.get(Calendar.YEAR)) + "/" + (startCalendar.get(Calendar.MONTH)+1) + "/" + (startCalendar.get(Calendar.DAY_OF_MONTH));
		String endDateString = (endCalendar.get(Calendar.YEAR)) + "/" + (endCalendar.get(Calendar.MONTH)+1) + "/" + (endCalendar.get(Calendar.DAY_OF_MONTH));
		
		startDateText.setText(startDateString);
		endDateText.setText(endDateString);
		
		// initial list view
		adapter = new HistoryAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		
		// get self id and transform it into long value
		String ipAddress = NetworkUtils.getLocalIpAddress(this);
		// Each character's byte is shifted into a long; only the last eight characters survive the
		// shifts, and with no address deviceId stays 0.
		if (ipAddress != null) {
			byte[] ipBytes = ipAddress.getBytes();
			deviceId = 0L;
			for (int i = 0; i < ipBytes.length; i++) {
				deviceId = (deviceId << 8) | ipBytes[i];
			}
		}
		
		// The first user of HiCamManager initialises it and records that it did.
		if (!HiCamManager.getInstance().isInit()) {
			HiCamManager.getInstance().init(this);
			initializedUtility = true;
		} else {
			initializedUtility = false;
		}
		
		// register event
		backImg.setClickable(true);
		backImg.setOnClickListener(clickListener);

		searchImg.setClickable(true);
		searchImg.setOnClickListener(clickListener);
		
		startDateText.setClickable(true);
		startDateText.setOnClickListener(clickListener);
		
		endDateText.setClickable(true);
		endDateText.setOnClickListener(clickListener);
	}

	/**
	 * Closes the camera session and the database; the shared camera manager is uninitialised only
	 * when this activity initialised it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (camera != null) {
			camera.disconnect(1);
		}
		
		if (nameStore != null)
			nameStore.close();
		
		if (initializedUtility) {
			HiCamManager.getInstance().uninit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}
	
	/**
	 * Rename is offered only for rows whose id is phone-like; any other row shows a toast instead.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int position = info.position;
		
		switch (item.getItemId()) {
        case 4:
        {
        	if (adapter.items.get(position).hasCustomName) {
        		showRenameDialog(position);
        	} else {
                Toast.makeText(getApplicationContext(), "無法更改", Toast.LENGTH_SHORT).show();
        	}
        	break;
        }
        }
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Search loop: each 50 ms turn either sends the history request (when retryCount is 0) or
	 * advances the countdown. It ends on stopRequested, or on an interrupt that lands outside the
	 * sleep.
	 */
	Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			while (!Thread.interrupted()) {
				if (stopRequested) return;
				
				if (retryCount == 0) {
					// server search record file 
					NetMessage request = new NetMessage();
					request.flags = 0x00;
					// The request carries the start date as year, month and day, then the end date
					// with a fixed time of 23:59:59.
					request.flags2 = -74;
					NetMessage.StatusBlock2 block = new NetMessage.StatusBlock2();
					block.header.sessionId = ActivityUserLockEyeHistory.this.device.sequence;
					block.header.timestamp = ActivityUserLockEyeHistory.this.device.macAddress;
					block.header.flags = ActivityUserLockEyeHistory.this.device.kind;
					block.header.port = ActivityUserLockEyeHistory.this.device.deviceTypeCode;
					block.timestamp = deviceId;
					block.code = (short)startCalendar.get(Calendar.YEAR);
					block.level = (byte)(startCalendar.get(Calendar.MONTH) + 1);
					block.mode = (byte)startCalendar.get(Calendar.DAY_OF_MONTH);
					block.flagA = 0x00;
					block.flagB = 0x00;
					block.flagC = 0x00;
					block.count = (short)endCalendar.get(Calendar.YEAR);
					block.typeA = (byte)(endCalendar.get(Calendar.MONTH) + 1);
					block.typeB = (byte)endCalendar.get(Calendar.DAY_OF_MONTH);
					block.typeC = (byte)23;
					block.typeD = (byte)59;
					block.typeE = (byte)59;
					request.buffer = block.toBytes();
					request.subtype = (0x36);
					
					// The old rows are cleared on the main thread before a fresh request goes out.
					messageHandler.post(new Runnable() {
						@Override
						public void run() {
							adapter.items.clear();
							adapter.notifyDataSetChanged();
						}
					});
					NetClient.getInstance().sendData(request.toBytes());
					AppLogger.logInfo("ActivityUserLockEyeHistory", "send history");
					
					retryCount++;
				} else {
					// after a long wait without an answer, start over and resend the request
					retryCount = retryCount > 800 ? 0 : retryCount + 1;
				}
				
				if (stopRequested) return;
				
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				loadingDialog.dismissProgress();
				break;
			}
		}
	};
	
	/**
	 * A result at or below -77 is passed up and this screen closes; any other result clears
	 * waitingResult, so the next onResume reconnects instead of finishing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		} else {
			waitingResult = false;
		}
	}
	
	/**
	 * Stops the loop, disconnects, stops any pending retry and closes dialogs; onResume connects
	 * again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		stopRequested = true;
		if (searchThread != null && searchThread.isAlive()) {
			searchThread.interrupt();
		}
		loadingDialog.dismissProgress();
		
		NetClient.getInstance().disconnect();
			
		foregroundReceiver.unregister();
		
		if (retryTask != null) {
			retryTask.stop();
			retryTask = null;
		}
		
		loadingDialog.dismissAlert();
	}
	
	/**
	 * Resets the flags, finishes if it is resuming after a child activity without a result, and
	 * otherwise registers the receiver and connects; the connect callbacks start the search.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		stopRequested = false;
		pickingDate = false;
		if (waitingResult) {
			setResult(-77);
			finish();
			return;
		} else {
			waitingResult = true;
		}
		
		foregroundReceiver.register();
		
		long[] timestamps = {device.macAddress};
		NetClient.getInstance().connect(getApplicationContext(), node, kind, timestamps, dataCallback, connectCallback);
	}

	private boolean isDateRangeValid() {
    	// Months are passed as 1-based values.
    	return isDateOrderValid(
    			startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH) + 1, startCalendar.get(Calendar.DAY_OF_MONTH),
    			endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH) + 1, endCalendar.get(Calendar.DAY_OF_MONTH));
    }
	
    /**
     * Compares days counted as year*360 + month*30 + day, and equal dates pass; for example, March
     * 15 gives 105 and April 2 gives 122, so that range is valid.
     */
    private boolean isDateOrderValid(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
    	return (startYear * 12 * 30 + startMonth * 30 + startDay) <= (endYear * 12 * 30 + endMonth * 30 + endDay);
    }
}
