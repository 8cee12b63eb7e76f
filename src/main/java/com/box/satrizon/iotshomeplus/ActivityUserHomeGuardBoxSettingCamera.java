/*
 * Shows the cameras that can be bound to the device record passed in the "DEVICE" extra, lets the
 * user tick them, and sends the choice back to the device. onResume connects through NetClient.
 * onConnectComplete then filters NetClient's task cache into an ItemCache and pre-ticks the
 * cameras the device already stores. On confirm, the ticks are written into the device's
 * type-specific camera fields, and a monitor thread resends the setting command until
 * streamListener sees a matching reply (the activity then finishes with the device) or a 12 s
 * timeout alert closes it. When the phone's Wi-Fi SSID starts with "SK-" on kind 1, each row runs
 * a worker thread that pulls single RTSP frames as its thumbnail. onPause tears down the streams,
 * the monitor and the connection, so every resume starts from scratch.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.Native.FFRTSP;
import com.box.satrizon.Native.FFRTSPManual;
import com.box.satrizon.Native.widget.FFGLRender;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.ItemCache;
import app.device.NetClient;
import app.util.AppDatabase;
import app.util.NetworkUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ActivityUserHomeGuardBoxSettingCamera extends Activity {
	private DialogManager dialogHelper;
	/**
	 * Created by onConnectFail for a recoverable failure and cleared by onConnectComplete; while
	 * it is non-null, the next failure is treated as final.
	 */
	private ConnectWaiter reconnectTask;
	private Receive_Foreground receiveForeground;
	/**
	 * Starts at -1 and is only recorded on configuration changes; nothing else in this class reads
	 * it.
	 */
	private int orientation = -1;
	
	/**
	 * Record to configure; its deviceTypeCode picks the branch in every per-type switch, and the
	 * confirm handler writes camera ids into it before it is returned in the result intent.
	 */
	DeviceRecord device;
	/**
	 * From the "INDEX" extra; -1 edits all camera slots, while a value of 0 or more restricts
	 * types 340/346/347/351 to that single slot.
	 */
	private int selectedIndex = -1;
	private AppDatabase discoveryManager;
	private DeviceIconLoader thumbnailHelper;
	
	ListView cameraListView;
	private CameraListAdapter listAdapter;
	/**
	 * Thumbnail stream slots; a slot's position here is the index its StreamWorker uses, so size,
	 * add, get and clear are done under synchronized(streamTasks).
	 */
	private ArrayList<StreamSlot> streamTasks;

	/**
	 * Used as selectionDefaults when up to four cameras may be chosen; each value is an index into
	 * ItemCache.slotUsed.
	 */
	public static final short[] singleCameraTypes = new short[] { 19 }; 
	/**
	 * Used as selectionDefaults for one-camera and three-camera types; since 301 is an index into
	 * slotUsed, that array must have more than 301 entries.
	 */
	public static final short[] multiCameraTypes = new short[] { 11, 7, 10, 301, 19 }; 
	private short[] selectionDefaults ;
	private int maxSelection;
	/**
	 * Connection kind from the "KIND" extra; 0 means no connection is made, and received data of
	 * any other kind is ignored.
	 */
	private int connectKind;
	private ItemCache deviceList;
	/**
	 * MAC addresses left out of the list; only filled for type 351 when one slot is edited, so
	 * cameras bound to its other slots cannot be picked twice.
	 */
	private ArrayList<Long> ignoredIds;
	/**
	 * Filled on confirm for multi-slot types; positions beyond the number of ticked cameras keep
	 * fresh type 19 records.
	 */
	private DeviceRecord selectedDevices[];
	
	/**
	 * Set on the first row tap; after that, list rebuilds stop re-applying the device's stored
	 * cameras over the user's ticks.
	 */
	private boolean selectionTouched;
	/**
	 * Set by onPause and by connection failure; getView then skips binding so no new streams are
	 * started.
	 */
	private boolean paused;
	/**
	 * Set on the first resume; a later resume with the flag still set closes the activity, unless
	 * onActivityResult cleared it.
	 */
	private boolean resumeMarked;
	private boolean isSkCamera;
	/**
	 * Set by the monitor for wireless-box types; it lets both reply shapes in streamListener
	 * complete the save.
	 */
	private boolean pendingRefresh=false;
	/**
	 * Set by the monitor for the other types; only the command 0 / 30 reply completes the save for
	 * them.
	 */
	private boolean pendingStatusSync=false;
	
	/**
	 * Volatile because the UI, receive and timeout paths set it while the monitor thread polls it.
	 */
	private volatile boolean monitorStopped;
	private Thread monitorThread;
	GuardedConnection.SessionData nodeInfo;
	NetClient.RecvListener streamListener = new NetClient.RecvListener() {
		// Dispatches replies from the box: buff[1] is the command byte and buff[2] the sub-code.
		// Save acknowledgements finish the activity; a removal notice drops a camera from the
		// list; a group removal rebuilds the list.
		@Override
		public void onRecv(byte[] buff, GuardedConnection.SessionData node, int kind, int code) {
			byte command;

			if (kind != connectKind) {
				return;
			}
			// Kinds 1 and 3 need a session node; kind 2 messages are accepted without one.
			if (kind == 1 && node == null) {
				return;
			}
			if (kind == 3 && node == null) {
				return;
			}
			
			command = buff[1];
			
			if (command != 0) {
				// Ignored unless a save is in flight. The activity only finishes if the monitor is
				// still alive, so a reply after a timeout just dismisses the progress dialog.
				if (command == 3 && buff[2] == 28/*0x1c*/) {
					if (!pendingRefresh) {
						return;
					}
					dialogHelper.dismissProgress();
					if (monitorThread != null && monitorThread.isAlive()) {
						monitorThread.interrupt();
						monitorStopped = true;
						Intent intent = new Intent();
						intent.putExtra("DEVICE", device);
						setResult(RESULT_OK, intent);
						finish();
					}
					return;
				}
			} else {
				if (buff[2] == 30/*0x1e*/) {
					if (!pendingStatusSync && !pendingRefresh) {
						return;
					}
					dialogHelper.dismissProgress();
					if (monitorThread != null && monitorThread.isAlive()) {
						monitorThread.interrupt();
						monitorStopped = true;
						Intent intent = new Intent();
						intent.putExtra("DEVICE", device);
						setResult(RESULT_OK, intent);
						finish();
					}
					return;
				}
				// Flag 0 marks a removal notice: the cached item whose sequence and MAC match the
				// header's sessionId and timestamp is removed. Any other flag triggers a new
				// status request.
				if (buff[2] == 118/*0x76*/) {
					NetMessage message;
					NetMessage.FlagBlock entry;
					
					message = new NetMessage(buff);
					entry = new NetMessage.FlagBlock();
					entry.fromBytes(message.buffer);
					if (deviceList != null ) {
						if (entry.flag == 0)	{//刪除回覆通知
							int index = -1;
							ArrayList<CacheItem> items = deviceList.items;
							
							for (int i = 0; i < items.size(); i++) {
								DeviceRecord record = items.get(i).key;
								if (record.sequence == entry.header.sessionId && record.macAddress == entry.header.timestamp) {
									index = i;
									break;
								}
							}
							if (index >= 0) {
								deviceList.items.remove(index);
								listAdapter.items = deviceList.getPending();
								if (listAdapter.items != null && !listAdapter.items.isEmpty()) {
									//移除掉無意義的攝影機
									ArrayList<Integer> pendingRemovals = new ArrayList<Integer>();
									CacheItem itemptr;
									DeviceRecord record;
									
									// Walks backwards so that pendingRemovals holds descending
									// indices. Removing them in that order never shifts an index
									// still to be removed, and the unboxed int selects
									// remove(int), not remove(Object).
									for (int i = listAdapter.items.size() - 1; i >= 0; i--) {
										itemptr = listAdapter.items.get(i);
										record = itemptr.key;
										if (record.deviceTypeCode == 19) {
											// A camera is dropped when rankByte has a bit that
											// tierByte lacks, or when its startText has fewer than
											// 17 characters. For example, rank 0x06 and tier 0x04
											// give (0x06 & 0x04) ^ 0x06 = 0x02, so that camera is
											// dropped.
											if ((byte)((record.cameraInfo.rankByte & record.cameraInfo.tierByte) ^ record.cameraInfo.rankByte) != 0
													|| record.cameraInfo.startText.length() < 17) {
												pendingRemovals.add(i);
											}
										}
									}
									for (int i : pendingRemovals) {
										listAdapter.items.remove(i);
									}
								}
								//更新列表選取資訊
								if (!selectionTouched) {
									DeviceRecord record;
									
									for (int i = 0; i < listAdapter.items.size(); i++) {
										record = listAdapter.items.get(i).key;
										if (isPreselected(record)) {
											record.counter = 1;
										}
									}
								}
								listAdapter.notifyDataSetChanged();
							}
							// Returns even when no item matched, so a removal notice never
							// triggers a status request.
							return;
						}
						sendStatusRequest();
					}
				} else if (buff[2] == 126/*0x7e*/) {		//收到刪除群組回覆
					// Group removal replies only matter on kind 2. The list is rebuilt only when
					// minor is 1 and the cache actually removed the group, and the user is then
					// told with failure text 4.
					if (connectKind == 2) {
						NetMessage message = new NetMessage(buff);
						NetMessage.LargeRecord entry = new NetMessage.LargeRecord();
						
						entry.fromBytes(message.buffer);
						if (entry.minor == 1 && deviceList.removeGroup(entry.id)) {
							listAdapter.items = deviceList.getPending();
							if (listAdapter.items != null && !listAdapter.items.isEmpty()) {
								//移除掉無意義的攝影機
								ArrayList<Integer> pendingRemovals = new ArrayList<Integer>();
								CacheItem itemptr;
								DeviceRecord record;
								
								for (int i = listAdapter.items.size() - 1; i >= 0; i--) {
									itemptr = listAdapter.items.get(i);
									record = itemptr.key;
									if (record.deviceTypeCode == 19) {
										if ((byte)((record.cameraInfo.rankByte & record.cameraInfo.tierByte) ^ record.cameraInfo.rankByte) != 0
												|| record.cameraInfo.startText.length() < 17) {
											pendingRemovals.add(i);
										}
									}
								}
								for (int index : pendingRemovals) {
									listAdapter.items.remove(index);
								}
							}
							//更新列表選取資訊
							if (!selectionTouched) {
								DeviceRecord record;
								
								for (int i = 0; i < listAdapter.items.size(); i++) {
									record = listAdapter.items.get(i).key;
									if (isPreselected(record)) {
										record.counter = 1;
									}
								}
							}
							listAdapter.notifyDataSetChanged();
							deviceList.clearDirty();
							dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
						}
					}
				}
			}
		}
		@Override
		public void onLargeDataRecv(String arg0, int arg1, byte[] arg2) {
			//do nothing
		}		
	};
	
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		// Runs when a connection is established. An unusable service state (anything other than 2
		// or 3) shows an alert that closes the activity; otherwise the camera list is built once
		// per connection.
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			if(node==null)
			{
				return;
			}
			reconnectTask = null;
			dialogHelper.dismissProgress();
			nodeInfo = node;
			connectKind = kind;
			int servicestate = NetClient.getInstance().getServiceState();
			if (servicestate != 2 && servicestate != 3) {
				dialogHelper.setNegativeListener(dialogCancelListener);
				dialogHelper.setPositiveListener(null);
				dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			} else {
				paused = false;
				// onPause nulls deviceList, so the list is rebuilt after every reconnect but not
				// on repeated completions within one connection.
				if (deviceList == null) {
					ArrayList<CacheItem> source = NetClient.getInstance().getTasks();
					ArrayList<CacheItem> cache = new ArrayList<CacheItem>();
					CacheItem entry;
					DeviceRecord record;
	
					for (int i = 0; i < source.size(); i++) {
						entry = source.get(i);
						// The empty branches are skips: null entries, entries without user rights
						// unless mainActive, entries for another sequence than the device, and
						// entries whose payload flag for the current kind (active, enabled or
						// selected) is off.
						if (entry == null || entry.key == null) {
						} else if (!ApplicationIOTNoGroup.getInstance().mainActive && entry.key.userRight == 0) {
						} else if (entry.key.sequence != device.sequence) {
						} else if ((connectKind == 1 && !entry.payload.active)
								|| (connectKind == 2 && !entry.payload.enabled)
								|| (connectKind == 3 && !entry.payload.selected)) {
						} else {
							// Type 19 cameras are skipped when disabled, unless dialogShown is
							// set. A HiCam binding with cameraType 2 or more bypasses the
							// rank/tier check. A startText shorter than 17 characters is replaced
							// by the binding's hicamId when kitMac is non-zero, and the camera is
							// still skipped if the text stays short.
							if (entry.key.deviceTypeCode == 19) {
								if (!ApplicationIOTNoGroup.getInstance().dialogShown && !entry.key.cameraInfo.enabled) {
									continue;
								}
								AppDatabase.CameraHiCam binding;
								
								binding = discoveryManager.findCameraHiCamByKitMac(entry.key.macAddress);
								if (binding != null && binding.cameraType >= 2) {
								} else if ((byte)((entry.key.cameraInfo.rankByte & entry.key.cameraInfo.tierByte) ^ entry.key.cameraInfo.rankByte) != 0) {
									continue;
								}
								if (entry.key.cameraInfo.startText.length() < 17) {
									if (binding != null && binding.kitMac != 0) {
										entry.key.cameraInfo.startText = binding.hicamId;									
									} 
								}
								if (entry.key.cameraInfo.startText.length() < 17) {
									continue;
								}
							}
							if (!ignoredIds.isEmpty() && ignoredIds.contains(Long.valueOf(entry.key.macAddress))) {
							} else {
								cache.add(entry);
							}
						}
					}
					deviceList = new ItemCache(cache);
					// Marks the selectionDefaults type codes as used slots before getPending,
					// which supplies the adapter's rows.
					for (int i = 0; i < selectionDefaults.length; i++) {
						deviceList.slotUsed[selectionDefaults[i]] = true;
					}
					listAdapter.items = deviceList.getPending();
					// Pre-ticks rows whose MAC the device already stores, unless the user has
					// tapped a row; counter 1 is the ticked state.
					if (!selectionTouched) {
						for (int i = 0; i < listAdapter.items.size(); i++) {
							record = listAdapter.items.get(i).key;
							if (isPreselected(record)) {
								record.counter = 1;
							}
						}
					}
					listAdapter.notifyDataSetChanged();
					sendStatusRequest();
				}
			}
		}
		// Ignores failures for another node timestamp or kind. Otherwise it stops all thumbnail
		// streams, then either shows a final error alert or starts a ConnectWaiter to reconnect.
		@Override
		public void onConnectFail(int code, GuardedConnection.SessionData node, int kind ) {
			if (node == null) {
				return;
			}
			if (node.timestamp != nodeInfo.timestamp || connectKind != kind) {
				return;
			}
			paused = true;
			for (StreamSlot slot : streamTasks) {
				if (slot.rtspClient != null) {
					if (slot.rtspClient.isStart()) {
						slot.rtspClient.stop();
					}
				}
				slot.rtspClient = null;
				slot.stopped = true;
				if (slot.thread != null && slot.thread.isAlive()) {
					slot.thread.interrupt();
				}
			}
			synchronized (streamTasks) {
				streamTasks.clear();
			}
			// A failure while a reconnect exists becomes final. For example, code 3 becomes 10003,
			// and the alert then shows the text for 10003 - 10000 = 3. Codes that arrive already
			// at 10000 or more are final as well.
			if (reconnectTask != null) {
				code += 10000;//重連不成功
			}
			if (code >= 10000) {
				dialogHelper.dismissProgress();
				dialogHelper.setNegativeListener(dialogCancelListener);
				dialogHelper.setPositiveListener(null);
				dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), code - 10000));
			} else {
				if (reconnectTask != null && reconnectTask.isRunning()) {
				} else {
					if (!dialogHelper.isProgressShowing()) {
						dialogHelper.showSpinner();
					}
					// The waiter reuses the same node, kind, device MAC and both listeners, so a
					// successful reconnect comes back through onConnectComplete.
					reconnectTask = new ConnectWaiter(ActivityUserHomeGuardBoxSettingCamera.this, code, nodeInfo, connectKind, new long[] {device.macAddress}, streamListener, connectListener);
					reconnectTask.start();
				}
			}
		}
		@Override
		public void onLargeDataFail(String arg0, int arg1) {
			//do nothing
		}
	};

	/**
	 * Builds the camera's RTSP URL and starts a StreamWorker thread for the slot at index
	 * taskSelection. Returns -1 when no URL can be built, 1 when a thread was started, and 0 when
	 * the slot's thread is still running.
	 */
	private int startStream(DeviceRecord device, StreamSlot slot, int taskSelection) {
		if (device == null) {
			return  -1; 
		}
		String pathName = "";
		if (device.deviceTypeCode == 19) {
			byte code = (byte)(device.cameraInfo.rankByte & device.cameraInfo.tierByte);
			
			if (device.cameraInfo.rtspHost.equals("") || device.cameraInfo.rtspPath.equals("")) {
				return -1;
			} else  if ((byte)(code ^ device.cameraInfo.rankByte) != 0) {
				return -1;
			}
			String addrName;
			
			if (device.cameraInfo.rtspPort== 0) {
				addrName = device.cameraInfo.rtspHost + ":554";
			} else {
				addrName = device.cameraInfo.rtspHost + ":" + Short.toString(device.cameraInfo.rtspPort);
			}
			if (device.cameraInfo.nameText.equals("") || device.cameraInfo.prefixText.equals("")) {
				pathName = "rtsp://" + addrName + "/" + device.cameraInfo.rtspPath;
			} else {
				pathName = "rtsp://" + device.cameraInfo.nameText + ":" + device.cameraInfo.prefixText + "@" + addrName + "/" + device.cameraInfo.rtspPath;
			}
		} else {
			// Cameras other than type 19 use auxiliaryInfo.guildName as the host with a fixed
			// query path; a missing or empty name means the camera has no stream.
			String nameText = device.auxiliaryInfo!=null ? device.auxiliaryInfo.guildName :"";
			
			if (nameText.equals("")) {
				return -1;
			}
			pathName = "rtsp://" + nameText + "/user=admin" + "_password=" + "CAMERA_PASSWORD" + "_channel=" + "1" + "_stream=" + "1" + ".sdp" + "?real_stream"; 
		}
		int state;
		// Resets the retry counter and stop flag before creating the worker, because the worker
		// reads both from the slot.
		if (slot.thread == null || !slot.thread.isAlive()) {
			slot.retryCount = 0;
			slot.stopped = false;
			slot.worker = new StreamWorker(pathName, taskSelection);
			slot.thread = new Thread(slot.worker);
			slot.thread.start();
			state = 1;
		} else {
			state = 0;
		}
		return state; 
	}
	
	/**
	 * Asks the box for its current status using the node's timestamp as the session id; it does
	 * nothing without a connection (kind 0).
	 */
	private void sendStatusRequest() {
		NetMessage.Header header;
		NetMessage message;
		
		if (connectKind == 0) {
			return;
		}
		message = new NetMessage();
		message.flags2 = 27;
		header = new NetMessage.Header();
		header.sessionId = nodeInfo.timestamp;
		header.timestamp = 0L;
		header.port = 0;
		header.flags = 0;
		message.buffer = header.toBytes();
		message.subtype = 19;
		NetClient.getInstance().sendData(message.toBytes());
	}

	/**
	 * Tells whether record is a camera the device already stores: its MAC is compared with the
	 * device's stored camera id or ids for that type. Types without camera fields never match.
	 */
	private boolean isPreselected(DeviceRecord record) {
		switch (device.deviceTypeCode) {
		case 17:
		case 29:
		case 302:
		case 305:
		case 308:
		case 313:
		case 314:
		case 317:
		case 324:
		case 335:
		case 336:
		case 337:
		case 338:
		case 342:
		case 348:
		case 349:
		case 350:
			return record.macAddress == device.doorInfo.stampTime;

		case 27:
		case 306:
			for (long id : device.channelConfig.cameraIds) {
				if (record.macAddress == id) {
					return true;
				}
			}
			return false;

		case 310:
		case 311:
		case 319:
		case 320:
		case 321:
		case 322:
		case 341:
			for (long id : device.wirelessBoxInfo.cameraIds) {
				if (record.macAddress == id) {
					return true;
				}
			}
			return false;

		case 316:
			return record.macAddress == device.motorInfo.cameraId;

		case 328:
		case 329:
		case 330:
			// Only the first id is compared, matching the confirm handler, which writes just the
			// first entry for these types.
			return record.macAddress == device.extInfo.cameraIds[0];

		case 340:
		case 346:
		case 347:
			// With no slot index every stored id counts. With an index, only that slot counts, and
			// an index past the array end gives false instead of throwing.
			if (selectedIndex < 0) {
				for (long id : device.calibration.cameraIds) {
					if (record.macAddress == id) {
						return true;
					}
				}
				return false;
			}
			return selectedIndex < device.calibration.cameraIds.length
					&& record.macAddress == device.calibration.cameraIds[selectedIndex];

		case 351:
			if (selectedIndex < 0) {
				for (long id : device.wirelessBoxInfo.cameraIds) {
					if (record.macAddress == id) {
						return true;
					}
				}
				return false;
			}
			return selectedIndex < device.wirelessBoxInfo.cameraIds.length
					&& record.macAddress == device.wirelessBoxInfo.cameraIds[selectedIndex];

		default:
			return false;
		}
	}

	/**
	 * Sends the device's current state to the box in the packet layout for its type. Each branch
	 * copies the state into a fresh packet, sets one marker field, and sends it with flags2 29 and
	 * a type-specific subtype. Types with no branch send nothing.
	 */
	private void sendDeviceCommand(DeviceRecord device) {
		
		// The switch uses the activity's device type, while the packet is filled from the
		// parameter; the monitor passes the same record for both.
		short deviceType = this.device.deviceTypeCode;

		switch (deviceType) {
		case 17:
		case 29:
		case 302:
		case 305:
		case 308:
		case 313:
		case 314:
		case 317:
		case 324:
		case 335:
		case 336:
		case 337:
		case 338:
		case 342:
		case 348:
		case 349:
		case 350:
		    NetMessage bootsMsg = new NetMessage();
		    bootsMsg.flags2 = 29;
		    NetMessage.FullRecord2 avBeef = new NetMessage.FullRecord2();
		    // 以目前裝置的狀態更新暫存
		    device.fillPacket(avBeef);
		    avBeef.mask = 256;
		    bootsMsg.buffer = avBeef.toBytes();
		    bootsMsg.subtype = -26;
		    NetClient.getInstance().sendData(bootsMsg.toBytes());
		    break;

		case 27:
		case 306:
		    NetMessage channelMsg = new NetMessage();
		    channelMsg.flags2 = 29;
		    NetMessage.PlayerProfile channelEf = new NetMessage.PlayerProfile();
		    // 更新暫存
		    device.storeToPlayerProfile(channelEf);
		    channelEf.id = 128;
		    channelMsg.buffer = channelEf.toBytes();
		    channelMsg.subtype = -2;
		    NetClient.getInstance().sendData(channelMsg.toBytes());
		    break;

		case 310:
		case 311:
		case 319:
		case 320:
		case 321:
		case 322:
		case 341:
		case 351:
			NetMessage skModuleMsg = new NetMessage();
		    skModuleMsg.flags2 = 29;
		    NetMessage.StatusPacket skModuleEf = new NetMessage.StatusPacket();
		    // 更新暫存
		    device.storeToStatusPacket(skModuleEf);
		    skModuleEf.code = 128;
		    skModuleMsg.buffer = skModuleEf.toBytes();
		    skModuleMsg.subtype = -15;
		    NetClient.getInstance().sendData(skModuleMsg.toBytes());
		    break;

		case 316:
		    NetMessage lightSwitchMsg = new NetMessage();
		    lightSwitchMsg.flags2 = 29;
		    NetMessage.ExtendedRecord2 lightSwitchEf = new NetMessage.ExtendedRecord2();
		    // 更新暫存
		    device.fillPacket(lightSwitchEf);
		    lightSwitchEf.sequence = 256;
		    lightSwitchMsg.buffer = lightSwitchEf.toBytes();
		    lightSwitchMsg.subtype = -33;
		    NetClient.getInstance().sendData(lightSwitchMsg.toBytes());
		    break;

		case 328:
		case 329:
		case 330:
		    NetMessage colorMsg = new NetMessage();
		    colorMsg.flags2 = 29;
		    NetMessage.DeviceReport colorEf = new NetMessage.DeviceReport();
		    // 更新暫存
		    device.fillPacket(colorEf);
		    colorEf.flags = 128;
		    colorMsg.buffer = colorEf.toBytes();
		    colorMsg.subtype = -2;
		    NetClient.getInstance().sendData(colorMsg.toBytes());
		    break;

		case 340:
		case 346:
		case 347:
		    NetMessage aircomMsg = new NetMessage();
		    aircomMsg.flags2 = 29;
		    NetMessage.FullStatus aircomEf = new NetMessage.FullStatus();
		    // 更新暫存
		    device.fillPacket(aircomEf);
		    aircomEf.sequence = 128;
		    aircomMsg.buffer = aircomEf.toBytes();
		    aircomMsg.subtype = -42;
		    NetClient.getInstance().sendData(aircomMsg.toBytes());
		    break;

		default:
		    break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes of -77 or lower are passed up and close this screen too. Any other result
		// clears resumeMarked, so the next onResume reconnects instead of closing.
		if (resultCode <= -77 ) {
			setResult(resultCode);
			finish();
		} else {
			resumeMarked = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (orientation != config.orientation) {
			orientation = config.orientation;
		}
	}
	
	/**
	 * Reads the node, kind, device and slot index extras, then picks the selection limits for the
	 * device type: 1 for one-camera types, 4 for the list of up to four ids, and 3 or 1 for types
	 * that can target a single slot.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_user_overheaddoor2_vsrc_local);
		dialogHelper = new DialogManager(this);
		receiveForeground = new Receive_Foreground(this);
		discoveryManager = new AppDatabase(this);
		thumbnailHelper = new DeviceIconLoader();
		
		nodeInfo = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		connectKind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		selectedIndex = getIntent().getIntExtra("INDEX", -1);
		selectionTouched = false;
		paused = false;
		resumeMarked = false;
		ignoredIds = new ArrayList<Long>();
		String ssidString = NetworkUtils.getWifiSsid(getApplicationContext());
		// Live thumbnails are used only on kind 1 when the phone is on an "SK-" network; otherwise
		// rows show icons.
		if (connectKind == 1 && ssidString.startsWith("SK-")) {
			isSkCamera = true;
		} else {
			isSkCamera = false;
		}
		cameraListView = (ListView) findViewById(R.id.listCamera_user_overheaddoor2_vsrc_local);
		ImageView butBack = (ImageView) findViewById(R.id.imgBack_user_overheaddoor2_vsrc_local);
		ImageView butBye = (ImageView) findViewById(R.id.imgSure_user_overheaddoor2_vsrc_local);

		switch (device.deviceTypeCode) {
		case 17:
		case 29:
		case 302:
		case 305:
		case 308:
		case 313:
		case 314:
		case 316:
		case 317:
		case 324:
		case 328:
		case 329:
		case 330:
		case 335:
		case 336:
		case 337:
		case 338:
		case 342:
		case 348:
		case 349:
		case 350:
			maxSelection = 1;
			selectionDefaults = multiCameraTypes;
			break;

		case 27:
		case 306:
		case 310:
		case 311:
		case 319:
		case 320:
		case 321:
		case 322:
		case 341:
			maxSelection = 4;
			selectionDefaults = singleCameraTypes;
			break;

		case 340:
		case 346:
		case 347:
			if (selectedIndex >= 0) {
				maxSelection = 1;
			} else {
				maxSelection = 3;
			}
			selectionDefaults = multiCameraTypes;
			break;

		case 351:
			if (selectedIndex >= 0) {
				maxSelection = 1;
				// 其他位置已設定的攝影機不列入選單
				for (int i = 0; i < device.wirelessBoxInfo.cameraIds.length; i++) {
					Long cameraId;
					
					if (i == selectedIndex) {
					} else {
						cameraId = Long.valueOf(device.wirelessBoxInfo.cameraIds[i]);
						if (cameraId != 0) {
							ignoredIds.add(cameraId);
						}
					}
				}
			} else {
				maxSelection = 3;
			}
			selectionDefaults = multiCameraTypes;
			break;

		default:
			maxSelection = 4;
			selectionDefaults = singleCameraTypes;
			break;
		}

		streamTasks = new ArrayList<StreamSlot>();
		listAdapter = new CameraListAdapter(getApplicationContext(), new ArrayList<CacheItem>());
		cameraListView.setAdapter(listAdapter);
		cameraListView.setOnItemClickListener(itemClickListener);
		butBack.setClickable(true);
		butBack.setOnClickListener(clickListener);
		butBye.setClickable(true);
		butBye.setOnClickListener(clickListener);
	}

	/**
	 * Closes the database helper and frees the cached icon bitmaps.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (discoveryManager != null) {
			discoveryManager.close();
		}
		thumbnailHelper.clearCache();
		thumbnailHelper.releaseBitmap();
	}

	/**
	 * Sets paused first so that getView stops starting streams. It then stops the stream workers,
	 * the monitor and the connection. Nulling deviceList makes the next onConnectComplete rebuild
	 * the list.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		for (StreamSlot slot : streamTasks) {
			if (slot.rtspClient != null) {
				if (slot.rtspClient.isStart()) {
					slot.rtspClient.stop();
				}
			}
			slot.rtspClient = null;
			// The worker checks stopped at the top of each pass, so it exits after its current
			// frame attempt.
			slot.stopped = true;
			if (slot.thread != null && slot.thread.isAlive()) {
				slot.thread.interrupt();
			}
		}
		synchronized (streamTasks) {
			streamTasks.clear();
		}
		if (monitorThread != null && monitorThread.isAlive()) {
			monitorThread.interrupt();
			monitorStopped = true;
		}
		if (connectKind != 0) {
			NetClient.getInstance().disconnect();
		}
		deviceList = null;
		receiveForeground.stop();
		if (reconnectTask != null) {
			reconnectTask.stop();
			reconnectTask = null;
		}
		thumbnailHelper.clearCache();
		dialogHelper.dismissAlert();
	}
	
	/**
	 * The first resume connects. Any later resume finishes with -77, unless onActivityResult
	 * cleared resumeMarked in between.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if (resumeMarked){
			setResult(-77);
			finish();
			return;
		}
		else{
			resumeMarked = true;
			receiveForeground.start();
			if (connectKind != 0) {
				NetClient.getInstance().connect(getApplicationContext(), nodeInfo, connectKind, new long[] {device.macAddress}, streamListener, connectListener);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		// Back leaves normally and home finishes with -77. Confirm writes the ticked rows, in list
		// order, into the device's camera fields, then starts the monitor that sends them.
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			if (viewId == R.id.imgBack_user_overheaddoor2_vsrc_local) {
				onBackPressed();
			} else if (viewId == R.id.imgHome_user_overheaddoor2_vsrc_local) {
				setResult(-77);
				finish();
			} else if (viewId == R.id.imgSure_user_overheaddoor2_vsrc_local) {
				boolean validSettings = true;

				switch (device.deviceTypeCode) {

				case 17:
				case 29:
				case 302:
				case 305:
				case 308:
				case 313:
				case 314:
				case 317:
				case 324:
				case 335:
				case 336:
				case 337:
				case 338:
				case 342:
				case 348:
				case 349:
				case 350:
					// One-camera types keep the first ticked MAC, or 0 when nothing is ticked.
					device.doorInfo.hairIndex = 1;
					device.doorInfo.stampTime = 0l;
					for (int i = 0; i < listAdapter.items.size(); i++) {
						DeviceRecord temp = listAdapter.items.get(i).key;
						if (temp.counter > 0) {
							device.doorInfo.stampTime = temp.macAddress;
							break;
						}
					}
					break;

				case 27:
				case 306:
					// Ids are cleared first and then filled up to maxSelection. For example, with
					// rows 2 and 5 ticked and a limit of 4, the ids become {mac2, mac5, 0, 0}; the
					// id array must hold at least maxSelection entries.
					Arrays.fill(device.channelConfig.cameraIds, 0L);
					for (int i = 0, j = 0; i < listAdapter.items.size(); i++) {
						DeviceRecord temp = listAdapter.items.get(i).key;
						if (temp.counter > 0) {
							device.channelConfig.cameraIds[j++] = temp.macAddress;
							if (j >= maxSelection) {
								break;
							}
						}
					}
					break;

				case 310:
				case 311:
				case 319:
				case 320:
				case 321:
				case 322:
				case 341:
					selectedDevices = new DeviceRecord[maxSelection];
					for (int i = 0; i < maxSelection; i++) {
						selectedDevices[i] = new DeviceRecord((short) 19);
					}
					Arrays.fill(device.wirelessBoxInfo.cameraIds, 0L);
					for (int i = 0, j = 0; i < listAdapter.items.size(); i++) {
						DeviceRecord temp = listAdapter.items.get(i).key;
						if (temp.counter > 0) {
							device.wirelessBoxInfo.cameraIds[j] = temp.macAddress;
							selectedDevices[j++] = listAdapter.items.get(i).key;
							if (j >= maxSelection) {
								break;
							}
						}
					}
					break;

				case 316:
					device.motorInfo.cameraId = 0L;
					for (int i = 0; i < listAdapter.items.size(); i++) {
						DeviceRecord temp = listAdapter.items.get(i).key;
						if (temp.counter > 0) {
							device.motorInfo.cameraId = temp.macAddress;
							break;
						}
					}
					break;

				case 328:
				case 329:
				case 330:
					device.extInfo.cameraIds[0] = 0L;
					for(int i = 0; i < listAdapter.items.size(); i++) {
						DeviceRecord temp = listAdapter.items.get(i).key;
						if (temp.counter > 0) {
							device.extInfo.cameraIds[0] = temp.macAddress;
							break;
						}
					}
					break;

				case 340:
				case 346:
				case 347:
					if (selectedIndex < 0) {
						selectedDevices = new DeviceRecord[maxSelection];
						for (int i = 0; i < maxSelection; i++) {
							selectedDevices[i] = new DeviceRecord((short) 19);
						}
						Arrays.fill(device.calibration.cameraIds, 0L);
						for (int i = 0, j = 0; i < listAdapter.items.size(); i++) {
							DeviceRecord temp = listAdapter.items.get(i).key;
							if (temp.counter > 0) {
								device.calibration.cameraIds[j] = temp.macAddress;
								selectedDevices[j++] = listAdapter.items.get(i).key;
								if (j >= maxSelection) {
									break;
								}
							}
						}
					} else {
						// A slot index past the device's array marks the settings invalid, so
						// nothing is sent.
						if (selectedIndex >= device.calibration.cameraIds.length) {
							validSettings = false;
						} else {
							device.calibration.cameraIds[selectedIndex] = 0;
							for (int i = 0; i < listAdapter.items.size(); i++) {
								DeviceRecord temp = listAdapter.items.get(i).key;
								if (temp.counter > 0) {
									device.calibration.cameraIds[selectedIndex] = temp.macAddress;
									break;
								}
							}
						}
					}
					break;

				case 351:
					if (selectedIndex < 0) {
						selectedDevices = new DeviceRecord[maxSelection];
						for (int i = 0; i < maxSelection; i++) {
							selectedDevices[i] = new DeviceRecord((short) 19);
						}
						Arrays.fill(device.wirelessBoxInfo.cameraIds, 0L);
						for (int i = 0, j = 0; i < listAdapter.items.size(); i++) {
							DeviceRecord temp = listAdapter.items.get(i).key;
							if (temp.counter > 0) {
								device.wirelessBoxInfo.cameraIds[j] = temp.macAddress;
								selectedDevices[j++] = listAdapter.items.get(i).key;
								if (j >= maxSelection) {
									break;
								}
							}
						}
					} else {
						if (selectedIndex >= device.wirelessBoxInfo.cameraIds.length) {
							validSettings = false;
						} else {
							device.wirelessBoxInfo.cameraIds[selectedIndex] = 0;
							for (int i = 0; i < listAdapter.items.size(); i++) {
								DeviceRecord temp = listAdapter.items.get(i).key;
								if (temp.counter > 0) {
									device.wirelessBoxInfo.cameraIds[selectedIndex] = temp.macAddress;
									break;
								}
							}
						}
					}
					break;

				default:
					validSettings = false;
					break;

				}

				if (validSettings) {
					// The old monitor is interrupted and waited for by spinning on isAlive, so two
					// monitors never send commands at the same time. The new thread starts with
					// monitorStopped reset.
					if (monitorThread != null && monitorThread.isAlive()) {
						monitorThread.interrupt();
						monitorStopped = true;
						//等待Thread結束
						while(monitorThread.isAlive()) {
						}
					}
					monitorThread = null;
					monitorStopped = false;
					monitorThread = new Thread(monitorRunnable);
					monitorThread.start();
					dialogHelper.setTimeoutListener(timeoutListener);
					// If no matching reply arrives within 12000 ms, timeoutListener stops the
					// monitor and shows the timeout alert.
					dialogHelper.showSpinnerTimed(12000L);
				} else {
					// Reached for unsupported device types and for out-of-range slot indexes.
					Toast.makeText(getApplicationContext(), "不符合的裝置", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		// Toggles a row's tick. Unticking is always allowed. Multi-camera types refuse a new tick
		// once maxSelection rows are ticked, one-camera types clear all other ticks first, and
		// other types ignore the tap.
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
			// Set before any checks, so even a refused tap stops later list rebuilds from
			// re-applying the stored cameras.
			selectionTouched = true;
			DeviceRecord test = listAdapter.items.get(position).key;
			if (test == null) {
				return;
			} else if (test.counter > 0) {
				test.counter = 0;
			} else {

				switch (device.deviceTypeCode) {

				case 27:
				case 306:
				case 310:
				case 311:
				case 319:
				case 320:
				case 321:
				case 322:
				case 340:
				case 341:
				case 346:
				case 347:
				case 351:
					int selNum = 0; 
					for (CacheItem item : listAdapter.items) {
						if (item.key.counter > 0) { //選取是0和1
							selNum++;
						}
					}
					// For example, with maxSelection 3 and three rows ticked, a fourth tap only
					// shows the limit toast and leaves that row unticked.
					if (selNum >= maxSelection) {
						String bondTips="攝影機最多設定"+Integer.toString(maxSelection)+"隻";
						Toast.makeText(getApplicationContext(), bondTips, Toast.LENGTH_SHORT).show();
						return;
					}
					
					break;

				case 17:
				case 29:
				case 302:
				case 305:
				case 308:
				case 313:
				case 314:
				case 316:
				case 317:
				case 324:
				case 328:
				case 329:
				case 330:
				case 335:
				case 336:
				case 337:
				case 338:
				case 342:
				case 348:
				case 349:
				case 350:
					for (CacheItem item : listAdapter.items) {
						item.key.counter = 0;
					}
					break;

				default:
					return;
				}

				test.counter = 1;
			}
			listAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * 等待逾時後觸發; 跳出警告訊息, 告知逾時
	 */
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		// Setting monitorStopped before the interrupt makes the monitor exit even if it is between
		// sleeps.
		@Override
		public void onTimeout() {
			monitorStopped = true;
			if (monitorThread != null && monitorThread.isAlive()) {
				monitorThread.interrupt();
			}
			dialogHelper.dismissProgress();
			dialogHelper.setNegativeListener(dialogCancelListener);// 修改回傳事件
			dialogHelper.setNeutralListener(null); // 修改取消事件
			dialogHelper.setPositiveListener(null);// 修改確定事件
			dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};
	/**
	 * 警告訊息中按下按鈕後的事件, 關閉畫面
	 */
	DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {
		// Closes the screen with -77 so callers treat it like the home button.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};

	/**
	 * Sends the setting command on the first pass and then every 11 passes of a 60 ms sleep, about
	 * every 660 ms, until stopped. The pending flag it sets tells streamListener which reply
	 * shapes count as success.
	 */
	Runnable monitorRunnable = new Runnable() {
		@Override
		public void run() {
			int loops = 0;
			
			// A caught InterruptedException clears the interrupt status, so the loop really ends
			// through monitorStopped, which every interrupter also sets.
			while (!Thread.interrupted() && !monitorStopped) {
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
				}
				if (monitorStopped) {
					break;
				}
				if (loops == 0) {
					switch (device.deviceTypeCode) {
					case 310:
					case 311:
					case 319:
					case 320:
					case 321:
					case 322:
					case 341:
					case 351:
						sendDeviceCommand(device);
						pendingRefresh = true;
						break;
						
					case 17:
					case 27:
					case 29:
					case 302:
					case 305:
					case 306:
					case 308:
					case 313:
					case 314:
					case 316:
					case 317:
					case 324:
					case 328:
					case 329:
					case 330:
					case 335:
					case 336:
					case 337:
					case 338:
					case 340:
					case 342:
					case 346:
					case 347:
					case 348:
					case 349:
					case 350:
						sendDeviceCommand(device);
						pendingStatusSync = true;
						break;

					default:
						break;
					}
				}

				// 每11輪重送一次設定指令
				if (++loops > 10) {
					loops = 0;
				}
			}
		}
	};

	/**
	 * Rows are the CacheItems in items. streamListener and onConnectComplete replace that list
	 * directly and then call notifyDataSetChanged; a row is ticked when its record's counter is
	 * above 0.
	 */
	public class CameraListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public ArrayList<CacheItem> items;

		public CameraListAdapter(Context context, ArrayList<CacheItem> items) {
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
		/**
		 * Binds a row's name, tick box and image. On "SK-" networks the row's stream slot is found
		 * by camera MAC, or created and started, and the slot's latest frame is shown. Otherwise
		 * an icon is chosen by camera type.
		 */
		@Override
		@SuppressLint({ "InflateParams", "ViewHolder" })
		public View getView(final int position, View cellview, ViewGroup viewgroup) {
			final CacheItem item = items.get(position);
			ViewHolder holder;
			StreamSlot slot = null;

			if (cellview == null) {
				cellview = inflater.inflate(R.layout.item_overheaddoor2_vsrc_local, viewgroup, false);
				holder = new ViewHolder();
				LinearLayout iconLayout = (LinearLayout) cellview.findViewById(R.id.llayoutIcon_item_overheaddoor2_vsrc_local);
				holder.icon = (ImageView) cellview.findViewById(R.id.imgIcon_item_overheaddoor2_vsrc_local);
				holder.nameView = (TextView) cellview.findViewById(R.id.txtName_item_overheaddoor2_vsrc_local);
				holder.checkView = (ImageView) cellview.findViewById(R.id.imgCheck_item_overheaddoor2_vsrc_local);
				cellview.setTag(holder);
			} else {
				holder = (ViewHolder) cellview.getTag();
			}
			// While paused, recycled rows are returned without rebinding, so they can still show
			// an earlier row's content.
			if (paused) {
				return cellview;
			}
			//設定文字內容
			holder.nameView.setText(item.key.name);

			//設定是否選取
			if (item.key.counter > 0) {
				holder.checkView.setImageResource(R.drawable.img_checkbox2_c);
			} else {
				holder.checkView.setImageResource(R.drawable.img_checkbox1_u);
			}

			boolean loaded = false;
		
			//設定圖示
			if (isSkCamera) {		
				for(StreamSlot temp : streamTasks) {
					if (temp.cameraId == item.key.macAddress) {
						slot = temp;
						break;
					}
				}
				if (slot == null) {
					slot = new StreamSlot();
					slot.cameraId = item.key.macAddress;
					slot.stopped = false;
					slot.retryCount = 0;
					slot.manualClient = null;
					slot.lastFrame = null;
					slot.active = false;
					int manualSelection;
					synchronized (streamTasks) {
						// The new slot's index is the list size read under the same lock as the
						// add, so it matches the slot's position for StreamWorker.
						manualSelection = streamTasks.size();
						streamTasks.add(slot);
					}
					startStream(item.key, slot, manualSelection);
				}
				if (slot.lastFrame != null && !slot.lastFrame.isRecycled()) {
					holder.icon.setImageBitmap(slot.lastFrame);
				}
			} else {
				ViewGroup.LayoutParams layoutPatterns = holder.icon.getLayoutParams();

				layoutPatterns.width = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutPatterns.height = ViewGroup.LayoutParams.MATCH_PARENT;
				switch (item.key.deviceTypeCode) {
				case 7:
				case 10:
				case 301:
					holder.icon.setImageResource(R.drawable.img_select_icon34);
					break;

				// Type 19 looks for a saved picture under the suffix "_" + startText, using a
				// synthetic record with fixed ids; if that fails, or cameraInfo is null, it falls
				// through to the default icon.
				case 19:
					if (item.key.cameraInfo != null) {
						DeviceRecord cicon = new DeviceRecord((short) 19);

						cicon.sequence = 101L;
						cicon.macAddress = 101L;
						cicon.deviceTypeCode = 101;
						cicon.count = 255;
						String iconFilename="_"+item.key.cameraInfo.startText;
						loaded = thumbnailHelper.loadPictureWithSuffix(ActivityUserHomeGuardBoxSettingCamera.this, holder.icon, cicon,iconFilename);
					}
					if (loaded) {
						break;
					}
				default:
					holder.icon.setImageResource(R.drawable.img_select_icon07);
					break;
				}
			}
			return cellview;
		}
		class ViewHolder {
			ImageView icon;
			TextView nameView;
			ImageView checkView;
		}
	}

	/**
	 * Repeatedly connects to one RTSP URL, grabs a single frame into its slot's lastFrame and
	 * disconnects, until the slot is marked stopped; uiHandler refreshes the list after each
	 * frame.
	 */
	class StreamWorker implements Runnable {

		private String url;
		private int slotIndex;
		private boolean started;

		public StreamWorker(String _url, int _index) {//初始化執行緒
			this.url = _url;
			this.slotIndex = _index;
			this.started = false;
		}//初始化執行緒 End---------------------------------------

		/**
		 * Exits at once if streamTasks was cleared before it started. Otherwise it staggers its
		 * start by 10 ms plus 2 ms per slot index, so the workers do not all connect at once.
		 */
		@Override
		public void run() {
			StreamSlot slot;

			synchronized (streamTasks) {
				if (this.slotIndex >= streamTasks.size()) {
					return;
				}

				slot = streamTasks.get(this.slotIndex);
			}

			try {
				Thread.sleep(this.slotIndex * 2 + 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			while (true) {
				FFRTSPManual.FrameUnit frame;

				
				if (slot.stopped) {
					break;
				}

				// The first pass runs without a delay. Later passes wait 50 ms, and the counter
				// wraps to 0 after passing 110, so one pass in every 112 skips the wait.
				if (slot.retryCount > 0) {//用來計算重連次數
					if (slot.retryCount > 110) {
						slot.retryCount = 0;
					} else {
						slot.retryCount++;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					slot.retryCount++;
				}

				// 取得 初始設定  至 取得影像 ---------------------------------------------
				if (!started) {
					if (slot.manualClient == null) {
						slot.manualClient = new FFRTSPManual();
					}
					// Each pass opens a fresh client with this worker's slot index; if opening
					// fails, the next pass retries after the delay.
					started = slot.manualClient.start(url, "4000000", slotIndex);
				}

				if (!started) {
					continue;
				}

				while (true) {
					frame = slot.manualClient.getRGBFrame(slotIndex);
					if (frame == null) {
						break;
					}
					// Frames with zero length are polled again. A positive length yields a bitmap,
					// and a negative length or null ends this pass.
					if (frame.data_length > 0) {

						Bitmap bitmap2 = null;
						try {
							bitmap2 = slot.manualClient.frameToBitmap(frame);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							bitmap2 = null;

						}
						if (bitmap2 != null) {
							// A mutable copy is kept for the row because the decoded bitmap is
							// recycled right below.
							Bitmap piece = bitmap2.copy(bitmap2.getConfig(), true);

							slot.lastFrame = piece;
							uiHandler.sendEmptyMessage(0); // 只有主Thread可以修改Ui

							if (bitmap2 != null && !bitmap2.isRecycled()) {
								bitmap2.recycle();
							}

						}
						break;

					} else if (frame.data_length < 0) {
						break;
					}
				}

				// 取完一張影像後關閉串流, 下一輪重新連線
				slot.manualClient.stop(slotIndex);
				slot.manualClient = null;
				started = false;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Created on the main thread, so message 0 from the workers rebinds the visible rows on the UI
	 * thread with each slot's newest frame.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() { // update Ui
		@Override
		public void handleMessage(Message msg) { //只有主Thread可以修改Ui
			switch (msg.what) {
			case 0:
				listAdapter.notifyDataSetChanged(); // Adapter更新畫面
				break;

			}
		}
	};

	/**
	 * Per-camera thumbnail state. cameraId is the row's MAC; stopped ends the worker loop;
	 * retryCount drives the worker's delay cycle; lastFrame is the bitmap the row shows.
	 */
	public class StreamSlot {
		long cameraId;
		private FFRTSP rtspClient;
		private boolean active;
		private FFRTSPManual manualClient;
		private Thread thread;
		private StreamWorker worker;
		private boolean stopped;
		private int retryCount;
		private Bitmap lastFrame;
	}

	/**
	 * Saves a rendered capture for cameraId into the owner activity's private files; owner and
	 * cameraId must be set before a capture finishes.
	 */
	public class Capture_unit implements FFGLRender.OnRenderStatusListener {

		long cameraId;

		ActivityUserHomeGuardBoxSettingCamera owner;

		@Override
		public void onCaptureFinish(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			// For example, cameraId 42 gives "pic_for_device_42-11cameraTail.png".
			String filename = "pic_for_device_" + Long.toString(this.cameraId) + "-"
					+ Short.toString((short) 11) + "cameraTail.png";
			try {
				FileOutputStream out = this.owner.openFileOutput(filename, Context.MODE_PRIVATE);

				if (out != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.flush();
					out.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The bitmap is recycled after saving, so the renderer must not reuse it after this
			// callback.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}

		@Override
		public void onStart() {

		}

		@Override
		public void onExceptionFinish(int errcode) {

		}

	}
}
