/*
 * Shows a wireless box's sensors, other sensors and repeaters in an expandable list, and keeps
 * them in step with packets from NetClient. onCreate reads device, node and kind from the intent,
 * builds DeviceListAdapter and sets groupMode. onResume connects, and onConnectComplete then
 * requests the status and the accessory list. receiveListener merges incoming sensor, camera
 * account, deletion and key-table packets into device.wirelessBoxInfo, and refreshLists rebuilds
 * the adapter's sorted lists from those arrays. Deletions from the context menu send a packet and
 * change the local arrays at once, and onActivityResult sets skip flags that the next
 * onConnectComplete reads.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ActivityUserLCBoxWAACCExpandList extends Activity {
	
	/**
	 * The box on screen. Its wirelessBoxInfo arrays are what refreshLists reads and what
	 * receiveListener and the delete listeners write.
	 */
	DeviceRecord device;
	/**
	 * Session the box is reached through. onConnectComplete replaces it with the node it is given.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Connection kind from the intent. 0 means no connection, and onRecv drops packets whose
	 * sourceID differs from it.
	 */
	private int kind;
	private SettingsStore database;
	private Receive_Foreground receiver; 
	private ExpandableListView listView;
	private AppDatabase storage;
	private DialogManager dialog;
	/**
	 * Position in adapter.repeaters of the repeater last opened or picked for deletion.
	 * deviceDeleteListener removes the entry at this index.
	 */
	private int selectedIndex;
	/**
	 * Non-null while a ConnectWaiter started by onConnectFail exists. A failure reported while it
	 * is set is treated as final.
	 */
	private ConnectWaiter retryTask;
	/**
	 * Picks the array sensorDeleteListener searches: camAccounts when true, accessories when
	 * false.
	 */
	private boolean deleteAccessory;
	/**
	 * Key of the sensor picked in the context menu, held until the delete dialog is confirmed.
	 */
	private byte[] pendingSensorId;
	/**
	 * Tag of the same sensor, sent along with its key in the delete packet.
	 */
	private byte[] pendingSensorKey;
	/**
	 * Repeater picked for deletion; deviceDeleteListener stamps its header into the packets.
	 */
	private DeviceRecord pendingDevice;
	/**
	 * 1 shows three groups and enables adding, the context menu and the repeater group. Any other
	 * value shows only the two sensor groups.
	 */
	private byte groupMode;
	private DeviceListAdapter adapter;
	/**
	 * Becomes true on the first onResume. A later onResume finishes the screen unless
	 * onActivityResult has reset it to false.
	 */
	private boolean resumed;
	/**
	 * Snapshot whose sequence, macAddress and kind are compared with incoming packet headers. It
	 * is retaken whenever device is replaced or merged.
	 */
	DeviceRecord deviceCopy;
	/**
	 * Set by onActivityResult so that the next onConnectComplete keeps the device a child screen
	 * returned instead of reloading it from the node; that call clears it.
	 */
	private boolean skipDeviceUpdate;
	/**
	 * Set after the repeater screen returns. The next onConnectComplete then keeps the repeater
	 * list once instead of clearing and refetching it.
	 */
	private boolean skipListReload;
	/**
	 * Last orientation seen, -1 until the first configuration change.
	 */
	private int orientation = -1;
	
	/**
	 * Sends a status request stamped with the device's header over the current node and kind. Does
	 * nothing without a connection.
	 */
	private void requestDeviceStatus() {
		if (kind == 0) return;
		NetMessage message = new NetMessage();
		message.flags = (byte)0x03;
		message.flags2 = (byte)0x07;
		NetMessage.Header instance = new NetMessage.Header();
		device.storeStamp(instance);
		message.buffer = instance.toBytes();
		message.subtype = (byte)0x13;
		NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}
	
	/**
	 * Sends a node info request that carries the node's timestamp. It always goes out with kind 2
	 * and the node's own mode, not the field kind.
	 */
	private void requestNodeInfo(GuardedConnection.SessionData nodeData) {
		if (kind == 0) return;
		if (nodeData == null) return;
		NetMessage message = new NetMessage();
		message.flags2 = (byte)0x7A;
		message.subtype = (byte)0x08;
		long sessionId = nodeData.timestamp;
		byte[] dataBuf = message.buffer;
		// The 64-bit timestamp goes into the first eight buffer bytes, low byte first. For
		// example, 0x0102 becomes 0x02, 0x01 and then six zero bytes.
		dataBuf[0] = (byte)(sessionId & 0xFF);
		dataBuf[1] = (byte)((sessionId >> 8) & 0xFF);
		dataBuf[2] = (byte)((sessionId >> 16) & 0xFF);
		dataBuf[3] = (byte)((sessionId >> 24) & 0xFF);
		dataBuf[4] = (byte)((sessionId >> 32) & 0xFF);
		dataBuf[5] = (byte)((sessionId >> 40) & 0xFF);
		dataBuf[6] = (byte)((sessionId >> 48) & 0xFF);
		dataBuf[7] = (byte)((sessionId >> 56) & 0xFF);
		NetClient.getInstance().sendData(message.toBytes(), nodeData, 2, nodeData.mode);
	}
	
	/**
	 * Asks the box to remove the sensor with this key and tag. Nothing is sent without a
	 * connection, node or device.
	 */
	private void sendDeleteSensor(byte[] sensorId, byte[] sensorKey) {
		if (kind == 0) return;
		if ((node == null) || (device == null)) return;
		NetMessage message = new NetMessage();
		message.flags = (byte)0x03;
		message.flags2 = (byte)0x15;
		NetMessage.ShortRecord3 data = new NetMessage.ShortRecord3();
		device.storeStamp(data.header);
		data.partA = sensorId;
		data.partB = sensorKey;
		message.buffer = data.toBytes();
		message.subtype = (byte)0x25;
		NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}
	
	/**
	 * Requests the accessory list, stamped with the device's header. The 0x08 and 0x0D packets
	 * that receiveListener handles are merged into device.wirelessBoxInfo.
	 */
	private void requestAccessoryList() {
		NetMessage message = new NetMessage();
		message.flags = (byte)0x03;
		message.flags2 = (byte)0x27;
		NetMessage.Header header = new NetMessage.Header();
		device.storeStamp(header);
		message.buffer = header.toBytes();
		message.subtype = (byte)0x13;
		NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}
	
	/**
	 * Rebuilds sensors, otherSensors and accessories from device's arrays, skipping null slots.
	 * Sensors with group 0 go to sensors and all others to otherSensors. Repeaters are untouched,
	 * and callers must call notifyDataSetChanged themselves.
	 */
	private void refreshLists() {
		if (device == null) return;
		adapter.sensors.clear();
		adapter.otherSensors.clear();
		NetMessage.AccessoryInfo[] infoArray = device.wirelessBoxInfo.accessories;
		int arrayLength = infoArray.length;
		for (int idx = 0; idx < arrayLength; idx++) {
			NetMessage.AccessoryInfo target = infoArray[idx];
			if (target == null) continue;
			String keyName = NetworkUtils.bytesToString(target.key);
			// Entries whose key reads "", "1" or "2" never appear in either sensor list.
			if ((keyName.equals("")) || (keyName.equals("1")) || (keyName.equals("2"))) continue;
			if (target.group == 0)
				adapter.sensors.add(target);
			else
				adapter.otherSensors.add(target);
		}
		
		Collections.sort(adapter.sensors, new Comparator<NetMessage.AccessoryInfo>() {
			@Override
			public int compare(NetMessage.AccessoryInfo lhs, NetMessage.AccessoryInfo rhs) {
				byte lhslabel = lhs.slot;
				byte rhslabel = rhs.slot;
				int radix = 0xFF;
				// slot is masked to 0..255 so the order is unsigned: slot (byte)0x80 counts as 128
				// and sorts after 5. The difference of two such values cannot overflow.
				return (lhslabel & radix) - (rhslabel & radix);
			}			
		});
		Collections.sort(adapter.otherSensors, new Comparator<NetMessage.AccessoryInfo>() {
			@Override
			public int compare(NetMessage.AccessoryInfo lhs, NetMessage.AccessoryInfo rhs) {
				byte lhslabel = lhs.slot;
				byte rhslabel = rhs.slot;
				int radix = 0xFF;
				return (lhslabel & radix) - (rhslabel & radix);
			}			
		});
		
		adapter.accessories.clear();
		NetMessage.AddCamAccount[] lookupArray = device.wirelessBoxInfo.camAccounts;
		arrayLength = lookupArray.length;
		for (int idx = 0; idx < arrayLength; idx++) {
			NetMessage.AddCamAccount target = lookupArray[idx];
			if (target == null) continue;
			String targetLabel = NetworkUtils.bytesToString(target.label);
			// Camera accounts with an empty label are left out of the list.
			if (targetLabel.equals("")) continue;
			adapter.accessories.add(target);
		}
		
		Collections.sort(adapter.accessories, new Comparator<NetMessage.AddCamAccount>() {
			@Override
			public int compare(NetMessage.AddCamAccount lhs, NetMessage.AddCamAccount rhs) {
				byte lhslabel = lhs.slot;
				byte rhslabel = rhs.slot;
				int radix = 0xFF;
				return (lhslabel & radix) - (rhslabel & radix);
			}			
		});
	}
	
	private void checkDevice() {
		DeviceRecord current = device;
	}
	
	/**
	 * For each repeater, looks for a cached task whose record has the same macAddress, then sets
	 * counter to 1 or 0. Called from handler message 1, before the list is redrawn.
	 */
	private void updateConnectionStatus() {
		ArrayList<CacheItem> list = NetClient.getInstance().getTasks();
		for (DeviceRecord item : adapter.repeaters) {
			boolean found = false;
			for (CacheItem value : list) {
				DeviceRecord record = value.key;
				// Repeaters are matched to cached tasks by macAddress. counter 1 marks a match and 0
				// marks none. Rows with counter 0 are greyed and cannot be opened.
				if (record.macAddress != item.macAddress) continue;
				item.assign(record); found = true;
				break;
			}
			if (found == true)
				item.counter = 1;
			else
				item.counter = 0;
		}
	}
	
	/**
	 * payload[1] picks the packet class and payload[2] its type. Class 3 types 0x08, 0x0D and 0x16
	 * leave the switch by break and so reach refreshLists, but only when something changed; every
	 * other case returns.
	 */
	NetClient.RecvListener receiveListener = new NetClient.RecvListener() {
		@Override
		public void onLargeDataRecv(String deviceId, int connKind, byte[] data) {
			
		}

		@Override
		public void onRecv(byte[] payload, final GuardedConnection.SessionData sender, final int sourceID, int recvRet) {
			// Packets from another connection kind are dropped, and kinds 1 and 3 also need a
			// sender.
			if (sourceID != kind) return;
			if ((sourceID == 1) && (sender == null)) return;
			if ((sourceID == 3) && (sender == null)) return;
			switch (payload[1]) {
				case 0:
					switch (payload[2]) {
						case 0x1C:
						case 0x42:
							NetMessage message = new NetMessage(payload);
							NetMessage.StatusPacket response = new NetMessage.StatusPacket();
							response.fromBytes(message.buffer);
							NetMessage.Header header = response.header;
							if ((header.sessionId == deviceCopy.sequence) && (header.timestamp == deviceCopy.macAddress) && (header.flags != deviceCopy.kind)) {
							}
							return;
						case 0x76:
							NetMessage msgHead = new NetMessage(payload);
							NetMessage.FlagBlock block = new NetMessage.FlagBlock();
							block.fromBytes(msgHead.buffer);
							// Only flag 0 for this device's sequence and macAddress ends the
							// screen: failure text 4 is shown, and its button runs exitListener.
							if (block.flag != 0) return;
							if ((device.sequence != block.header.sessionId) ||
									(device.macAddress != block.header.timestamp)) return;
							dialog.dismiss();
							dialog.setPositiveListener(exitListener);
							dialog.setNegativeListener(null);
							dialog.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
							return;
						case 0x7E:
							// Handled only over kind 2, with major 1 and an id equal to the node's
							// timestamp. It shows the same exit dialog.
							if (kind != 2) return;
							msgHead = new NetMessage(payload);
							NetMessage.LargeRecord record = new NetMessage.LargeRecord();
							record.fromBytes(msgHead.buffer);
							if (record.major != 1) return;
							if (record.id != node.timestamp) return;
							dialog.dismiss();
							dialog.setPositiveListener(exitListener);
							dialog.setNegativeListener(null);
							dialog.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));							
							return;
						default:
							return;
					}
				case 3:
					switch (payload[2]) {
						case (byte)0x08:
						case (byte)0x0D:
							NetMessage msgLong = new NetMessage(payload);
							NetMessage.AccessoryInfo info = new NetMessage.AccessoryInfo();
							NetMessage.AddCamAccount camAccount = new NetMessage.AddCamAccount();
							info.fromBytes(msgLong.buffer);
							// The same buffer is parsed both ways because the type field, read
							// from info, decides which of the two is used.
							camAccount.fromBytes(msgLong.buffer);
							// Type 2 entries carry a camera account instead of a sensor.
							boolean isCamAccount = (info.type == 2);
							NetMessage.Header headerOne = info.header;
							// Packets whose header does not match the deviceCopy snapshot
							// (sequence, macAddress and kind) belong to another device and are
							// ignored.
							if ((headerOne.sessionId != deviceCopy.sequence) ||
									(headerOne.timestamp != deviceCopy.macAddress) ||
									(headerOne.flags != deviceCopy.kind)) return;
							
							boolean hasSomethingChanged = false;
							// A type 0x0D packet for slot 0, type 0 with sensor ID "0" or empty clears everything.
							boolean hasErasedAll = (payload[2] == 0x0D);
							hasErasedAll = hasErasedAll && (info.slot == 0);
							hasErasedAll = hasErasedAll && (info.type == 0);
							hasErasedAll = hasErasedAll && ("0".equals(NetworkUtils.bytesToString(info.key)) || NetworkUtils.bytesToString(info.key).equals(""));
							// Arrays.fill keeps both arrays at their full length, so later merges
							// still find blank slots.
							if (hasErasedAll) {
								Arrays.fill(device.wirelessBoxInfo.accessories, null);
								Arrays.fill(device.wirelessBoxInfo.camAccounts, null);
								hasSomethingChanged = true;
							}
							else if (isCamAccount) {
								// Looks for an account with the same label while noting the first
								// null slot. On a match the slot is replaced only if its contents
								// differ, and the blank is cancelled so nothing is added. With
								// slots [A, null, B], label C is stored at index 1. A label with
								// no match and no null slot changes nothing.
								int blankPosition = -1;
								String camLabel = NetworkUtils.bytesToString(camAccount.label);
								NetMessage.AddCamAccount[] lookupArray = device.wirelessBoxInfo.camAccounts;
								for (int idx = 0; idx < lookupArray.length; idx++) {
									if (lookupArray[idx] == null) {
										if (blankPosition < 0) blankPosition = idx; 
										continue;
									}
									String targetLabel = NetworkUtils.bytesToString(lookupArray[idx].label);
									if (targetLabel.equals(camLabel)) {
										if (!camAccount.matches(device.wirelessBoxInfo.camAccounts[idx])) {
											device.wirelessBoxInfo.camAccounts[idx] = camAccount.copy();
											hasSomethingChanged = true;
										}
										blankPosition = -1;
										break;
									}
									else continue;
								}
								if (blankPosition >= 0) {
									device.wirelessBoxInfo.camAccounts[blankPosition] = camAccount.copy();
									hasSomethingChanged = true;
								}
							}
							else {
								// Same merge for sensors, matched by key text: a known key is
								// updated in place and a new key fills the first null slot.
								int blankPosition = -1;
								String sensorId = NetworkUtils.bytesToString(info.key);
								NetMessage.AccessoryInfo[] lookupArray = device.wirelessBoxInfo.accessories;
								for (int idx = 0; idx < lookupArray.length; idx++) {
									if (lookupArray[idx] == null) {
										if (blankPosition < 0) blankPosition = idx; 
										continue;
									}
									String targetId = NetworkUtils.bytesToString(lookupArray[idx].key);
									if (targetId.equals(sensorId)) {
										if (!info.matches(device.wirelessBoxInfo.accessories[idx])) {
											device.wirelessBoxInfo.accessories[idx] = info.copy();
											hasSomethingChanged = true;
										}
										blankPosition = -1;
										break;
									}
									else continue;
								}
								if (blankPosition >= 0) {
									device.wirelessBoxInfo.accessories[blankPosition] = info.copy();
									hasSomethingChanged = true;
								}
							}
							// Unchanged packets stop here, so the lists are not rebuilt or
							// redrawn.
							if (hasSomethingChanged == false) return;
							break;
						case (byte)0x16:
							// Deletion notice: a ShortRecord3 is read from the start of the
							// LargeRecord payload, and partA names the entry. Camera accounts are
							// searched first, sensors only if no account matched, and only the
							// first match is removed.
							NetMessage packet = new NetMessage(payload);
							NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
							largeRecord.fromBytes(packet.buffer);
							NetMessage.ShortRecord3 data = new NetMessage.ShortRecord3();
							data.readFrom(largeRecord.payload, 0);
							headerOne = data.header;
							if ((headerOne.sessionId != deviceCopy.sequence) ||
									(headerOne.timestamp != deviceCopy.macAddress) ||
									(headerOne.flags != deviceCopy.kind)) return;
							String targetLabel = NetworkUtils.bytesToString(data.partA);
							hasSomethingChanged = false;
							for (int idx = 0; idx < device.wirelessBoxInfo.camAccounts.length; idx++) {
								if (device.wirelessBoxInfo.camAccounts[idx] == null) continue;
								String label = NetworkUtils.bytesToString(device.wirelessBoxInfo.camAccounts[idx].label);
								if (targetLabel.equals(label)) {
									hasSomethingChanged = true;
									device.wirelessBoxInfo.camAccounts[idx] = null;
									break;
								}
							}
							if (hasSomethingChanged) {
								// Moves the remaining accounts with a non-empty label to the front
								// in their old order and keeps the length. For example, [A,
								// removed, C] becomes [A, C, null].
								NetMessage.AddCamAccount[] lookupArray = new NetMessage.AddCamAccount[device.wirelessBoxInfo.camAccounts.length];
								Arrays.fill(lookupArray, null);
								int pointer = 0;
								for (NetMessage.AddCamAccount target : device.wirelessBoxInfo.camAccounts) {
									if (target == null) continue;
									String value = NetworkUtils.bytesToString(target.label);
									if (value.equals("")) continue;
									lookupArray[pointer++] = target;
								}
								device.wirelessBoxInfo.camAccounts = lookupArray;
							}
							
							if (!hasSomethingChanged) {
								for (int idx = 0; idx < device.wirelessBoxInfo.accessories.length; idx++) {
									if (device.wirelessBoxInfo.accessories[idx] == null) continue;
									String label = NetworkUtils.bytesToString(device.wirelessBoxInfo.accessories[idx].key);
									if (targetLabel.equals(label)) {
										hasSomethingChanged = true;
										device.wirelessBoxInfo.accessories[idx] = null;
										break;
									}
								}
								if (hasSomethingChanged) {
									// Same compaction for sensors, dropping null slots and entries
									// with an empty key.
									NetMessage.AccessoryInfo[] lookupArray = new NetMessage.AccessoryInfo[device.wirelessBoxInfo.accessories.length];
									Arrays.fill(lookupArray, null);
									int pointer = 0;
									for (NetMessage.AccessoryInfo target : device.wirelessBoxInfo.accessories) {
										if (target == null) continue;
										String value = NetworkUtils.bytesToString(target.key);
										if (value.equals("")) continue;
										lookupArray[pointer++] = target;
									}
									device.wirelessBoxInfo.accessories = lookupArray;
								}
							}	
							
							if (!hasSomethingChanged) return;
							// The snapshot is retaken only on this deletion path; the merge path
							// above leaves deviceCopy as it was.
							deviceCopy = device.copy();
							break;
						case (byte)0x28:
							NetMessage messageKeyTable = new NetMessage(payload);
							NetMessage.KeyTable keyTable = new NetMessage.KeyTable();
							keyTable.fromBytes(messageKeyTable.buffer);
							// A key table is used only when its header timestamp equals this
							// device's macAddress. Entries with timestamp 0 are empty. labels is read
							// at the same index as headers.
							boolean hasList = (device.macAddress == keyTable.header.timestamp);
							if (!hasList) return;
							for (int idx = 0; idx < keyTable.headers.length; idx++) {
								NetMessage.Header target = keyTable.headers[idx];
								if (target.timestamp == 0L) continue;
								hasList = false;
								// Repeaters are matched by macAddress, so a repeater already listed
								// is never added twice.
								for (DeviceRecord item : adapter.repeaters) {
									if (item.macAddress != target.timestamp) continue;
									hasList = true;
									break;
								}
								if (!hasList) {
									// A new repeater is built from the table header, with its name
									// taken from the label at the same index.
									DeviceRecord record = new DeviceRecord((short) 0);
									record.loadFrom(target);
									record.name = NetworkUtils.bytesToString(keyTable.labels[idx]);
									adapter.repeaters.add(record);
								}
							}
							// Message 1 recomputes the repeaters' counters before the redraw.
							handler.sendEmptyMessage(1);
							return;
						default:
							return;
					}
					// Reached only through the break of a changed 0x08, 0x0D or 0x16 packet.
					refreshLists();
					adapter.notifyDataSetChanged();
					return;
				default:
					return;
			}
		}
	};
	
	/**
	 * Listener passed to NetClient.connect and to ConnectWaiter, so both report connections and
	 * failures here.
	 */
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(final GuardedConnection.SessionData nodeData, final int sourceID) {
			if (nodeData == null) return;
			// Clearing retryTask means the next failure counts as a first attempt again.
			retryTask = null;
			dialog.dismiss();
			node = nodeData;
			kind = sourceID;
			ArrayList<DeviceRecord> children = null;
			// The connection kind picks which of the node's child lists holds this device: 1
			// lineItems, 3 frames, 2 history.
			if (sourceID == 1)
				children = node.lineItems;
			else if (sourceID == 3)
				children = node.frames;
			else if (sourceID == 2)
				children = node.history;
			// The node's child list is searched for an entry with the same sequence, macAddress
			// and kind, which is copied into device. If none matches, device stays as it was.
			if (skipDeviceUpdate == false) {
				if (children != null) {
					for (DeviceRecord entry : children) {
						if ((entry.sequence == device.sequence) &&
								(entry.macAddress == device.macAddress) &&
								(entry.kind == device.kind)) {
							device.assign(entry);
							deviceCopy = device.copy();
							break;
						}
					}
				}
			}
			else skipDeviceUpdate = false;

			int status = NetClient.getInstance().getServiceState();
			// Service states other than 2 and 3 show an error whose button exits the screen. No
			// requests are sent in that case.
			if ((status != 2) && (status != 3)) {
				dialog.setPositiveListener(exitListener);
				dialog.setNegativeListener(null);
				dialog.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
				return;
			}
			// Over kind 2, node info is requested only while the node is not marked dirty.
			if (kind == 2)
				if (!node.dirty)
					requestNodeInfo(node);
			requestDeviceStatus();
			AppLogger.logInfo("ActivityUserLCBoxWAACCExpandList", "sendGetAccessory() 1");
			checkDevice();
			refreshLists();
			// Normally the repeater list is cleared and fetched again. After the repeater screen
			// has edited an entry, the current list is kept once.
			if (skipListReload == false) {
				adapter.repeaters.clear();
				requestAccessoryList();
			}
			else skipListReload = false;
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onConnectFail(final int problemNumber, final GuardedConnection.SessionData nodeData, final int sourceID) {
			if (nodeData == null) return;
			if ((nodeData.timestamp != node.timestamp) || (kind != sourceID)) return;
			int problem;
			if (retryTask != null)
				problem = 10000 + problemNumber;
			else
				problem = problemNumber;
			// The loop body runs once; each break just leaves it.
			do {
				if (problem < 10000) {
					if ((retryTask == null) || (!retryTask.isRunning())) ;
					else break;
					if (!dialog.isProgressShowing())
						dialog.showSpinner();
					// The waiter gets the same node, kind, macAddress array and listeners as the
					// connect in onResume.
					retryTask = new ConnectWaiter(ActivityUserLCBoxWAACCExpandList.this, problem, node, kind, new long[] { device.macAddress }, ActivityUserLCBoxWAACCExpandList.this.receiveListener, connectListener);
					retryTask.start();
				}
				else {
					dialog.dismiss();
					dialog.setPositiveListener(exitListener);
					dialog.setNegativeListener(null);
					dialog.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), problem - 10000));
				}
				break;
			} while (true);
		}

		@Override
		public void onLargeDataFail(String label, int which) {
			
		}
	};

	/**
	 * The add button opens the add screen with device, node, kind and the repeater MACs. The
	 * refresh button empties all four lists, redraws, then requests the status and list again.
	 */
	android.view.View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int viewID = view.getId();
			switch (viewID) {
				case R.id.imgAdd_user_overheaddoor_rswa_acc_expandlist:
					Intent intent = new Intent(ActivityUserLCBoxWAACCExpandList.this, ActivityUserHGBoxWASettingAddDevice.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					// The macAddress of every listed repeater goes to the add screen as a long array.
					long[] list = new long[adapter.repeaters.size()];
					int offset = 0;
					for (DeviceRecord item : adapter.repeaters) {
						list[offset++] = item.macAddress;
					}
					intent.putExtra("LIST_REPEATER_433_MAC", list);
					// Request 62 returns through onActivityResult, which takes the returned device
					// and sets skipDeviceUpdate.
					startActivityForResult(intent, 62);
					break;
				case R.id.imgBack_user_overheaddoor_rswa_acc_expandlist:
					onBackPressed();
					break;
				case R.id.imgTool2_user_overheaddoor_rswa_acc_expandlist:
					adapter.accessories.clear();
					adapter.sensors.clear();
					adapter.otherSensors.clear();
					adapter.repeaters.clear();
					adapter.notifyDataSetChanged();
					requestDeviceStatus();
					AppLogger.logInfo("ActivityUserLCBoxWAACCExpandList", "sendGetAccessory() 2");
					requestAccessoryList();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Always returns false. Groups 0 and 1 open the sensor screen, and group 2 opens a repeater
	 * only when its counter is not 0.
	 */
	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View view, int groupID, int childID, long id) {
			if ((groupID == 0) || (groupID == 1)) {
				Intent intent = new Intent(ActivityUserLCBoxWAACCExpandList.this, ActivityUserHGBoxWASettingSensor.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				String idString;
				if (groupID == 0)
					idString = NetworkUtils.bytesToString(adapter.sensors.get(childID).key);
				else
					idString = NetworkUtils.bytesToString(adapter.otherSensors.get(childID).key);
				// DEVICE_NO is the index of the matching key in the raw accessories array, not the
				// row's position in the sorted list. It is left out if no key matches.
				for (int idx = 0; idx < device.wirelessBoxInfo.accessories.length; idx++) {
					if (device.wirelessBoxInfo.accessories[idx] == null) continue;
					String targetId = NetworkUtils.bytesToString(device.wirelessBoxInfo.accessories[idx].key);
					if (targetId.equals(idString)) {
						intent.putExtra("DEVICE_NO", idx);
						break;
					}
				}
				startActivityForResult(intent, 62);
			}
			else if (groupID == 2) {
				DeviceRecord repeater = adapter.repeaters.get(childID);
				GuardedConnection.SessionData nodeObject = null;
				int nodeKind = 0;
				if (repeater.counter != 0) {
					ArrayList<GuardedConnection.SessionData> list = NetClient.getInstance().getNodes();
					// The repeater's node is the one whose timestamp equals repeater.sequence. Its
					// kind is taken from active as 1, then selected as 3, then enabled as 2.
					for (GuardedConnection.SessionData entry : list) {
						if (entry.timestamp != repeater.sequence) continue;
						nodeObject = entry;
						if (entry.active)
							nodeKind = 1;
						else if (entry.selected)
							nodeKind = 3;
						else if (entry.enabled)
							nodeKind = 2;
						break;
					}
					// With no node found or none of the three flags set, a toast is shown and
					// nothing is opened.
					if ((nodeObject == null) || (nodeKind == 0)) {
						Toast.makeText(getApplicationContext(), "disconnect", Toast.LENGTH_SHORT).show();
						return false;
					}
					selectedIndex = childID;
					Intent intent = new Intent(ActivityUserLCBoxWAACCExpandList.this, ActivityUserHGBoxWASettingRepeater.class);
					intent.putExtra("DEVICE", repeater);
					intent.putExtra("NODE", nodeObject);
					intent.putExtra("KIND", nodeKind);
					startActivityForResult(intent, 63);
				}
			}
			return false;
		}
		
	};
	
	/**
	 * Sends the delete request first, then clears the first local entry with that name, redraws
	 * and passes device to updateDevice. After that, the array is compacted so the remaining
	 * entries come first.
	 */
	DialogInterface.OnClickListener sensorDeleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			sendDeleteSensor(pendingSensorId, pendingSensorKey);
			String targetLabel = NetworkUtils.bytesToString(pendingSensorId);
			int targetPosition = -1;
			if (deleteAccessory) {
				for (int idx = 0; idx < device.wirelessBoxInfo.camAccounts.length; idx++) {
					NetMessage.AddCamAccount target = device.wirelessBoxInfo.camAccounts[idx];
					if (target == null) continue;
					String label = NetworkUtils.bytesToString(target.label);
					if (label.equals(targetLabel)) {
						targetPosition = idx;
						device.wirelessBoxInfo.camAccounts[idx] = null;
						refreshLists();
						adapter.notifyDataSetChanged();
						NetClient.getInstance().updateDevice(device);
						break;
					}
				}
				if (targetPosition >= 0) {
					NetMessage.AddCamAccount[] lookupArray = new NetMessage.AddCamAccount[device.wirelessBoxInfo.camAccounts.length];
					Arrays.fill(lookupArray, null);
					int pointer = 0;
					for (NetMessage.AddCamAccount target : device.wirelessBoxInfo.camAccounts) {
						if (target == null) continue;
						String value = NetworkUtils.bytesToString(target.label);
						if (value.equals("")) continue;
						lookupArray[pointer++] = target;
					}
					device.wirelessBoxInfo.camAccounts = lookupArray;
				}
			}
			else {
				for (int idx = 0; idx < device.wirelessBoxInfo.accessories.length; idx++) {
					NetMessage.AccessoryInfo target = device.wirelessBoxInfo.accessories[idx];
					if (target == null) continue;
					String label = NetworkUtils.bytesToString(target.key);
					if (label.equals(targetLabel)) {
						targetPosition = idx;
						device.wirelessBoxInfo.accessories[idx] = null;
						refreshLists();
						adapter.notifyDataSetChanged();
						NetClient.getInstance().updateDevice(device);
						break;
					}
				}
				if (targetPosition >= 0) {
					NetMessage.AccessoryInfo[] lookupArray = new NetMessage.AccessoryInfo[device.wirelessBoxInfo.accessories.length];
					Arrays.fill(lookupArray, null);
					int pointer = 0;
					for (NetMessage.AccessoryInfo target : device.wirelessBoxInfo.accessories) {
						if (target == null) continue;
						String value = NetworkUtils.bytesToString(target.key);
						if (value.equals("")) continue;
						lookupArray[pointer++] = target;
					}
					device.wirelessBoxInfo.accessories = lookupArray;
				}
			}
		}
	};

	DialogInterface.OnClickListener deviceDeleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// accessKey is replaced by the name bytes only when a cached task matches
			// pendingDevice.
			byte[] accessKey = new byte[16]; // All zeros.
			NetMessage.Header instance = new NetMessage.Header();
			pendingDevice.storeStamp(instance);
			ArrayList<CacheItem> list = NetClient.getInstance().getTasks();
			// Only the first cached task equal to pendingDevice is used. It gets a 0x23 record
			// over its own connection, and the shared header is restamped from its record.
			for (CacheItem entry : list) {
				if (!entry.equals(pendingDevice)) continue;
				// Arrays.copyOf pads or cuts the name to 16 bytes. For example, "AB" gives 'A',
				// 'B' and then 14 zero bytes.
				accessKey = Arrays.copyOf(entry.key.name.getBytes(), 16);
				entry.key.storeStamp(instance);
				NetMessage message = new NetMessage();
				message.flags = (byte)0x03;
				message.flags2 = (byte)0x23;
				NetMessage.CertificateRecord record = new NetMessage.CertificateRecord();
				device.storeStamp(record.ownerKey);
				record.header = instance;
				record.length = (byte)0x23;
				record.signature = accessKey;
				record.flag = 0;
				message.buffer = record.toBytes();
				message.subtype = (byte)-19;
				NetClient.getInstance().sendData(message.toBytes(), entry.payload, entry.flags);
				break;
			}
			// The 0x1F record always goes to the box over node and kind, whether or not a task
			// matched.
			NetMessage message = new NetMessage();
			message.flags = (byte)0x03;
			message.flags2 = (byte)0x1F;
			NetMessage.CertificateRecord record = new NetMessage.CertificateRecord();
			device.storeStamp(record.ownerKey);
			record.header = instance;
			record.length = (byte)0x1F;
			record.signature = accessKey;
			record.flag = 0;
			message.buffer = record.toBytes();
			message.subtype = (byte)-19;
			NetClient.getInstance().sendData(message.toBytes(), node, kind);
			// The row is removed by the index saved when the menu item was chosen.
			adapter.repeaters.remove(selectedIndex);
			adapter.notifyDataSetChanged();
		}
	};

	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
	};
	
	/**
	 * Ends the screen with -77. In this class, a child result of -77 or less also finishes the
	 * screen with that code.
	 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};
	
	/**
	 * Message 0 shows a disconnect notice with an empty positive action. Message 1, posted after a
	 * key table arrives, refreshes the repeaters' counters and redraws.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					dialog.dismiss();
					dialog.setPositiveListener(cancelListener);
					dialog.setNeutralListener(null);
					dialog.setNegativeListener(null);
					dialog.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect));
					break;
				case 1:
					updateConnectionStatus();
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Group 0 lists sensors, group 1 otherSensors and group 2 repeaters. accessories is kept up to
	 * date but backs no group.
	 */
	public class DeviceListAdapter extends BaseExpandableListAdapter {
		
		Activity activity;
		LayoutInflater inflater;
		public ArrayList<DeviceRecord> repeaters;
		public ArrayList<NetMessage.AccessoryInfo> sensors;
		public ArrayList<NetMessage.AddCamAccount> accessories;
		public ArrayList<NetMessage.AccessoryInfo> otherSensors;
		
		public DeviceListAdapter(Activity activity, ArrayList<DeviceRecord> repeaters, ArrayList<NetMessage.AccessoryInfo> sensors, ArrayList<NetMessage.AddCamAccount> accessories, ArrayList<NetMessage.AccessoryInfo> otherSensors) {
			this.activity = activity;
			inflater = LayoutInflater.from(activity);
			this.repeaters = repeaters;
			this.sensors = sensors;
			this.accessories = accessories;
			this.otherSensors = otherSensors;
			if (this.repeaters == null)
				this.repeaters = new ArrayList<DeviceRecord>();
			if (this.sensors == null)
				this.sensors = new ArrayList<NetMessage.AccessoryInfo>();
			if (this.accessories == null)
				this.accessories = new ArrayList<NetMessage.AddCamAccount>();
			if (this.otherSensors == null)
				this.otherSensors = new ArrayList<NetMessage.AccessoryInfo>();
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			ArrayList<?> base = null;
			switch (groupPosition) {
				case 0:
					base = sensors;
					break;
				case 1:
					base = otherSensors;
					break;
				case 2:
					base = repeaters;
					break;
				default:
					// Positions outside 0..2 have no children and return null.
					return null;
			}
			return base.get(childPosition);
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			SensorViewHolder holderSensor = null;
			CameraViewHolder holderCamera = null;
			switch (groupPosition) {
				case 0:
				case 1:
					convertView = inflater.inflate(R.layout.item_dev_hgboxwa_sensor, null);
					holderSensor = new SensorViewHolder();
					holderSensor.rootLayout = (LinearLayout)convertView.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_sensor);
					holderSensor.nameView = (TextView)convertView.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_sensor);
					holderSensor.statusView = (ImageView)convertView.findViewById(R.id.imgStatus_item_dev_hgboxwa_sensor);
					break;
				case 2:
					convertView = inflater.inflate(R.layout.item_dev_hgboxwa_camera, null);
					holderCamera = new CameraViewHolder();
					holderCamera.rootLayout = (LinearLayout)convertView.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_camera);
					holderCamera.iconView = (ImageView)convertView.findViewById(R.id.imgIcon_item_dev_hgboxwa_camera);
					holderCamera.nameView = (TextView)convertView.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_camera);
					break;
				default:
					break;
			}
			switch (groupPosition) {
			case 0:
			case 1:
				NetMessage.AccessoryInfo target = null;
				if (groupPosition == 0)
					target = sensors.get(childPosition);
				else
					target = otherSensors.get(childPosition);
				String sensorID = NetworkUtils.bytesToString(target.key);
				// With nearbyEnabled, the key and type are shown after the name: name "Door", key
				// "12" and type 3 give "Door(ID:12,3)".
				if (ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
					String sensorName = NetworkUtils.bytesToString(target.nameBytes);
					String sensorType = Byte.toString(target.type);
					holderSensor.nameView.setText(sensorName + "(ID:" + sensorID + "," + sensorType + ")");
				}
				else {
					String sensorName = NetworkUtils.bytesToString(target.nameBytes);
					holderSensor.nameView.setText(sensorName);
				}
				// Checked in order: status 0 is black, then any alarm red, then any warning
				// yellow, else green. Status 0 also greys the row.
				if (target.status == 0)
					holderSensor.statusView.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
				else if ((target.alarm1 > 0) || (target.alarm2 > 0))
					holderSensor.statusView.setImageResource(R.drawable.img_item_overheaddoor_redlight);
				else if (target.warning > 0)
					holderSensor.statusView.setImageResource(R.drawable.img_item_overheaddoor_yellowlight);
				else
					holderSensor.statusView.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
				if (target.status == 0)
					holderSensor.rootLayout.setBackgroundColor(Color.GRAY);
				else
					holderSensor.rootLayout.setBackgroundResource(R.drawable.img_hgbox_settingframe);
				break;
			case 2:
				DeviceRecord repeater = repeaters.get(childPosition);
				holderCamera.nameView.setText(repeater.name);
				holderCamera.iconView.setImageResource(R.drawable.img_hgbox_setlink);
				// Counter 0 marks a repeater with no matching cached task; its row is greyed.
				if (repeater.counter == 0)
					holderCamera.rootLayout.setBackgroundColor(Color.GRAY);
				else
					holderCamera.rootLayout.setBackgroundResource(R.drawable.img_hgbox_settingframe);
				break;
			default:
				break;
			}
			return convertView;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			switch (groupPosition) {
				case 0:
					return sensors.size();
				case 1:
					return otherSensors.size();
				case 2:
					return repeaters.size();
				default:
					return 0;
			}
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public int getGroupCount() {
			// Group 2, the repeaters, exists only when groupMode is 1.
			return (groupMode == 1)? 3 : 2;
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			switch (groupPosition) {
				case 0:
					convertView = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title1));
					break;
				case 1:
					convertView = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title3));
					break;
				case 2:
					convertView = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title4));
					break;
				default:
					break;
			}
			return convertView;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@SuppressLint("RtlHardcoded")
		public TextView createHeaderView(String title) {
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView view = new TextView(activity);
			view.setLayoutParams(params);
			view.setTextSize(20);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setTextColor(Color.BLACK);
			// The leading spaces indent the title.
			view.setText("            " + title);
			return view;
		}
	}
	
	class SensorViewHolder {
		LinearLayout rootLayout;
		TextView nameView;
		ImageView statusView;
	}
	
	class CameraViewHolder {
		LinearLayout rootLayout;
		ImageView iconView;
		TextView nameView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The orientation is only recorded.
		if (orientation != newConfig.orientation)
			orientation = newConfig.orientation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_user_overheaddoor2_rswa_acc_expandlist);
		AppLogger.logInfo("ActivityUserLCBoxWAACCExpandList", "onCreate");
		Intent intent = getIntent();
		// The intent carries node, kind and device; kind defaults to 0 when missing.
		node = (GuardedConnection.SessionData)intent.getSerializableExtra("NODE");
		kind = intent.getIntExtra("KIND", 0);
		device = (DeviceRecord)intent.getSerializableExtra("DEVICE");
		if (device != null) deviceCopy = device.copy();
		dialog = new DialogManager(ActivityUserLCBoxWAACCExpandList.this);
		receiver = new Receive_Foreground(ActivityUserLCBoxWAACCExpandList.this, device);
		database = new SettingsStore(getApplicationContext());
		storage = new AppDatabase(this);
		
		receiver.setActive(true);
		resumed = false;
		
		listView = (ExpandableListView)findViewById(R.id.expandlistDevice_user_overheaddoor_rswa_acc_expandlist);
		ImageView imgAdd = (ImageView)findViewById(R.id.imgAdd_user_overheaddoor_rswa_acc_expandlist);
		ImageView imgBack = (ImageView)findViewById(R.id.imgBack_user_overheaddoor_rswa_acc_expandlist);
		ImageView imgTool = (ImageView)findViewById(R.id.imgTool2_user_overheaddoor_rswa_acc_expandlist);
		
		ArrayList<DeviceRecord> repeaters = new ArrayList<DeviceRecord>();
		ArrayList<NetMessage.AccessoryInfo> sensors = new ArrayList<NetMessage.AccessoryInfo>();
		ArrayList<NetMessage.AddCamAccount> accessories = new ArrayList<NetMessage.AddCamAccount>();
		ArrayList<NetMessage.AccessoryInfo> otherSensors = new ArrayList<NetMessage.AccessoryInfo>();
		adapter = new DeviceListAdapter(ActivityUserLCBoxWAACCExpandList.this, repeaters, sensors, accessories, otherSensors);
		// With kind 0 there is no connection, and the lists start with placeholder entries (a passed
		// device's sensors and accessories replace theirs). Every sender except requestAccessoryList
		// returns early for kind 0.
		if (kind == 0) {
			repeaters.add(new DeviceRecord((short) 318));
			sensors.add(new NetMessage.AccessoryInfo());
			sensors.add(new NetMessage.AccessoryInfo());
			accessories.add(new NetMessage.AddCamAccount());
			checkDevice();
			refreshLists();
		}
		// groupMode comes from a node field chosen by kind: 1 reads node.kind, 2 reads node.flags
		// and 3 reads node.level. Kind 0 gives 0, and mainActive forces 1.
		int status = 0;
		switch (kind) {
			case 1:
				status = node.kind;
				break;
			case 2:
				status = node.flags;
				break;
			case 3:
				status = node.level;
				break;
			default:
				break;
		}
		groupMode = (byte)status;
		if (ApplicationIOTNoGroup.getInstance().mainActive)
			groupMode = 1;
		if (groupMode != 1)
			imgAdd.setVisibility(View.INVISIBLE);
		listView.setAdapter(adapter);
		// Group 0 starts expanded and group 1 collapsed. Group 2 is expanded only when it exists.
		listView.expandGroup(0);
		listView.collapseGroup(1);
		if (groupMode == 1) {
			listView.expandGroup(2);
		}
		listView.setClickable(true);
		listView.setOnChildClickListener(childClickListener);
		// Long presses on list rows reach onCreateContextMenu below.
		listView.setOnCreateContextMenuListener(this);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);
		imgTool.setClickable(true);
		imgTool.setOnClickListener(clickListener);
		// Without groupMode 1, the add button stays invisible and has no listener.
		if (groupMode == 1) {
			imgAdd.setClickable(true);
			imgAdd.setOnClickListener(clickListener);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (groupMode != 1) return;
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
		
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			switch (groupPos) {
				case 0:
					NetMessage.AccessoryInfo target = adapter.sensors.get(childPos);
					if (target.type == 1)
						return;
					break;
				case 1:
					target = adapter.otherSensors.get(childPos);
					if (target.type == 1)
						return;
					break;
				case 2:
					break;
				default:
					return;
			}
			menu.setHeaderTitle(getString(R.string.dialog_title_menu));
			menu.add(0, 1, 1, getString(R.string.dialog_title_delete));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
		
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		NetMessage.AccessoryInfo target;
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			if (groupMode != 1) return false; 
			if (adapter == null) return false;
			if (item.getItemId() == 1) {
				switch (groupPos) {
					case 0:
					case 1:
						if (kind != 1) {
							Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();
							return true;
						}
						if (groupPos == 0)
							target = adapter.sensors.get(childPos);
						else
							target = adapter.otherSensors.get(childPos);
						// Type 1 sensors cannot be deleted, matching the context menu rule.
						if (target.type == 1) return true;
						pendingSensorId = target.key;
						pendingSensorKey = target.tag;
						deleteAccessory = false;
						dialog.setNegativeListener(cancelListener);
						dialog.setPositiveListener(sensorDeleteListener);
						dialog.showAlertButtons(false, getString(R.string.dialog_title_delete), "將刪除這個感應器。", "取消", "", "確定");
						break;
					case 2:
						pendingDevice = adapter.repeaters.get(childPos);
						selectedIndex = childPos;
						dialog.setNegativeListener(cancelListener);
						dialog.setPositiveListener(deviceDeleteListener);
						dialog.showAlertButtons(false, getString(R.string.dialog_title_delete), "將刪除這個中繼器。", "取消", "", "確定");
						break;
					default:
						return true;
				}
			}
			return true;
		}
		return type == ExpandableListView.PACKED_POSITION_TYPE_GROUP;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null)
			database.close();
		if (storage != null)
			storage.close();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		dialog.dismiss();
		if (kind != 0)
			NetClient.getInstance().disconnect();
		receiver.unregister();
		if (retryTask != null) {
			retryTask.stop();
			retryTask = null;
		}
		dialog.release();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (resumed == true) {
			setResult(-77);
	    	finish();
		}
		else {
			resumed = true;
			receiver.register();
			if (kind != 0) {
				// device is read here, so an online start needs a DEVICE extra.
				long[] endTime = new long[] { device.macAddress };
				NetClient.getInstance().connect(getApplicationContext(), node, kind, endTime, receiveListener, connectListener);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The notification id is macAddress cut to an int, or 1 without a device. For example,
        // macAddress 0x100000005 cancels id 5.
        if (device != null)
        	manager.cancel((int)device.macAddress);
		else
			manager.cancel(1);
    }
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		}
		else {
			resumed = false;
			switch (requestCode) {
				// Requests 60 and 62 replace device with the one returned and retake deviceCopy
				// when the result is OK with data.
				case 60:
				case 62:
					if (data != null) {
						if (resultCode == Activity.RESULT_OK) {
							device = (DeviceRecord)data.getExtras().getSerializable("DEVICE");
							deviceCopy = device.copy();
							skipDeviceUpdate = true;
						}
					}
					break;
				// Request 63 merges the returned repeater into the equal list entry. Both skip
				// flags are set only when an entry matches.
				case 63:
					if (data != null) {
						if (resultCode == Activity.RESULT_OK) {
							DeviceRecord target = (DeviceRecord)data.getExtras().getSerializable("DEVICE");
							for (DeviceRecord current : adapter.repeaters) {
								if (!current.equals(target)) continue;
								current.assign(target);
								skipDeviceUpdate = true;
								skipListReload = true;
								break;
							}
						}
					}
					break;
				default:
					break;
			}
		}
	}
}
