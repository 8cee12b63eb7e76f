/*
 * Shows one wireless alarm box as a five-group expandable list of cameras, zone sensors, switches,
 * other sensors and repeaters. It also drives the box's arming buttons, switch toggles and delete
 * actions. onCreate reads the DEVICE, NODE and KIND extras and builds the adapter. onResume
 * connects through NetClient with receiveCallback and connectCallback, and onPause disconnects
 * again. Once connected, the code syncs `device` from the session and asks the box for state and
 * its repeater list. onRecv folds each reply into `device` and then rebuilds the adapter lists
 * through sortDeviceLists and updateRelayButtons. `device` is the working copy edited locally, and
 * `deviceSnapshot` is the copy that incoming packet sources are checked against.
 */
package com.box.satrizon.iotshomeplus;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.NetMessage.AccessoryInfo;
import com.box.satrizon.netservice.NetMessage.AddCamAccount;
import com.box.satrizon.netservice.NetMessage.ControlPacket;
import com.box.satrizon.netservice.NetMessage.Header;
import com.box.satrizon.netservice.NetMessage.PushPacket;
import com.box.satrizon.netservice.NetMessage.RemovePacket;
import com.box.satrizon.netservice.NetMessage.RepeaterListPacket;
import com.box.satrizon.netservice.NetMessage.RepeaterPacket;
import com.box.satrizon.netservice.NetMessage.ResultPacket;
import com.box.satrizon.netservice.NetMessage.SecurityStatePacket;
import com.box.satrizon.netservice.NetMessage.StatusPacket;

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
import java.util.Iterator;
import java.util.Locale;

public class ActivityUserHGBoxWAConfigExpandList extends Activity
{
	/**
	 * Shared by the waiting spinner, the message boxes and the delete confirmations. When its
	 * timeout listener is dialogTimeoutListener, the spinner was opened by a zone button, and
	 * onRecv uses that to decide whether a reply closes it.
	 */
	private DialogManager dialog = null;
	/**
	 * Registered in onResume and unregistered in onPause, so it only listens while this page is in
	 * front.
	 */
	private Receive_Foreground foregroundReceiver = null;
	/**
	 * Supplies the user phone number, whose bytes are cut or padded to 20 as the token in every
	 * control packet; closed in onDestroy.
	 */
	private SettingsStore service = null;
	/**
	 * Non-null from the moment onConnectFail starts a reconnect until onConnectComplete clears it;
	 * while set, a further failure is treated as final.
	 */
	private ConnectWaiter reconnectTask = null;
	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	private AppDatabase deviceDatabase = null;

	/** 待確認的資訊 */
	private int pendingPosition = 0;
	/**
	 * Address and tag of the sensor or switch picked in the context menu, held until
	 * deleteSensorListener sends the removal; pendingIsRelay tells that listener whether to search
	 * camAccounts or accessories.
	 */
	private byte[] pendingAddress = null;
	private byte[] pendingToken = null;
	private boolean pendingIsRelay = false;
	/**
	 * Camera picked for deletion; deleteCameraListener clears its macAddress from cameraIds.
	 */
	private DeviceRecord pendingCamera = null;
	/**
	 * Repeater picked for deletion; pendingPosition holds its row so the listener can drop it from
	 * adapter.repeaters.
	 */
	private DeviceRecord pendingRepeater = null;

	/**
	 * Set while binding the switch row of type 2 with address "1"; RelayToggleListener disables
	 * that toggle for 2 seconds after each click on it.
	 */
	private View activeToggle = null;

	/**
	 * Session from the NODE extra, replaced by the one passed to onConnectComplete; its timestamp
	 * filters connect failures and result packets.
	 */
	GuardedConnection.SessionData node = null;
	/**
	 * Connection kind from KIND. Kind 0 sends no packets and fills the lists with one new record
	 * each. Kinds 1, 3 and 2 read device records from the session's lineItems, frames and history.
	 */
	private int kind = 0;
	/**
	 * Only level 1 shows the add and settings icons, the repeater group and the context menus, and
	 * lets switch rows open their settings.
	 */
	private byte accessLevel = 0; // 存取權限
	DeviceRecord device = null;
	DeviceRecord deviceSnapshot = null;

	private ExpandableListView expandList = null;
	private DeviceListAdapter adapter = null;
	private TextView deviceNameView = null; // 裝置名稱
	private Button relay1Button = null,
				   relay2Button = null,
				   relay3Button = null,
				   relay4Button = null,
				   relay5Button = null;
	private TextView relay2Label = null,
					 relay3Label = null,
					 relay4Label = null,
					 relay5Label = null;

	/**
	 * When both forceMode and cameraId are non-zero, the first successful connection opens the
	 * media page for that camera instead of refreshing the list. forceMode 2 also makes onResume
	 * pass an extra argument 1 to connect.
	 */
	private int forceMode = 0;
	private long cameraId = 0;
	/**
	 * Set by the first onResume; onActivityResult clears it so returning from a child page
	 * reconnects, while any other resume finishes the page with -77.
	 */
	private boolean resumedOnce = false;
	/**
	 * Set when a child page returned a newer device, so the next onConnectComplete keeps it
	 * instead of copying the session's record over it; consumed once.
	 */
	private boolean skipConnectSync = false;
	/**
	 * Set after the repeater settings page returns, so the next connection keeps adapter.repeaters
	 * instead of clearing it and asking again.
	 */
	private boolean refreshPending = false;
	/**
	 * While true, the switch with address "2" is left out of the list unless the device type is
	 * 320 or nearbyEnabled is set.
	 */
	private boolean showSpecialRelay = true; // 是否要顯示特殊用途繼電器
	/**
	 * Only recorded; nothing else reads it.
	 */
	private int orientation = -1;

	/**
	 * Filled by recountAlarmZones: the number of ready sensors in each zone, 0 when the zone has
	 * none, and -1 once any sensor in it is in alarm or trouble. The arm buttons only arm zones
	 * whose count is above 0.
	 */
	byte alarmZone1Count = 0,
		 alarmZone2Count = 0,
		 alarmZone3Count = 0,
		 alarmZone4Count = 0;

	private static final String TAG = "ActivityUserHGBoxWAConfigExpandList";

	/** 封包接收 */
	NetClient.RecvListener receiveCallback = new NetClient.RecvListener()
	{
		// Large-file transfers are not used on this page, so both large-data callbacks are empty.
		@Override
		public void onLargeDataRecv(String filePath, int nodeKind, byte[] fileToken)
		{
		}

		@Override
		public void onRecv(byte[] packet, GuardedConnection.SessionData node, int nodeKind, int nodeMode)
		{
			NetMessage wrapper;

			// Packets for another connection kind are dropped, and kinds 1 and 3 also need a
			// session object.
			if (nodeKind != kind) return;

			if (nodeKind == 1 && node == null) return;
			if (nodeKind == 3 && node == null) return;

			// packet[1] picks the message family and packet[2] the message. Family 0 carries
			// status, failure and push messages, and family 3 carries the security module's
			// messages. Branches that break fall through to the single notifyDataSetChanged at the
			// end.
			switch (packet[1])
			{
			case 0:
				switch (packet[2])
				{
				case 28:
				case 66:
				{
					wrapper = new NetMessage(packet);
					StatusPacket statusPacket = new StatusPacket();
					statusPacket.fromBytes(wrapper.buffer);

					// 判斷來源
					if (!deviceSnapshot.equals(statusPacket.header)) return;

					// The reply is decoded into a new record so it can be compared with the
					// snapshot before `device` is overwritten. dirty is true when matchesByCode
					// reports a difference, using the header flags as the code.
					DeviceRecord received = new DeviceRecord((short) 0);
					received.loadFromStatusPacket(statusPacket);
					boolean dirty = !received.matchesByCode(deviceSnapshot, statusPacket.header.flags);

					// Only a spinner opened by a zone button is affected. A 66 status closes it. A
					// 28 status leaves it open and forces dirty to false, so that packet neither
					// refreshes the titles nor the camera list.
					if (dialog.isWaiting() && dialogTimeoutListener.equals(dialog.getTimeoutListener()))
					{
						if (packet[2] != 28)
						{
							dialog.dismiss();
						}
						else
						{
							dirty = false;
						}
					}

					// `device` and the snapshot are both replaced on every matching status, even
					// when nothing visible changed.
					device.loadFromStatusPacket(statusPacket);
					deviceSnapshot = device.copy();

					if (!dirty) return;

					updateTitles();
					refreshCameraList();
					break;
				}
				case 126: // 失敗訊息
				case 118: // 訊息推播
				{
					// A 126 result only counts on kind 2, with result 1 and a nodeId equal to this
					// session's timestamp. A 118 push needs flag 0 and a header matching the
					// device's sequence and macAddress. Either one ends in connect-fail text 4 and
					// leaves the page on confirm.
					if (packet[2] == 126)
					{
						if (kind != 2) return;

						wrapper = new NetMessage(packet);
						ResultPacket resultPacket = new ResultPacket();
						resultPacket.fromBytes(wrapper.buffer);

						if (resultPacket.result != 1) return;
						if (resultPacket.nodeId != ActivityUserHGBoxWAConfigExpandList.this.node.timestamp) return;
					}
					else
					{
						wrapper = new NetMessage(packet);
						PushPacket pushPacket = new PushPacket();
						pushPacket.fromBytes(wrapper.buffer);

						if (pushPacket.flag != 0) return;
						if (device.sequence != pushPacket.header.sessionId
								|| device.macAddress != pushPacket.header.timestamp) return;
					}

					dialog.dismiss();
					dialog.setOnConfirm(exitListener);
					dialog.setOnCancel(null);
					dialog.showMessage(true, getString(R.string.dialog_title_message),
							ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					return;
				}
				default:
					return;
				}
				break;
			case 3:
				switch (packet[2])
				{
				case 1: // 安全模組狀態
				{
					wrapper = new NetMessage(packet);
					SecurityStatePacket statePacket = new SecurityStatePacket();
					statePacket.fromBytes(wrapper.buffer);

					// 判斷來源
					if (!device.equals(statePacket.header)) return;

					// 判斷指令
					switch (statePacket.code)
					{
					case -128:
					case -112:
					case 32:
					case 48:
					case 65:
					case 66:
					case 67:
					case 68:
						break;
					default:
						return;
					}

					// A security state with a listed code only closes the spinner when a zone
					// button opened it. States arriving without such a wait are ignored, and the
					// buttons then keep their locally set colours.
					if (!dialog.isWaiting()) return;
					if (!dialogTimeoutListener.equals(dialog.getTimeoutListener())) return;

					dialog.dismiss();

					updateRelayButtons();
					refreshCameraList();
					break;
				}
				case 8:
				case 13: // 感應器狀態發生改變
				{
					// The same buffer is decoded as a sensor and as a switch, because sensor.type
					// 2 marks the record as a switch entry for camAccounts.
					wrapper = new NetMessage(packet);
					AccessoryInfo sensor = new AccessoryInfo();
					AddCamAccount relay = new AddCamAccount();
					sensor.fromBytes(wrapper.buffer);
					relay.fromBytes(wrapper.buffer);

					boolean relayed = sensor.type == 2;
					// 判斷來源
					Header header = sensor.header;
					// The source is checked against the snapshot, not device, on sequence, macAddress
					// and kind.
					if (header.sessionId != deviceSnapshot.sequence
							|| header.timestamp != deviceSnapshot.macAddress
							|| header.flags != deviceSnapshot.kind) return;

					// Message 13 for slot 0 with type 0 and an account of "0" or empty wipes both
					// arrays instead of merging one record.
					boolean clearAll = false;
					if (packet[2] == 13 && sensor.slot == 0 && sensor.type == 0)
					{
						String name = NetworkUtils.bytesToString(sensor.accountBytes);
						if ("0".equals(name) || name.equals("")) clearAll = true;
					}

					if (clearAll) // 清空所有感應器資訊
					{
						Arrays.fill(device.wirelessBoxInfo.accessories, null);
						Arrays.fill(device.wirelessBoxInfo.camAccounts, null);
					}
					else if (relayed)
					{
						// 以位址為基準，有相同者更新內容，否則放入第一個空 slot
						String address = NetworkUtils.bytesToString(relay.accountBytes);
						// Merge rule: an entry with the same account string is replaced only if it
						// differs. A new address goes into the first null slot seen before any
						// match. For example, camAccounts [A, null, B] receiving C stores C at
						// index 1, and a full array with no match drops the record.
						int k = -1; // 可用的空間
						boolean found = false,
								changed = false;

						for (int j = 0; j < device.wirelessBoxInfo.camAccounts.length; j++)
						{
							AddCamAccount stored = device.wirelessBoxInfo.camAccounts[j];
							if (stored == null)
							{
								if (k < 0) k = j;
								continue;
							}
							if (!address.equals(NetworkUtils.bytesToString(stored.accountBytes))) continue;

							found = true;
							if (!relay.matches(device.wirelessBoxInfo.camAccounts[j]))
							{
								device.wirelessBoxInfo.camAccounts[j] = relay.copy();
								changed = true;
							}
							break;
						}

						if (!found && k >= 0)
						{
							device.wirelessBoxInfo.camAccounts[k] = relay.copy();
							changed = true;
						}

						// 沒有更動資料就不必後續處理
						if (!changed) return;
					}
					else // 一般感應器狀態更新用
					{
						// Same merge as for switches, applied to accessories; an unchanged record
						// returns before the lists are rebuilt.
						String address = NetworkUtils.bytesToString(sensor.accountBytes);
						int k = -1; // 可用的空間
						boolean found = false,
								changed = false;

						for (int t = 0; t < device.wirelessBoxInfo.accessories.length; t++)
						{
							AccessoryInfo stored = device.wirelessBoxInfo.accessories[t];
							if (stored == null)
							{
								if (k < 0) k = t;
								continue;
							}
							if (!address.equals(NetworkUtils.bytesToString(stored.accountBytes))) continue;

							found = true;
							if (!sensor.matches(device.wirelessBoxInfo.accessories[t]))
							{
								device.wirelessBoxInfo.accessories[t] = sensor.copy();
								changed = true;
							}
							break;
						}

						if (!found && k >= 0)
						{
							device.wirelessBoxInfo.accessories[k] = sensor.copy();
							changed = true;
						}

						// 沒有更動資料就不必後續處理
						if (!changed) return;
					}

					// 重新排列
					sortDeviceLists();
					// Zone counts and button colours follow the new sensor states; the adapter is
					// refreshed by the shared notify after the switch.
					updateRelayButtons();
					break;
				}
				case 22: // 刪除回應
				{
					// The removal record sits at offset 0 of the result payload. Its source must
					// match the snapshot on sequence, macAddress and kind.
					wrapper = new NetMessage(packet);
					ResultPacket resultPacket = new ResultPacket();
					resultPacket.fromBytes(wrapper.buffer);
					RemovePacket removal = new RemovePacket();
					removal.readFrom(resultPacket.payload, 0);

					Header header = removal.header;
					if (header.sessionId != deviceSnapshot.sequence
							|| header.timestamp != deviceSnapshot.macAddress
							|| header.flags != deviceSnapshot.kind) return;

					String addr = NetworkUtils.bytesToString(removal.address);
					boolean removed = false;

					// The address is looked for among switches first, and among sensors only if no
					// switch had it; at most one entry is removed.
					for (int i = 0; i < device.wirelessBoxInfo.camAccounts.length; i++)
					{
						if (device.wirelessBoxInfo.camAccounts[i] == null) continue;
						if (!addr.equals(NetworkUtils.bytesToString(device.wirelessBoxInfo.camAccounts[i].accountBytes))) continue;

						device.wirelessBoxInfo.camAccounts[i] = null;
						removed = true;
						break;
					}

					// 重新排列(把全部為 null 的消除)
					if (removed)
					{
						// Compaction keeps array length but moves the non-null entries with a
						// non-empty account to the front. For example, [A, null, B] with A removed
						// becomes [B, null, null].
						AddCamAccount[] tempo = new AddCamAccount[device.wirelessBoxInfo.camAccounts.length];
						Arrays.fill(tempo, null);

						int i = 0;
						for (AddCamAccount acc : device.wirelessBoxInfo.camAccounts)
						{
							if (acc == null) continue;
							if (NetworkUtils.bytesToString(acc.accountBytes).equals("")) continue;
							tempo[i] = acc;
							i++;
						}

						device.wirelessBoxInfo.camAccounts = tempo;
					}

					if (!removed)
					{
						for (int i = 0; i < device.wirelessBoxInfo.accessories.length; i++)
						{
							if (device.wirelessBoxInfo.accessories[i] == null) continue;
							if (!addr.equals(NetworkUtils.bytesToString(device.wirelessBoxInfo.accessories[i].accountBytes))) continue;

							device.wirelessBoxInfo.accessories[i] = null;
							removed = true;
							break;
						}

						if (removed)
						{
							AccessoryInfo[] tempo = new AccessoryInfo[device.wirelessBoxInfo.accessories.length];
							Arrays.fill(tempo, null);

							int i = 0;
							for (AccessoryInfo acc : device.wirelessBoxInfo.accessories)
							{
								if (acc == null) continue;
								if (NetworkUtils.bytesToString(acc.accountBytes).equals("")) continue;
								tempo[i] = acc;
								i++;
							}

							device.wirelessBoxInfo.accessories = tempo;
						}
					}

					if (!removed) return;

					// The snapshot is refreshed here because the removal changed the device
					// outside a status packet.
					deviceSnapshot = device.copy();

					sortDeviceLists();
					updateRelayButtons();
					break;
				}
				case 40: // 中繼器清單
				{
					wrapper = new NetMessage(packet);
					RepeaterListPacket listPacket = new RepeaterListPacket();
					listPacket.fromBytes(wrapper.buffer);

					// A repeater list is matched to this device by macAddress alone. Entries with
					// macAddress 0 are empty and skipped.
					if (listPacket.header.timestamp != device.macAddress) return;

					// Empty entries are skipped, and each new repeater takes its name from the
					// names slot with the same index.
					for (int i = 0; i < listPacket.entries.length; i++)
					{
						Header entry = listPacket.entries[i];
						if (entry.timestamp == 0) continue;

						boolean known = false;
						// Entries are deduplicated by macAddress, so repeated list replies do not
						// grow the list.
						for (DeviceRecord item : adapter.repeaters)
						{
							if (item.macAddress != entry.timestamp) continue;
							known = true;
							break;
						}

						if (!known)
						{
							DeviceRecord repeater = new DeviceRecord((short) 0);
							repeater.loadFrom(entry);
							repeater.name = NetworkUtils.bytesToString(listPacket.names[i]);
							adapter.repeaters.add(repeater);
						}
					}

					// Message 1 makes uiHandler mark which repeaters are online and refresh the
					// list, so this case returns instead of reaching the shared notify.
					uiHandler.sendEmptyMessage(1);
					return;
				}
				default:
					return;
				}
				break;
			default:
				return;
			}

			adapter.notifyDataSetChanged();
		} // onRecv
	};

	/** 裝置連線狀態的回報 */
	NetClient.ConnectListener connectCallback = new NetClient.ConnectListener()
	{
		// Success callback for both the first connect and a ConnectWaiter retry; a null session is
		// ignored.
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind)
		{
			if (node == null)
			{
				return;
			}

			// Clearing the task means the next failure starts a fresh reconnect instead of being
			// treated as final.
			reconnectTask = null;

			dialog.dismiss();

			ActivityUserHGBoxWAConfigExpandList.this.node = node;
			ActivityUserHGBoxWAConfigExpandList.this.kind = kind;

			// The session list that holds this device's record depends on kind, the same mapping
			// used by refreshCameraList.
			ArrayList<DeviceRecord> remote = null;
			if (kind == 1)
			{
				remote = ActivityUserHGBoxWAConfigExpandList.this.node.lineItems;
			}
			else if (kind == 3)
			{
				remote = ActivityUserHGBoxWAConfigExpandList.this.node.frames;
			}
			else if (kind == 2)
			{
				remote = ActivityUserHGBoxWAConfigExpandList.this.node.history;
			}

			if (!skipConnectSync)
			{
				if (remote != null)
				{
					for (DeviceRecord item : remote)
					{
						// The record is matched on sequence, macAddress and kind, and only the
						// first match is copied into `device`.
						if (item.sequence != device.sequence
								|| item.macAddress != device.macAddress
								|| item.kind != device.kind)
						{
							continue;
						}
						device.assign(item);
						deviceSnapshot = device.copy();

						break;
					}
				}
			}
			else
			{
				skipConnectSync = false;
			}

			// Only service states 2 and 3 continue; any other state shows the error-mode message
			// and leaves the page on confirm.
			int state = NetClient.getInstance().getServiceState();
			if (state != 2 && state != 3)
			{
				dialog.setOnConfirm(exitListener);
				dialog.setOnCancel(null);
				dialog.showMessage(true, getString(R.string.dialog_title_message),
						getString(R.string.dialog_content_errormode));

				return;
			}

			// On kind 2 the session status is requested only while the session is not marked
			// dirty.
			if (ActivityUserHGBoxWAConfigExpandList.this.kind == 2)
			{
				if (!ActivityUserHGBoxWAConfigExpandList.this.node.dirty)
				{
					requestNodeStatus(ActivityUserHGBoxWAConfigExpandList.this.node);
				}
			}

			requestDeviceState();

			// Both values are reset first, so the direct jump happens for one connection only. If
			// findDevice refuses the camera, nothing is opened and the list is not refreshed on
			// this connection either.
			if (forceMode != 0 && cameraId != 0)
			{
				long targetCameraId = cameraId;
				forceMode = 0;
				cameraId = 0;

				DeviceRecord camera = findDevice(targetCameraId);
				if (camera == null)
				{
					return;
				}
				HiCamManager.getInstance().lastTimestamp = camera.macAddress;

				Intent intent = new Intent(ActivityUserHGBoxWAConfigExpandList.this, ActivityUserHGBoxWAMediaLand.class); // 影音頁面
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", ActivityUserHGBoxWAConfigExpandList.this.node);
				intent.putExtra("KIND", ActivityUserHGBoxWAConfigExpandList.this.kind);
				intent.putExtra("FORCEMODE", forceMode);
				intent.putExtra("CAMERA_ID", targetCameraId);

				// Camera extras are numbered over found cameras only. For example, ids [5, 0, 9,
				// 0] with both found give DEVICE_CAMERA_0 and DEVICE_CAMERA_1. Unlike
				// refreshCameraList, this loop scans every entry of cameraIds.
				int cameraIndex = 0;
				for (int i = 0; i < device.wirelessBoxInfo.cameraIds.length; i++)
				{
					long id = device.wirelessBoxInfo.cameraIds[i];
					if (id == 0) continue;

					DeviceRecord cam = findDevice(id);
					if (cam == null) continue;
					intent.putExtra(String.format(Locale.US, "DEVICE_CAMERA_%d", cameraIndex), cam);
					cameraIndex++;
				}

				startActivityForResult(intent, 61);
			}
			else
			{
				updateTitles();
				refreshCameraList();

				sortDeviceLists();
				updateRelayButtons();

				// Repeaters are cleared and requested again, and the rows return through the
				// family 3 case 40 reply.
				if (!refreshPending)
				{
					adapter.repeaters.clear();
					requestDeviceList();
				}
				else
				{
					refreshPending = false;
				}

				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onConnectFail(int code, GuardedConnection.SessionData node, int kind)
		{
			if (node == null)
			{
				return;
			}
			// Failures for another session timestamp or kind belong to another page and are
			// ignored.
			if (node.timestamp != ActivityUserHGBoxWAConfigExpandList.this.node.timestamp
					|| ActivityUserHGBoxWAConfigExpandList.this.kind != kind)
			{
				return;
			}

			if (reconnectTask != null)
			{
				// With a reconnect already under way, the code is pushed above 10000, so a second
				// failure ends in the final message. For example, failure 3 with no task starts a
				// reconnect, and failure 3 during it becomes 10003 and shows the text for 3.
				code += 10000;
			}

			if (code >= 10000)
			{
				dialog.dismiss();
				dialog.setOnConfirm(exitListener);
				dialog.setOnCancel(null);
				dialog.showMessage(true, getString(R.string.dialog_title_message),
						ConnectFailText.getConnectFailText(getApplicationContext(), code - 10000));
			}
			else
			{
				if (reconnectTask != null && reconnectTask.isRunning())
				{
					return;
				}

				// The spinner gets no timeout listener, so onRecv does not treat it as a
				// zone-button wait.
				if (!dialog.isWaiting())
				{
					dialog.setTimeoutListener(null);
					dialog.showWaiting();
				}

				// The retry reuses both callbacks, so its success arrives in onConnectComplete,
				// which clears reconnectTask.
				reconnectTask = new ConnectWaiter(ActivityUserHGBoxWAConfigExpandList.this, code,
						ActivityUserHGBoxWAConfigExpandList.this.node, ActivityUserHGBoxWAConfigExpandList.this.kind,
						new long[]{ device.macAddress },
						receiveCallback, connectCallback);
				reconnectTask.start();
			}
		}

		@Override
		public void onLargeDataFail(String filePath, int nodeKind)
		{
		}
	};

	/** Relay 按鈕事件 */
	View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		// Zone buttons change `device` and the button colours at once, then fall to a 6-second
		// wait for the box's answer. The icon buttons open pages or refresh and return at once.
		@Override
		public void onClick(View v)
		{
			Intent intent;

			switch (v.getId())
			{
			case R.id.btnRelay1_user_hgboxwa_config_expandlist: // 布防
			{
				if (device == null) return;

				// Disarming sets each armed zone's bit in the high nibble of the mask. For
				// example, armedZones 0x05 gives mask 0x10 | 0x40 = 0x50. The low nibble of
				// armedZones is then cleared locally before any reply arrives.
				if (device.wirelessBoxInfo.armedZones != 0) // 處於布防狀態 -> 關閉布防
				{
					relay1Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					short mask = 0;
					if ((device.wirelessBoxInfo.armedZones & 0x01) != 0) mask = 0x10;
					if ((device.wirelessBoxInfo.armedZones & 0x02) != 0) mask |= 0x20;
					if ((device.wirelessBoxInfo.armedZones & 0x04) != 0) mask |= 0x40;
					if ((device.wirelessBoxInfo.armedZones & 0x08) != 0) mask |= 0x80;
					sendRelayMask(mask);

					device.wirelessBoxInfo.armedZones &= ~0x0F;

					relay2Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					relay3Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					relay4Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					relay5Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					break;
				}

				// 目前未布防 -> 進入布防
				boolean allZonesReady = device.deviceTypeCode == 319
						? alarmZone1Count > 0 && alarmZone2Count > 0
						: alarmZone1Count > 0 && alarmZone2Count > 0 && alarmZone3Count > 0 && alarmZone4Count > 0;
				// Type 319 boxes need zones 1 and 2 ready, other types need all four. When a zone
				// is not ready, a message names the first such zone, but the code still goes on to
				// arm the zones that are ready.
				if (!allZonesReady)
				{
					String message;
					if (alarmZone1Count <= 0)
					{
						message = "\u4f48\u9632\u5931\u6557:" + device.wirelessBoxInfo.zone1Name
								+ "\u6c92\u6709\u52a0\u5165\u611f\u6e2c\u5668\u6216\u611f\u6e2c\u5668\u8b66\u793a\u4e2d";
					}
					else if (alarmZone2Count <= 0)
					{
						message = "\u4f48\u9632\u5931\u6557:" + device.wirelessBoxInfo.zone2Name
								+ "\u6c92\u6709\u52a0\u5165\u611f\u6e2c\u5668\u6216\u611f\u6e2c\u5668\u8b66\u793a\u4e2d";
					}
					else if (alarmZone3Count <= 0)
					{
						message = "\u4f48\u9632\u5931\u6557:" + device.wirelessBoxInfo.zone3Name
								+ "\u6c92\u6709\u52a0\u5165\u611f\u6e2c\u5668\u6216\u611f\u6e2c\u5668\u8b66\u793a\u4e2d";
					}
					else if (alarmZone4Count > 0)
					{
						message = "";
					}
					else
					{
						message = "\u4f48\u9632\u5931\u6557:" + device.wirelessBoxInfo.zone4Name
								+ "\u6c92\u6709\u52a0\u5165\u611f\u6e2c\u5668\u6216\u611f\u6e2c\u5668\u8b66\u793a\u4e2d";
					}
					dialog.setOnConfirm(cancelListener);
					dialog.setOnNeutral(null);
					dialog.setOnCancel(null);
					dialog.showMessage(false, getString(R.string.dialog_title_message), message);
				}

				// The arm mask is the union of zone bits of all listed sensors, limited to 0x03 or
				// 0x0F by device type, minus zones whose count is 0 or -1. For example, sensors in
				// 0x01 and 0x06 with zone 3 at -1 give 0x07 & ~0x04 = 0x03.
				short sensorZones = 0;
				for (AccessoryInfo sensor : adapter.relaySensors)
				{
					if (sensor != null) sensorZones |= sensor.zones;
				}
				for (AccessoryInfo sensor : adapter.sensors)
				{
					if (sensor != null) sensorZones |= sensor.zones;
				}

				short zones = (short) (device.deviceTypeCode == 319 ? sensorZones & 0x03 : sensorZones & 0x0F);
				if (alarmZone1Count <= 0) zones &= ~0x01;
				if (alarmZone2Count <= 0) zones &= ~0x02;
				if (alarmZone3Count <= 0) zones &= ~0x04;
				if (alarmZone4Count <= 0) zones &= ~0x08;

				// With nothing to arm, a toast is shown only when no readiness message was shown.
				// The method returns without a wait, so no spinner appears.
				if (zones == 0)
				{
					if (allZonesReady)
					{
						Toast.makeText(getApplicationContext(),
								"\u76ee\u524d\u6c92\u6709\u6709\u6548\u7684\u611f\u61c9\u5668\u5728\u4efb\u4f55\u9632\u5340",
								Toast.LENGTH_SHORT).show();
					}
					return;
				}

				// Arming uses the low nibble, while disarming used the high nibble. The zone bits
				// are added to armedZones locally, and only the zones actually armed turn green.
				relay1Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
				sendRelayMask(zones);
				device.wirelessBoxInfo.armedZones |= (byte) zones;

				if ((zones & 0x01) != 0) relay2Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
				if ((zones & 0x02) != 0) relay3Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
				if ((zones & 0x04) != 0) relay4Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
				if ((zones & 0x08) != 0) relay5Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
				break;
			}
			case R.id.btnRelay2_user_hgboxwa_config_expandlist: // 防區一
				if (device == null) return;

				// Each zone button toggles its zone alone. Disarm sends the zone bit shifted into
				// the high nibble (0x10 here), and arm sends the low bit only when the zone count
				// is above 0. The master button turns gray once no zone remains armed.
				if ((device.wirelessBoxInfo.armedZones & 0x01) != 0)
				{
					sendRelayMask((short) 0x0010);

					device.wirelessBoxInfo.armedZones &= ~0x01;

					relay2Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					if ((device.wirelessBoxInfo.armedZones & 0x0F) == 0)
					{
						relay1Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					}
				}
				else if (alarmZone1Count > 0)
				{
					sendRelayMask((short) 0x0001);

					device.wirelessBoxInfo.armedZones |= 0x01;

					relay2Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
				}
				else
				{
					dialog.setOnConfirm(cancelListener);
					dialog.setOnNeutral(null);
					dialog.setOnCancel(null);
					dialog.showMessage(false, getString(R.string.dialog_title_message),
							"\u4f48\u9632\u5931\u6557:\u6b64\u5340\u57df\u6c92\u6709\u52a0\u5165\u611f\u6e2c\u5668\u6216\u611f\u6e2c\u5668\u8b66\u793a\u4e2d");
					return;
				}
				break;
			case R.id.btnRelay3_user_hgboxwa_config_expandlist: // 防區二
				if (device == null) return;

				if ((device.wirelessBoxInfo.armedZones & 0x02) != 0)
				{
					sendRelayMask((short) 0x0020);

					device.wirelessBoxInfo.armedZones &= ~0x02;

					relay3Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					if ((device.wirelessBoxInfo.armedZones & 0x0F) == 0)
					{
						relay1Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					}
				}
				else if (alarmZone2Count > 0)
				{
					sendRelayMask((short) 0x0002);

					device.wirelessBoxInfo.armedZones |= 0x02;

					relay3Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
				}
				else
				{
					dialog.setOnConfirm(cancelListener);
					dialog.setOnNeutral(null);
					dialog.setOnCancel(null);
					dialog.showMessage(false, getString(R.string.dialog_title_message),
							"\u4f48\u9632\u5931\u6557:\u6b64\u5340\u57df\u6c92\u6709\u52a0\u5165\u611f\u6e2c\u5668\u6216\u611f\u6e2c\u5668\u8b66\u793a\u4e2d");
					return;
				}
				break;
			case R.id.btnRelay4_user_hgboxwa_config_expandlist: // 防區三
				if (device == null) return;

				if ((device.wirelessBoxInfo.armedZones & 0x04) != 0)
				{
					sendRelayMask((short) 0x0040);

					device.wirelessBoxInfo.armedZones &= ~0x04;

					relay4Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					if ((device.wirelessBoxInfo.armedZones & 0x0F) == 0)
					{
						relay1Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					}
				}
				else if (alarmZone3Count > 0)
				{
					sendRelayMask((short) 0x0004);

					device.wirelessBoxInfo.armedZones |= 0x04;

					relay4Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
				}
				else // 沒感應器加入時跳出提醒
				{
					dialog.setOnConfirm(cancelListener);
					dialog.setOnNeutral(null);
					dialog.setOnCancel(null);
					dialog.showMessage(false, getString(R.string.dialog_title_message),
							"\u4f48\u9632\u5931\u6557:\u6b64\u5340\u57df\u6c92\u6709\u52a0\u5165\u611f\u6e2c\u5668\u6216\u611f\u6e2c\u5668\u8b66\u793a\u4e2d");
					return;
				}
				break;
			case R.id.btnRelay5_user_hgboxwa_config_expandlist: // 防區四
				if (device == null) return;

				if ((device.wirelessBoxInfo.armedZones & 0x08) != 0)
				{
					sendRelayMask((short) 0x0080);

					device.wirelessBoxInfo.armedZones &= ~0x08;

					relay5Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					if ((device.wirelessBoxInfo.armedZones & 0x0F) == 0)
					{
						relay1Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
					}
				}
				else if (alarmZone4Count > 0)
				{
					sendRelayMask((short) 0x0008);

					device.wirelessBoxInfo.armedZones |= 0x08;

					relay5Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
				}
				else
				{
					dialog.setOnConfirm(cancelListener);
					dialog.setOnNeutral(null);
					dialog.setOnCancel(null);
					dialog.showMessage(false, getString(R.string.dialog_title_message),
							"\u4f48\u9632\u5931\u6557:\u6b64\u5340\u57df\u6c92\u6709\u52a0\u5165\u611f\u6e2c\u5668\u6216\u611f\u6e2c\u5668\u8b66\u793a\u4e2d");
					return;
				}
				break;
			case R.id.imgAdd_user_hgboxwa_config_expandlist: // 新增
			{
				intent = new Intent(ActivityUserHGBoxWAConfigExpandList.this, ActivityUserHGBoxWASettingAddDevice.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				// Cameras go out as DEV_CAM_n over non-null entries only. Repeater macAddresses go
				// out as one long array, so the add page knows what already exists.
				if (adapter.cameras != null && !adapter.cameras.isEmpty())
				{
					int cameraIndex = 0;
					for (DeviceRecord item : adapter.cameras)
					{
						if (item == null)
						{
							continue;
						}

						intent.putExtra("DEV_CAM_" + Integer.toString(cameraIndex), item);
						cameraIndex++;
					}
				}

				long[] coltDevices = new long[adapter.repeaters.size()];

				int index = 0;
				for (DeviceRecord dev : adapter.repeaters)
				{
					coltDevices[index++] = dev.macAddress;
				}

				intent.putExtra("LIST_REPEATER_433_MAC", coltDevices);
				startActivityForResult(intent, 62);
				return;
			}
			case R.id.imgBack_user_hgboxwa_config_expandlist: // 返回
				onBackPressed();
				return;
			case R.id.imgHistory_user_hgboxwa_config_expandlist: // 歷史警告
				intent = new Intent(ActivityUserHGBoxWAConfigExpandList.this, ActivityUserHGBoxWAHistory.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				// History extras use the list index as the suffix, so a null entry leaves a gap in
				// the numbering.
				if (adapter != null && !adapter.cameras.isEmpty())
				{
					int size = adapter.cameras.size();
					for (int i = 0; i < size; i++)
					{
						DeviceRecord item = adapter.cameras.get(i);
						if (item == null)
						{
							continue;
						}

						intent.putExtra(String.format(Locale.US, "DEVICE_CAMERA_%d", i), item);
					}
				}

				startActivityForResult(intent, 59);
				return;
			case R.id.imgTool2_user_hgboxwa_config_expandlist: // 重新整理
				// Camera rows are kept. The other lists refill from the state reply and the
				// repeater list reply requested below.
				adapter.relays.clear();
				adapter.relaySensors.clear();
				adapter.sensors.clear();
				adapter.repeaters.clear();
				adapter.notifyDataSetChanged();

				requestDeviceState();
				requestDeviceList();
				return;
			case R.id.imgTool3_user_hgboxwa_config_expandlist: // 設備配置
				intent = new Intent(ActivityUserHGBoxWAConfigExpandList.this, ActivityUserHGBoxWASetting.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				startActivityForResult(intent, 60);
				return;
			default:
				return;
			}

			// 等待設備回應
			dialog.setTimeoutListener(dialogTimeoutListener);
			// Only zone-button cases break out to here. The wait carries dialogTimeoutListener,
			// which onRecv checks before closing it, and a timeout redraws from `device`, which
			// already holds the local change.
			dialog.showWaiting(6000L);
		} // onClick()
	};

	/** 擴展選單點選事件 */
	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener()
	{
		// Group positions follow the adapter: 0 cameras, 1 zone sensors, 2 switches, 3 other
		// sensors and 4 repeaters. Every handled click opens a page with its own request code and
		// still returns false.
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		{
			Intent intent;

			switch (groupPosition)
			{
			case 0: // 攝影機
			{
				// The camera's macAddress is left in HiCamManager for the media page, and every
				// listed camera is passed along as DEVICE_CAMERA_i.
				DeviceRecord dev = adapter.cameras.get(childPosition);
				HiCamManager.getInstance().lastTimestamp = dev.macAddress;

				intent = new Intent(ActivityUserHGBoxWAConfigExpandList.this, ActivityUserHGBoxWAMediaLand.class); // 影音頁面
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);

				if (adapter != null && !adapter.cameras.isEmpty())
				{
					int size = adapter.cameras.size();
					for (int i = 0; i < size; i++)
					{
						DeviceRecord item = adapter.cameras.get(i);
						if (item == null)
						{
							continue;
						}

						intent.putExtra(String.format(Locale.US, "DEVICE_CAMERA_%d", i), item);
					}
				}

				startActivityForResult(intent, 61);
				break;
			}
			case 1:
			case 3: // 感應器
			{
				// The address comes from the group's own list, then is looked up in the full
				// accessories array to find DEVICE_NO.
				String address = groupPosition == 1 ? NetworkUtils.bytesToString(adapter.relaySensors.get(childPosition).accountBytes)
												 : NetworkUtils.bytesToString(adapter.sensors.get(childPosition).accountBytes);

				intent = new Intent(ActivityUserHGBoxWAConfigExpandList.this, ActivityUserHGBoxWASettingSensor.class); // 設定頁面
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);

				// DEVICE_NO is the index in wirelessBoxInfo.accessories, not the list position. It is left out
				// when no address matches.
				for (int k = 0; k < device.wirelessBoxInfo.accessories.length; k++)
				{
					if (device.wirelessBoxInfo.accessories[k] == null) continue;
					if (!NetworkUtils.bytesToString(device.wirelessBoxInfo.accessories[k].accountBytes).equals(address)) continue;
					intent.putExtra("DEVICE_NO", k);
					break;
				}

				if (adapter.cameras != null && !adapter.cameras.isEmpty())
				{
					int cameraIndex = 0;
					for (DeviceRecord item : adapter.cameras)
					{
						if (item == null)
						{
							continue;
						}

						intent.putExtra("DEV_CAM_" + Integer.toString(cameraIndex), item);
						cameraIndex++;
					}
				}

				startActivityForResult(intent, 62);
				break;
			}
			case 2: // 開關
			{
				// Switch settings need access level 1. The type 2 switches with address "1" or "2"
				// never open a page.
				if (accessLevel != 1) return false;

				AddCamAccount acc = adapter.relays.get(childPosition);
				String address = NetworkUtils.bytesToString(acc.accountBytes);

				// 特殊繼電器不開啟設定頁面
				if (acc != null && acc.type == 2 && (address.equals("1") || address.equals("2")))
				{
					return false;
				}

				intent = new Intent(ActivityUserHGBoxWAConfigExpandList.this, ActivityUserHGBoxWASettingRelay.class); // 設定頁面
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);

				// As with sensors, DEVICE_NO is the index in camAccounts that carries the same
				// address.
				for (int k = 0; k < device.wirelessBoxInfo.camAccounts.length; k++)
				{
					if (device.wirelessBoxInfo.camAccounts[k] == null) continue;
					if (!NetworkUtils.bytesToString(device.wirelessBoxInfo.camAccounts[k].accountBytes).equals(address)) continue;

					intent.putExtra("DEVICE_NO", k);
					break;
				}

				startActivityForResult(intent, 62);
				break;
			}
			case 4: // 中繼器
			{
				// The repeater's sequence is matched against session timestamps. An active session
				// gives KIND 1, and an inactive one gives 3 when selected, 2 when enabled and 0
				// otherwise. No session or KIND 0 shows the toast instead.
				DeviceRecord item = adapter.repeaters.get(childPosition);

				// 連線狀態未知就不開放
				if (item.linkState == 0) return false;

				GuardedConnection.SessionData target = null;
				int nodeEvent = 0;
				for (GuardedConnection.SessionData session : NetClient.getInstance().getNodes())
				{
					if (session.timestamp != item.sequence) continue;

					nodeEvent = 1;
					if (!session.active)
					{
						if (session.selected)
						{
							nodeEvent = 3;
						}
						else if (session.enabled)
						{
							nodeEvent = 2;
						}
						else
						{
							nodeEvent = 0;
						}
					}

					target = session;
					break;
				}

				if (target == null || nodeEvent == 0)
				{
					Toast.makeText(getApplicationContext(), "disconnect", Toast.LENGTH_SHORT).show();
					break;
				}

				// The row is remembered so the repeater settings result can be matched later; the
				// result itself is matched by record equality.
				pendingPosition = childPosition;
				intent = new Intent(ActivityUserHGBoxWAConfigExpandList.this, ActivityUserHGBoxWASettingRepeater.class); // 設定頁面
				intent.putExtra("DEVICE", item);
				intent.putExtra("NODE", target);
				intent.putExtra("KIND", nodeEvent);
				startActivityForResult(intent, 63);
				break;
			}
			default:
				return false;
			}

			return false;
		}
	};

	/** 刪除感應器或開關 */
	DialogInterface.OnClickListener deleteSensorListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface paramDialogInterface, int paramInt)
		{
			// The removal is sent first and the local copy is edited at once, without waiting for
			// the case 22 reply.
			sendRemoveAccessory(pendingAddress, pendingToken);

			String addr = NetworkUtils.bytesToString(pendingAddress);
			if (pendingIsRelay)
			{
				boolean removed = false;
				for (int i = 0; i < device.wirelessBoxInfo.camAccounts.length; i++)
				{
					AddCamAccount acc = device.wirelessBoxInfo.camAccounts[i];
					if (acc == null) continue;
					if (!NetworkUtils.bytesToString(acc.accountBytes).equals(addr)) continue;

					device.wirelessBoxInfo.camAccounts[i] = null;
					// sortDeviceLists already moves nulls to the end, so the later compaction
					// mainly drops entries whose account is empty. NetClient gets the edited
					// device before that compaction runs.
					sortDeviceLists();
					updateRelayButtons();
					adapter.notifyDataSetChanged();
					NetClient.getInstance().updateDevice(device);
					removed = true;
					break;
				}

				// 重新排列(把全部為 null 的消除)
				if (removed)
				{
					AddCamAccount[] compacted = new AddCamAccount[device.wirelessBoxInfo.camAccounts.length];
					Arrays.fill(compacted, null);

					int i = 0;
					for (AddCamAccount acc : device.wirelessBoxInfo.camAccounts)
					{
						if (acc == null) continue;
						if (NetworkUtils.bytesToString(acc.accountBytes).equals("")) continue;
						compacted[i] = acc;
						i++;
					}

					device.wirelessBoxInfo.camAccounts = compacted;
				}
				return;
			}

			// Sensor path: same steps as for switches, applied to the accessories array.
			boolean removed = false;
			for (int i = 0; i < device.wirelessBoxInfo.accessories.length; i++)
			{
				AccessoryInfo acc = device.wirelessBoxInfo.accessories[i];
				if (acc == null) continue;
				if (!NetworkUtils.bytesToString(acc.accountBytes).equals(addr)) continue;

				device.wirelessBoxInfo.accessories[i] = null;
				sortDeviceLists();
				updateRelayButtons();
				adapter.notifyDataSetChanged();
				NetClient.getInstance().updateDevice(device);
				removed = true;
				break;
			}

			// 重新排列(把全部為 null 的消除)
			if (removed)
			{
				AccessoryInfo[] compacted = new AccessoryInfo[device.wirelessBoxInfo.accessories.length];
				Arrays.fill(compacted, null);

				int i = 0;
				for (AccessoryInfo acc : device.wirelessBoxInfo.accessories)
				{
					if (acc == null) continue;
					if (NetworkUtils.bytesToString(acc.accountBytes).equals("")) continue;
					compacted[i] = acc;
					i++;
				}

				device.wirelessBoxInfo.accessories = compacted;
			}
		}
	};

	/** 刪除攝影機 */
	DialogInterface.OnClickListener deleteCameraListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface paramDialogInterface, int paramInt)
		{
			// Only the first id equal to the camera's macAddress is set to 0. arrange is a
			// same-length copy of the ids in their order.
			long[] ids = device.wirelessBoxInfo.cameraIds;
			for (int i = 0; i < ids.length; i++)
			{
				if (ids[i] != pendingCamera.macAddress) continue;

				ids[i] = 0;
				break;
			}

			long[] arrange = new long[ids.length];
			int count = 0;
			for (long item : ids)
			{
				arrange[count++] = item;
			}

			device.wirelessBoxInfo.cameraIds = arrange;

			// The edited device is uploaded as a status packet with code 128 through the default
			// send, then the camera list is rebuilt from the new ids.
			sendDevice(device);

			// 重新刷新攝影機清單
			refreshCameraList();

			// A plain 3-second spinner with no timeout listener, so a status reply does not close
			// it early.
			dialog.setTimeoutListener(null);
			dialog.showWaiting(3000L);
		}
	};

	/** 刪除中繼器 */
	DialogInterface.OnClickListener deleteRepeaterListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface paramDialogInterface, int paramInt)
		{
			// The header starts from the repeater's own stamp. When a cached task equals the
			// repeater, its name (cut to 16 bytes) and stamp replace them, and command 35 goes
			// over that task's own connection.
			byte[] name = new byte[16];

			Header header = new Header();
			pendingRepeater.storeStamp(header);

			for (CacheItem task : NetClient.getInstance().getTasks())
			{
				if (!task.equals(pendingRepeater)) continue;

				name = Arrays.copyOf(task.key.name.getBytes(), 16);
				task.key.storeStamp(header);

				NetMessage message = new NetMessage();
				message.flags = 3;
				message.flags2 = 35;
				RepeaterPacket record = new RepeaterPacket();
				device.storeStamp(record.header);
				record.repeater = header;
				record.command = 35;
				record.name = name;
				record.flag = 0;
				message.buffer = record.toBytes();
				message.subtype = -19;

				NetClient.getInstance().sendData(message.toBytes(), task.payload, task.flags);

				break;
			}

			// Command 31 with the same header and name goes to the box over this page's session.
			// The row is dropped locally at pendingPosition without waiting for an answer.
			NetMessage message = new NetMessage();
			message.flags = 3;
			message.flags2 = 31;
			RepeaterPacket record = new RepeaterPacket();
			device.storeStamp(record.header);
			record.repeater = header;
			record.command = 31;
			record.name = name;
			record.flag = 0;
			message.buffer = record.toBytes();
			message.subtype = -19;

			NetClient.getInstance().sendData(message.toBytes(), node, kind);
			adapter.repeaters.remove(pendingPosition);
			adapter.notifyDataSetChanged();
		}
	};

	/** 取消行為 */
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		}
	};

	/** 離開頁面行為 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// -77 is the result code that onActivityResult passes up the chain, so the parent
			// pages also close.
			setResult(-77);
			finish();
		}
	};

	/** 延遲回應行為 */
	DialogManager.TimeoutListener dialogTimeoutListener = new DialogManager.TimeoutListener()
	{
		// Runs when a zone-button wait expires with no matching reply. Buttons and the camera list
		// are redrawn from `device` as it stands.
		@Override
		public void onTimeout()
		{
			updateRelayButtons();
			refreshCameraList();
			adapter.notifyDataSetChanged();
		}
	};

	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// what 0 shows the disconnect message, which closes without leaving the page. what 1
			// comes from the repeater list reply.
			switch (msg.what)
			{
			case 0: // 斷線
				dialog.dismiss();
				dialog.setOnConfirm(cancelListener);
				dialog.setOnNeutral(null);
				dialog.setOnCancel(null);
				dialog.showMessage(true, getString(R.string.dialog_title_message),
						getString(R.string.dialog_content_disconnect));
				break;
			case 1:
				markOnlineDevices();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/** 由連線中的設備尋找已授權的攝影機 */
	private DeviceRecord findDevice(long id)
	{
		// Only type-19 tasks count. A main-active app forces userRight to 1, and a shown dialog forces
		// active to true, on every camera scanned, not only the match. The matching camera still
		// needs userRight and active. A uid shorter than 17 characters is replaced from the database,
		// an empty uid rejects the camera, and the uid is stored back on the record.
		if (id == 0) return null;

		// Each camera is looked up among the cached tasks, not the session list, and its record is
		// the one returned and edited.
		ArrayList<CacheItem> tasks = NetClient.getInstance().getTasks();
		if (tasks == null) return null;

		for (CacheItem task : tasks)
		{
			DeviceRecord camera = task.key;
			if (camera.deviceTypeCode != 19) continue;

			if (ApplicationIOTNoGroup.getInstance().mainActive) camera.userRight = 1;
			if (ApplicationIOTNoGroup.getInstance().dialogShown) camera.cameraInfo.enabled = true;

			if (camera.macAddress == id)
			{
				if (camera.userRight == 0) return null;
				if (!camera.cameraInfo.enabled) return null;

				String uid;
				if (camera.cameraInfo.startText.length() >= 17)
				{
					uid = camera.cameraInfo.startText;
				}
				else
				{
					// The database is opened and closed on each lookup; the uid is the hicamId
					// stored for the camera's macAddress.
					AppDatabase db = new AppDatabase(this);
					uid = db.findCameraHiCamByKitMac(camera.macAddress).hicamId;
					db.close();
				}

				if (uid.equals("")) return null;

				camera.cameraInfo.startText = uid;
				return camera;
			}
		}

		return null;
	}

	/** 重新計算防區數值 */
	private void recountAlarmZones()
	{
		// Counts start at 0 on each call, so the result reflects only the accessories array as it
		// is now.
		alarmZone1Count = 0;
		alarmZone2Count = 0;
		alarmZone3Count = 0;
		alarmZone4Count = 0;

		// Empty or "0" accounts, types 0, 5, 6, 8, 11 and 12, and sensors with zone bit 0x10 are
		// skipped. Each other sensor adds 1 to every zone it belongs to.
		for (int i = 0; i < device.wirelessBoxInfo.accessories.length; i++)
		{
			AccessoryInfo item = device.wirelessBoxInfo.accessories[i];
			if (item == null) continue;

			String mac = NetworkUtils.bytesToString(item.accountBytes);
			if (mac.equals("")) continue;
			if (mac.equals("0")) continue;

			byte type = item.type;
			if (type == 0 || type == 5 || type == 6 || type == 8 || type == 11)
			{
				continue;
			}

			if ((item.zones & 0x10) != 0 || type == 12)
			{
				continue;
			}

			// Alarm or trouble sets the zone to -1, and the `>= 0` test keeps it there. For
			// example, zone 1 sensors ok, alarm, ok give 1, then -1, then still -1.
			boolean alarmed = item.alarm > 0 || item.trouble > 0;

			if ((item.zones & 0x01) != 0 && alarmZone1Count >= 0)
			{
				if (alarmed) alarmZone1Count = -1;
				else alarmZone1Count++;
			}

			if ((item.zones & 0x02) != 0 && alarmZone2Count >= 0)
			{
				if (alarmed) alarmZone2Count = -1;
				else alarmZone2Count++;
			}

			if ((item.zones & 0x04) != 0 && alarmZone3Count >= 0)
			{
				if (alarmed) alarmZone3Count = -1;
				else alarmZone3Count++;
			}

			if ((item.zones & 0x08) != 0 && alarmZone4Count >= 0)
			{
				if (alarmed) alarmZone4Count = -1;
				else alarmZone4Count++;
			}
		}
	}

	/**
	 * Switches the given switch on (1) or off (0) by copying its header, type, address and tag
	 * into a control packet. Nothing is sent on kind 0.
	 */
	private void sendRelayCommand(AddCamAccount relay, short relayStatus)
	{
		if (kind == 0) return;
		if (relay == null) return;

		NetMessage message = new NetMessage();
		message.flags = 3;
		message.flags2 = 17;
		ControlPacket control = new ControlPacket();
		control.header = relay.header;
		control.type = relay.type;
		control.address = relay.accountBytes;
		control.tag = relay.tag;
		control.value = relayStatus;
		control.token = Arrays.copyOf(service.getUserPhoneNumber().getBytes(), 20);
		message.buffer = control.toBytes();
		message.subtype = 60;
		NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}

	/**
	 * The command value is written into the accessory record itself before it is serialised.
	 * Manual alarm clearing passes 0x0fff.
	 */
	private void sendSensorCommand(AccessoryInfo accessory, short sensorCommand)
	{
		if (kind == 0) return;
		if (accessory == null) return;

		NetMessage message = new NetMessage();
		message.flags = 3;
		message.flags2 = 9;
		accessory.command = sensorCommand;
		message.buffer = accessory.toBytes();
		message.subtype = 91;
		NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}

	private void requestNodeStatus(GuardedConnection.SessionData node)
	{
		if (kind == 0) return;
		if (node == null) return;

		// The session timestamp is written little-endian into buffer[0..7]. For example, 0x0102
		// gives buffer[0] = 0x02, buffer[1] = 0x01 and zeros after. The packet is sent as kind 2
		// with the session's own mode.
		NetMessage m = new NetMessage();
		m.flags2 = 122;
		m.subtype = 8;

		long rid = node.timestamp;
		m.buffer[0] = (byte) (rid & 0xFF);
		m.buffer[1] = (byte) ((rid >> 8) & 0xFF);
		m.buffer[2] = (byte) ((rid >> 16) & 0xFF);
		m.buffer[3] = (byte) ((rid >> 24) & 0xFF);
		m.buffer[4] = (byte) ((rid >> 32) & 0xFF);
		m.buffer[5] = (byte) ((rid >> 40) & 0xFF);
		m.buffer[6] = (byte) ((rid >> 48) & 0xFF);
		m.buffer[7] = (byte) ((rid >> 56) & 0xFF);

		NetClient.getInstance().sendData(m.toBytes(), node, 2, node.mode);
	}

	/** 上傳裝置 */
	private void sendDevice(DeviceRecord d)
	{
		// Unlike the other senders, this uses sendData without a session or kind.
		NetMessage m = new NetMessage();
		m.flags2 = 29;

		StatusPacket statusPacket = new StatusPacket();
		d.storeToStatusPacket(statusPacket);
		statusPacket.code = 128;

		m.buffer = statusPacket.toBytes();
		m.subtype = -15;

		NetClient.getInstance().sendData(m.toBytes());
	}

	// 點選按鈕才會發送
	private void sendRelayMask(short status)
	{
		// Sends one type 10 control stamped with this device. Low-nibble bits arm zones and
		// high-nibble bits disarm them, as built by the zone buttons.
		if (kind == 0) return;
		if (node == null || device == null) return;

		NetMessage m = new NetMessage();
		m.flags = 3;
		m.flags2 = 17;
		ControlPacket control = new ControlPacket();
		device.storeStamp(control.header);
		control.type = 10;
		control.value = status;
		control.token = Arrays.copyOf(service.getUserPhoneNumber().getBytes(), 20);
		m.buffer = control.toBytes();
		m.subtype = 60;

		NetClient.getInstance().sendData(m.toBytes(), node, kind);
	}

	/**
	 * The box's answer comes back as family 3 case 22, which removes the entry again if it is
	 * still present.
	 */
	private void sendRemoveAccessory(byte[] address, byte[] tag)
	{
		if (kind == 0) return;
		if (node == null || device == null) return;

		NetMessage m = new NetMessage();
		m.flags = 3;
		m.flags2 = 21;
		RemovePacket removal = new RemovePacket();
		device.storeStamp(removal.header);
		removal.address = address;
		removal.tag = tag;
		m.buffer = removal.toBytes();
		m.subtype = 37;

		NetClient.getInstance().sendData(m.toBytes(), node, kind);
	}

	/**
	 * Asks for the device's current state, stamped with its header; skipped on kind 0.
	 */
	private void requestDeviceState()
	{
		if (kind == 0) return;

		NetMessage message = new NetMessage();
		message.flags = 3;
		message.flags2 = 7;
		Header header = new Header();
		device.storeStamp(header);
		message.buffer = header.toBytes();
		message.subtype = 19;
		NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}

	/**
	 * Asks for the device list with the same header; the repeater replies are handled as family 3
	 * case 40.
	 */
	private void requestDeviceList()
	{
		NetMessage message = new NetMessage();
		message.flags = 3;
		message.flags2 = 39;
		Header header = new Header();
		device.storeStamp(header);
		message.buffer = header.toBytes();
		message.subtype = 19;
		NetClient.getInstance().sendData(message.toBytes(), node, kind);
	}

	/**
	 * Sorts both arrays with nulls last and by unsigned slot, so slot byte -1 counts as 255 and
	 * comes after 3. The adapter lists are then rebuilt from the arrays.
	 */
	private void sortDeviceLists()
	{
		if (device == null) return;

		Arrays.sort(device.wirelessBoxInfo.accessories, new Comparator<AccessoryInfo>()
		{
			@Override
			public int compare(AccessoryInfo object1, AccessoryInfo object2)
			{
				if (object1 == null) return 1;
				if (object2 == null) return -1;

				return (object1.slot & 0xff) - (object2.slot & 0xff);
			}
		});
		Arrays.sort(device.wirelessBoxInfo.camAccounts, new Comparator<AddCamAccount>()
		{
			@Override
			public int compare(AddCamAccount object1, AddCamAccount object2)
			{
				if (object1 == null) return 1;
				if (object2 == null) return -1;

				return (object1.slot & 0xff) - (object2.slot & 0xff);
			}
		});

		// Before the adapter exists only the arrays are sorted.
		if (adapter == null) return;

		adapter.relaySensors.clear();
		adapter.sensors.clear();

		// Accessories with group 0 go to the zone-sensor list (list group 1), and all others go to
		// the other-sensor list (list group 3). Entries with an empty account are left out.
		for (AccessoryInfo acc1 : device.wirelessBoxInfo.accessories)
		{
			if (acc1 == null) continue;
			if (NetworkUtils.bytesToString(acc1.accountBytes).equals("")) continue;

			if (acc1.group == 0)
			{
				adapter.relaySensors.add(acc1);
			}
			else
			{
				adapter.sensors.add(acc1);
			}
		}
		Collections.sort(adapter.relaySensors, new Comparator<AccessoryInfo>()
		{
			@Override
			public int compare(AccessoryInfo object1, AccessoryInfo object2)
			{
				return (object1.slot & 0xff) - (object2.slot & 0xff);
			}
		});
		Collections.sort(adapter.sensors, new Comparator<AccessoryInfo>()
		{
			@Override
			public int compare(AccessoryInfo object1, AccessoryInfo object2)
			{
				return (object1.slot & 0xff) - (object2.slot & 0xff);
			}
		});

		// Switches with an empty account are left out, and so is address "2" under the
		// showSpecialRelay rule.
		adapter.relays.clear();
		for (AddCamAccount acc : device.wirelessBoxInfo.camAccounts)
		{
			if (acc == null) continue;

			String mac = NetworkUtils.bytesToString(acc.accountBytes);
			if (mac.equals("")) continue;
			if (showSpecialRelay && !(device.deviceTypeCode == 320 || ApplicationIOTNoGroup.getInstance().nearbyEnabled) && mac.equals("2")) continue;

			adapter.relays.add(acc);
		}
		Collections.sort(adapter.relays, new Comparator<AddCamAccount>()
		{
			@Override
			public int compare(AddCamAccount object1, AddCamAccount object2)
			{
				return (object1.slot & 0xff) - (object2.slot & 0xff);
			}
		});
	}

	// 刷新排版
	private void updateTitles()
	{
		// Names of 10 characters or more use 16sp instead of 20sp; the four zone labels come from
		// the device's zone names.
		if (device == null) return;

		deviceNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, device.name.length() >= 10 ? 16.0F : 20.0F);
		deviceNameView.setText(device.name);
		relay2Label.setText(device.wirelessBoxInfo.zone1Name);
		relay3Label.setText(device.wirelessBoxInfo.zone2Name);
		relay4Label.setText(device.wirelessBoxInfo.zone3Name);
		relay5Label.setText(device.wirelessBoxInfo.zone4Name);
	}

	// 更新攝影機顯示清單
	private void refreshCameraList()
	{
		// Only the first four camera ids are read, so cameraIds must hold at least four. Cameras are
		// listed in id order, and only when userRight is above 0; a main-active app forces it to 1.
		if (node == null) return;
		// The camera list is cleared before the session list is checked, so a missing list leaves
		// no camera rows.
		if (device == null) return;

		adapter.cameras.clear();

		ArrayList<DeviceRecord> remote = null;
		if (kind == 1)
		{
			remote = node.lineItems;
		}
		else if (kind == 3)
		{
			remote = node.frames;
		}
		else if (kind == 2)
		{
			remote = node.history;
		}
		if (remote == null) return;
		if (device == null) return;

		for (int i = 0; i < 4; i++)
		{
			long camId = device.wirelessBoxInfo.cameraIds[i];
			if (camId == 0) continue;
			for (DeviceRecord item : remote)
			{
				if (item != null && ApplicationIOTNoGroup.getInstance().mainActive) item.userRight = 1;

				// 只顯示已授權的攝影機
				if (item.macAddress == camId && item.userRight > 0)
				{
					adapter.cameras.add(item);
					break;
				}
			}
		}
	}

	// 更新顯示 Button
	private void updateRelayButtons()
	{
		// Counts are refreshed first, so the next button click sees current zone readiness.
		recountAlarmZones();

		// Master button: gray when no zone is armed, red when armed with any low flagB bit set,
		// green otherwise. Each zone button is gray when unarmed, red when its flagB bit is set
		// and green otherwise.
		if ((device.wirelessBoxInfo.armedZones & 0x0F) == 0)
		{
			relay1Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
		}
		else if ((device.wirelessBoxInfo.flagB & 0x0F) != 0)
		{
			relay1Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_red);
		}
		else
		{
			relay1Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
		}

		if ((device.wirelessBoxInfo.armedZones & 0x01) != 0)
		{
			if ((device.wirelessBoxInfo.flagB & 0x01) != 0)
			{
				relay2Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_red);
			}
			else
			{
				relay2Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
			}
		}
		else
		{
			relay2Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
		}

		if ((device.wirelessBoxInfo.armedZones & 0x02) != 0)
		{
			if ((device.wirelessBoxInfo.flagB & 0x02) != 0)
			{
				relay3Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_red);
			}
			else
			{
				relay3Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
			}
		}
		else
		{
			relay3Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
		}

		if ((device.wirelessBoxInfo.armedZones & 0x04) != 0)
		{
			if ((device.wirelessBoxInfo.flagB & 0x04) != 0)
			{
				relay4Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_red);
			}
			else
			{
				relay4Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
			}
		}
		else
		{
			relay4Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
		}

		if ((device.wirelessBoxInfo.armedZones & 0x08) != 0)
		{
			if ((device.wirelessBoxInfo.flagB & 0x08) != 0)
			{
				relay5Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_red);
			}
			else
			{
				relay5Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_green);
			}
		}
		else
		{
			relay5Button.setBackgroundResource(R.drawable.selector_item_button_hgboxwa_gray);
		}
	}

	/** 重新檢查中繼器是否在線 */
	private void markOnlineDevices()
	{
		// A repeater is online only while a cached task has the same macAddress, and that task's data
		// is also copied into the row.
		ArrayList<CacheItem> tasks = NetClient.getInstance().getTasks();

		// The task data is copied onto the row, so name and state follow the live task; rows with
		// no task get linkState 0.
		for (DeviceRecord dev : adapter.repeaters)
		{
			boolean hasTask = false;
			for (CacheItem item : tasks)
			{
				if (item.key.macAddress != dev.macAddress) continue;

				dev.assign(item.key);
				hasTask = true;
				break;
			}

			if (hasTask) dev.linkState = 1;
			else dev.linkState = 0;
		}
	}

	/**
	 * Animates the named colour property between the two colours with ARGB blending. Each pass
	 * takes 1.5 seconds and reverses without end until cancelled, so callers keep the returned
	 * animator to stop it.
	 */
	protected ValueAnimator startColorBlink(View v, String property, int fromColor, int toColor)
	{
		ValueAnimator colorAnim = ObjectAnimator.ofInt(v, property, fromColor, toColor);
		colorAnim.setEvaluator(new ArgbEvaluator());
		colorAnim.setDuration(1500L);
		colorAnim.setRepeatCount(ValueAnimator.INFINITE);
		colorAnim.setRepeatMode(ValueAnimator.REVERSE);
		colorAnim.start();

		return colorAnim;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any result of -77 or lower closes this page with the same code, carrying an exit up
		// through every page.
		if (resultCode <= -77)
		{
			setResult(resultCode);
			finish();
			return;
		}

		// Cleared so the onResume that follows reconnects instead of finishing.
		resumedOnce = false;
		if (requestCode == 60 || requestCode == 62)
		{
			if (data != null && resultCode == Activity.RESULT_OK)
			{
				// Settings (60) and sensor or switch pages (62) return the edited device. It
				// replaces the working copy and the snapshot and blocks the next connect sync. A
				// returned ACC is merged into the accessory at DEVICE_NO when that slot is filled.
				device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
				deviceSnapshot = device.copy();
				skipConnectSync = true;

				int no = data.getExtras().getInt("DEVICE_NO", -1);
				AccessoryInfo info = (AccessoryInfo) data.getExtras().getSerializable("ACC");
				if (no >= 0 && info != null && device.wirelessBoxInfo.accessories[no] != null)
				{
					device.wirelessBoxInfo.accessories[no].assign(info);
				}
			}
		}
		else if (requestCode == 63) // 中繼器設定
		{
			if (data != null && resultCode == Activity.RESULT_OK)
			{
				// The returned repeater replaces the row it equals. The next connection then keeps
				// both the device and the repeater list as they are.
				DeviceRecord snapshot = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
				for (DeviceRecord record : adapter.repeaters)
				{
					if (!record.equals(snapshot)) continue;

					record.assign(snapshot);

					skipConnectSync = true;
					refreshPending = true;

					break;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation)
		{
			orientation = newConfig.orientation;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Group headers report handled with no action. Children need access level 1 and an
		// adapter.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int positionType = ExpandableListView.getPackedPositionType(info.packedPosition);

		if (positionType != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			return positionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP;
		}

		int parent = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		if (accessLevel != 1) return false;
		if (adapter == null) return false;

		switch (item.getItemId())
		{
		case 1: // 刪除設備
		{
			String message;
			switch (parent)
			{
			case 0: // 攝影機
				// Cameras, sensors and switches can only be deleted with nearbyEnabled or on kind
				// 1; otherwise a toast is shown and the event is consumed.
				if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled && kind != 1)
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();

					return true;
				}

				pendingCamera = adapter.cameras.get(child);

				dialog.setOnCancel(cancelListener);
				dialog.setOnConfirm(deleteCameraListener);
				message = "\u5c07\u522a\u9664\u9019\u500b\u651d\u5f71\u6a5f\u3002";
				break;
			case 1:
			case 3: // 感應器
			{
				if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled && kind != 1)
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();

					return true;
				}

				AccessoryInfo sensor = (parent == 1 ? adapter.relaySensors : adapter.sensors).get(child);
				// Type 1 sensors and type 2 switches are not deletable, matching the menus built
				// in onCreateContextMenu.
				if (sensor.type == 1) return true;

				pendingAddress = sensor.accountBytes;
				pendingToken = sensor.tag;
				pendingIsRelay = false;

				dialog.setOnCancel(cancelListener);
				dialog.setOnConfirm(deleteSensorListener);
				message = "\u5c07\u522a\u9664\u9019\u500b\u611f\u61c9\u5668\u3002";
				break;
			}
			case 2: // 開關
			{
				if (!ApplicationIOTNoGroup.getInstance().nearbyEnabled && kind != 1)
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT).show();

					return true;
				}

				AddCamAccount relay = adapter.relays.get(child);
				if (relay.type == 2)
				{
					return true;
				}

				pendingAddress = relay.accountBytes;
				pendingToken = relay.tag;
				pendingIsRelay = true;

				dialog.setOnCancel(cancelListener);
				dialog.setOnConfirm(deleteSensorListener);
				message = "\u5c07\u522a\u9664\u9019\u500b\u958b\u95dc\u3002";
				break;
			}
			case 4: // 中繼器
				pendingRepeater = adapter.repeaters.get(child);
				pendingPosition = child;

				dialog.setOnCancel(cancelListener);
				dialog.setOnConfirm(deleteRepeaterListener);
				message = "\u5c07\u522a\u9664\u9019\u500b\u4e2d\u7e7c\u5668\u3002";
				break;
			default:
				return true;
			}
			// The confirm button runs whichever delete listener was set above, and cancel does
			// nothing.
			dialog.showAlertButtons(false, "\u522a\u9664", message, "\u53d6\u6d88", "", "\u78ba\u5b9a");
			break;
		}
		case 2: // 變更感應器順序
		{
			Intent intent = new Intent(ActivityUserHGBoxWAConfigExpandList.this, ActivityUserHGBoxWAConfigDragList.class);
			intent.putExtra("DEVICE", device);
			intent.putExtra("NODE", node);
			intent.putExtra("KIND", kind);
			// The reorder page shares request code 60, so its result comes back through the
			// settings branch of onActivityResult.
			startActivityForResult(intent, 60);
			break;
		}
		case 3: // 手動解除警報
			// Only zone sensors can be cleared by hand. Flash and alarm are reset locally and
			// command 0x0fff is sent.
			if (parent == 1)
			{
				AccessoryInfo sensor = adapter.relaySensors.get(child);
				sensor.flash = 0;
				sensor.alarm = 0;

				sendSensorCommand(sensor, (short) 0x0fff);
			}
			break;
		}

		return true;
	} // onContextItemSelected()

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_hgboxwa_config_expandlist);
		AppLogger.logInfo(TAG, "onCreate");

		// A missing DEVICE extra is replaced by a new record so later code can read its fields.
		forceMode = getIntent().getIntExtra("FORCEMODE", 0);
		cameraId = getIntent().getLongExtra("CAMERA_ID", 0L);
		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		if (device == null)
		{
			device = new DeviceRecord((short) 0);
		}
		deviceSnapshot = device.copy();

		dialog = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this, device);
		service = new SettingsStore(getApplicationContext());
		deviceDatabase = new AppDatabase(this);

		foregroundReceiver.setActive(true);

		resumedOnce = false;

		// ui
		expandList = (ExpandableListView) findViewById(R.id.expandlistDevice_user_hgboxwa_config_expandlist);
		deviceNameView = (TextView) findViewById(R.id.txtDeviceName_user_hgboxwa_config_expandlist);
		relay1Button = (Button) findViewById(R.id.btnRelay1_user_hgboxwa_config_expandlist);
		relay2Button = (Button) findViewById(R.id.btnRelay2_user_hgboxwa_config_expandlist);
		relay3Button = (Button) findViewById(R.id.btnRelay3_user_hgboxwa_config_expandlist);
		relay4Button = (Button) findViewById(R.id.btnRelay4_user_hgboxwa_config_expandlist);
		relay5Button = (Button) findViewById(R.id.btnRelay5_user_hgboxwa_config_expandlist);
		relay2Label = (TextView) findViewById(R.id.txtRelay2_user_hgboxwa_config_expandlist);
		relay3Label = (TextView) findViewById(R.id.txtRelay3_user_hgboxwa_config_expandlist);
		relay4Label = (TextView) findViewById(R.id.txtRelay4_user_hgboxwa_config_expandlist);
		relay5Label = (TextView) findViewById(R.id.txtRelay5_user_hgboxwa_config_expandlist);
		ImageView imgAdd = (ImageView) findViewById(R.id.imgAdd_user_hgboxwa_config_expandlist); // 新增
		ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hgboxwa_config_expandlist); // 返回
		ImageView imgTool2 = (ImageView) findViewById(R.id.imgTool2_user_hgboxwa_config_expandlist); // 刷新按鈕
		ImageView imgHistory = (ImageView) findViewById(R.id.imgHistory_user_hgboxwa_config_expandlist);
		ImageView imgTool3 = (ImageView) findViewById(R.id.imgTool3_user_hgboxwa_config_expandlist); // 設備配置

		// data init
		ArrayList<DeviceRecord> cameras = new ArrayList<DeviceRecord>();
		ArrayList<DeviceRecord> repeaters = new ArrayList<DeviceRecord>();
		ArrayList<AccessoryInfo> connSensors = new ArrayList<AccessoryInfo>();
		ArrayList<AddCamAccount> relays = new ArrayList<AddCamAccount>();
		ArrayList<AccessoryInfo> sensors = new ArrayList<AccessoryInfo>();

		// On kind 0 each list gets one new record (two for zone sensors). sortDeviceLists runs
		// before the adapter exists, so it only sorts the arrays here.
		if (kind == 0)
		{
			cameras.add(new DeviceRecord((short) 19));
			repeaters.add(new DeviceRecord((short) 315));
			connSensors.add(new AccessoryInfo());
			connSensors.add(new AccessoryInfo());
			relays.add(new AddCamAccount());

			updateTitles();
			refreshCameraList();
			sortDeviceLists();
			updateRelayButtons();
		}

		// Access level comes from a session field chosen by kind. mainActive forces it to 1, and
		// device type 322 turns a 1 into 2.
		accessLevel = 0;
		switch (kind)
		{
		case 1:
			accessLevel = node.kind;
			break;
		case 2:
			accessLevel = node.flags;
			break;
		case 3:
			accessLevel = node.level;
			break;
		}
		if (ApplicationIOTNoGroup.getInstance().mainActive) accessLevel = 1;
		else if (device.deviceTypeCode == 322 && accessLevel == 1) accessLevel = 2;

		if (accessLevel != 1)
		{
			imgTool3.setVisibility(View.INVISIBLE);
			imgAdd.setVisibility(View.INVISIBLE);
		}

		// The adapter keeps these same list objects, and the rest of the page edits them through
		// adapter fields.
		adapter = new DeviceListAdapter(this, cameras, repeaters, connSensors, relays, sensors);
		expandList.setAdapter(adapter);
		// Groups 0 to 2 start open and 3 closed. Group 4 exists only for level 1, since
		// getGroupCount then returns 5.
		expandList.expandGroup(0);
		expandList.expandGroup(1);
		expandList.expandGroup(2);
		expandList.collapseGroup(3);
		if (accessLevel == 1) expandList.expandGroup(4);

		// Type 319 boxes have two zones, so the rows for zones 3 and 4 are removed, matching the
		// two-zone arming check.
		if (device.deviceTypeCode == 319)
		{
			LinearLayout llayoutRelay4 = (LinearLayout) findViewById(R.id.llayoutRelay4_user_hgboxwa_config_expandlist);
			LinearLayout llayoutRelay5 = (LinearLayout) findViewById(R.id.llayoutRelay5_user_hgboxwa_config_expandlist);

			llayoutRelay4.setVisibility(View.GONE);
			llayoutRelay5.setVisibility(View.GONE);
		}

		expandList.setClickable(true);
		expandList.setOnChildClickListener(childClickListener);
		expandList.setOnCreateContextMenuListener(this);

		relay1Button.setClickable(true);
		relay1Button.setOnClickListener(buttonClickListener);
		relay2Button.setClickable(true);
		relay2Button.setOnClickListener(buttonClickListener);
		relay3Button.setClickable(true);
		relay3Button.setOnClickListener(buttonClickListener);
		relay4Button.setClickable(true);
		relay4Button.setOnClickListener(buttonClickListener);
		relay5Button.setClickable(true);
		relay5Button.setOnClickListener(buttonClickListener);

		imgBack.setClickable(true);
		imgBack.setOnClickListener(buttonClickListener);

		imgTool2.setClickable(true);
		imgTool2.setOnClickListener(buttonClickListener);

		imgHistory.setClickable(true);
		imgHistory.setOnClickListener(buttonClickListener);

		// Without level 1 the add and settings icons stay hidden and get no click handler.
		if (accessLevel == 1)
		{
			imgAdd.setClickable(true);
			imgAdd.setOnClickListener(buttonClickListener);

			imgTool3.setClickable(true);
			imgTool3.setOnClickListener(buttonClickListener);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		// Menu item ids 1 (delete), 2 (reorder) and 3 (manual clear) match onContextItemSelected;
		// headers and non-level-1 users get no menu.
		if (accessLevel != 1) return;

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int positionType = ExpandableListView.getPackedPositionType(info.packedPosition);
		int parent = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		if (positionType != ExpandableListView.PACKED_POSITION_TYPE_CHILD) return;

		switch (parent)
		{
		case 0: // 攝影機
			break;
		case 1: // 感應器
			// A type 1 zone sensor can only be reordered, and only with nearbyEnabled. Other zone
			// sensors get all three items with nearbyEnabled and just delete without it.
			if (adapter.relaySensors.get(child).type == 1)
			{
				if (ApplicationIOTNoGroup.getInstance().nearbyEnabled)
				{
					menu.setHeaderTitle("\u9078\u55ae");
					menu.add(0, 2, 2, "\u8b8a\u66f4\u9806\u5e8f");
				}
				return;
			}
			if (ApplicationIOTNoGroup.getInstance().nearbyEnabled)
			{
				menu.setHeaderTitle("\u9078\u55ae");
				menu.add(0, 1, 1, "\u522a\u9664");
				menu.add(0, 2, 2, "\u8b8a\u66f4\u9806\u5e8f");
				menu.add(0, 3, 3, "\u624b\u52d5\u89e3\u9664\u8b66\u5831");
				return;
			}
			break;
		case 2: // 開關
			// Type 2 switches and type 1 other sensors get no menu; cameras and repeaters get
			// delete.
			if (adapter.relays.get(child).type == 2) return;
			break;
		case 3: // 其他感應器
			if (adapter.sensors.get(child).type == 1) return;
			break;
		case 4: // 中繼器
			break;
		default:
			return;
		}

		menu.setHeaderTitle("\u9078\u55ae");
		menu.add(0, 1, 1, "\u522a\u9664");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (service != null) service.close();
		if (deviceDatabase != null) deviceDatabase.close();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		dialog.dismiss();

		// The connection opened in onResume is closed here, and a running reconnect is stopped so
		// it cannot call back into a paused page.
		if (kind != 0)
		{
			NetClient.getInstance().disconnect();
		}

		foregroundReceiver.unregister();

		if (reconnectTask != null)
		{
			reconnectTask.stop();
			reconnectTask = null;
		}

		dialog.release();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A resume not preceded by onActivityResult, such as returning from the background, closes
		// the page with -77 instead of reconnecting.
		if (resumedOnce)
		{
			setResult(-77);
			finish();

			return;
		}

		resumedOnce = true;
		foregroundReceiver.register();
		if (kind != 0)
		{
			// The connection is limited to this device's macAddress; forceMode 2 adds the extra
			// argument 1.
			long[] ids = new long[]{ device.macAddress };
			if (forceMode == 2)
			{
				NetClient.getInstance().connect(getApplicationContext(), node, kind, ids, receiveCallback, connectCallback, 1);
			}
			else
			{
				NetClient.getInstance().connect(getApplicationContext(), node, kind, ids, receiveCallback, connectCallback);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the low 32 bits of macAddress, or 1 when there is no device.
		if (device != null) manager.cancel((int) device.macAddress);
		else manager.cancel(1);

		if (adapter != null)
		{
			// The zone-sensor group is opened when any of its sensors is in alarm.
			boolean jud = false;
			for (AccessoryInfo item : adapter.relaySensors)
			{
				if (item.alarm > 0)
				{
					jud = true;
					break;
				}
			}

			if (jud) expandList.expandGroup(1);
		}
	}

	/**
	 * Serves the five groups from five lists owned by this adapter and edited directly by the
	 * activity; rows are rebuilt on each notifyDataSetChanged.
	 */
	public class DeviceListAdapter extends BaseExpandableListAdapter
	{
		Activity activity = null;
		LayoutInflater inflater = null;
		public ArrayList<DeviceRecord> cameras;
		public ArrayList<DeviceRecord> repeaters;
		public ArrayList<AccessoryInfo> relaySensors;
		public ArrayList<AddCamAccount> relays;
		public ArrayList<AccessoryInfo> sensors;

		private ValueAnimator blinkAnimators[];

		public DeviceListAdapter(Activity activity, ArrayList<DeviceRecord> cameras,
								 ArrayList<DeviceRecord> repeaters,
								 ArrayList<AccessoryInfo> relaySensors,
								 ArrayList<AddCamAccount> relays,
								 ArrayList<AccessoryInfo> sensors)
		{
			this.activity = activity;
			inflater = LayoutInflater.from(activity);
			this.cameras = cameras;
			this.repeaters = repeaters;
			this.relaySensors = relaySensors;
			this.relays = relays;
			this.sensors = sensors;
			if (this.cameras == null) this.cameras = new ArrayList<DeviceRecord>();
			if (this.repeaters == null) this.repeaters = new ArrayList<DeviceRecord>();
			if (this.relaySensors == null) this.relaySensors = new ArrayList<AccessoryInfo>();
			if (this.relays == null) this.relays = new ArrayList<AddCamAccount>();
			if (this.sensors == null) this.sensors = new ArrayList<AccessoryInfo>();

			// One animator slot per accessory. Zone-sensor rows index it by child position, and
			// that list is built from the accessories array, so the position stays in range.
			blinkAnimators = new ValueAnimator[device.wirelessBoxInfo.accessories.length];
		}

		/**
		 * 建立組標題
		 */
		@SuppressLint("RtlHardcoded")
		public TextView createHeaderView(String title)
		{
			// The header is a plain TextView whose leading spaces indent the title past the group
			// indicator.
			AbsListView.LayoutParams absListParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView textView = new TextView(activity);
			textView.setLayoutParams(absListParams);
			textView.setTextSize(20.0F);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setText("            " + title);

			return textView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			ArrayList<?> source = null;
			switch (groupPosition)
			{
			case 0:
				source = cameras;
				break;
			case 1:
				source = relaySensors;
				break;
			case 2:
				source = relays;
				break;
			case 3:
				source = sensors;
				break;
			case 4:
				source = repeaters;
				break;
			default:
				return null;
			}
			return source.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids are plain positions, which is why hasStableIds returns false.
			return childPosition;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getChildView(int groupPosition, int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent)
		{
			// A new row view is inflated on every call and convertView is not reused, so each
			// holder is filled fresh.
			CameraViewHolder camHolder = null;
			RelayViewHolder relHolder = null;
			SensorViewHolder senHolder = null;
			DeviceRecord dev;
			switch (groupPosition)
			{
			case 0:
				convertView = inflater.inflate(R.layout.item_dev_hgboxwa_camera, null);
				camHolder = new CameraViewHolder();
				camHolder.root = (LinearLayout) convertView.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_camera);
				camHolder.icon = (ImageView) convertView.findViewById(R.id.imgIcon_item_dev_hgboxwa_camera);
				camHolder.name = (TextView) convertView.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_camera);
				break;
			case 1:
			case 3:
				convertView = inflater.inflate(R.layout.item_dev_hgboxwa_sensor, null);
				senHolder = new SensorViewHolder();
				senHolder.root = (LinearLayout) convertView.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_sensor);
				senHolder.icon = (ImageView) convertView.findViewById(R.id.imgIcon_item_dev_hgboxwa_sensor);
				senHolder.name = (TextView) convertView.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_sensor);
				senHolder.status = (ImageView) convertView.findViewById(R.id.imgStatus_item_dev_hgboxwa_sensor);
				break;
			case 2:
				convertView = inflater.inflate(R.layout.item_dev_hgboxwa_relay, null);
				relHolder = new RelayViewHolder();
				relHolder.root = (LinearLayout) convertView.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_relay);
				relHolder.name = (TextView) convertView.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_relay);
				relHolder.toggle = (ToggleButton) convertView.findViewById(R.id.tbtnSW_item_dev_hgboxwa_relay);
				break;
			case 4:
				convertView = inflater.inflate(R.layout.item_dev_hgboxwa_camera, null);
				camHolder = new CameraViewHolder();
				camHolder.root = (LinearLayout) convertView.findViewById(R.id.llayoutRoot_item_dev_hgboxwa_camera);
				camHolder.icon = (ImageView) convertView.findViewById(R.id.imgIcon_item_dev_hgboxwa_camera);
				camHolder.name = (TextView) convertView.findViewById(R.id.txtDeviceName_item_dev_hgboxwa_camera);
				break;
			default:
				return convertView;
			}

			switch (groupPosition)
			{
			case 0: // cameras
				dev = cameras.get(childPosition);

				camHolder.name.setText(dev.name);

				break;
			case 1: // sensors
			case 3:
			{
				AccessoryInfo acc = groupPosition == 1 ? relaySensors.get(childPosition)
													   : sensors.get(childPosition);

				// The icon follows alert, while the light follows online, alarm, trouble and warn:
				// black when offline, red on alarm or trouble, yellow on warn and green otherwise.
				// Type 7 always counts as online.
				if (acc.alert != 0)
				{
					senHolder.icon.setImageResource(R.drawable.img_hgbox_sensor_alarm);
				}
				else
				{
					senHolder.icon.setImageResource(R.drawable.img_hgbox_sensor);
				}

				if (ApplicationIOTNoGroup.getInstance().nearbyEnabled)
				{
					String name = NetworkUtils.bytesToString(acc.nameBytes);
					String id = NetworkUtils.bytesToString(acc.accountBytes);
					String typeText = Byte.toString(acc.type);
					String slotText = Byte.toString(acc.slot);

					senHolder.name.setText(name + "(ID:" + id
							+ ", Type:" + typeText + ", No:" + slotText + ")");
				}
				else
				{
					senHolder.name.setText(NetworkUtils.bytesToString(acc.nameBytes));
				}

				byte statCode = acc.online; // 在線狀態
				if (acc.type == 7) statCode = 1;

				if (statCode == 0)
				{
					senHolder.status.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
				}
				else if (acc.alarm <= 0 && acc.trouble <= 0)
				{
					if (acc.warn > 0)
					{
						senHolder.status.setImageResource(R.drawable.img_item_overheaddoor_yellowlight);
					}
					else
					{
						senHolder.status.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
					}
				}
				else
				{
					senHolder.status.setImageResource(R.drawable.img_item_overheaddoor_redlight);
				}

				if (statCode == 0)
				{
					senHolder.root.setBackgroundColor(Color.GRAY);
				}
				else
				{
					senHolder.root.setBackgroundResource(R.drawable.img_hgbox_settingframe);
					// Online zone sensors with flash set blink white to red; the previous animator
					// for that position is cancelled first so only one runs.
					if (groupPosition == 1)
					{
						if (acc.flash != 0)
						{
							if (blinkAnimators[childPosition] != null)
							{
								blinkAnimators[childPosition].cancel();
							}
							blinkAnimators[childPosition] = startColorBlink(convertView, "backgroundColor", Color.WHITE, Color.RED);
						}
						else
						{
							if (blinkAnimators[childPosition] != null)
							{
								blinkAnimators[childPosition].cancel();
							}
							blinkAnimators[childPosition] = null;
						}
					}
				}

				break;
			}
			case 2: // relays
			{
				AddCamAccount relay = relays.get(childPosition);

				String address = NetworkUtils.bytesToString(relay.accountBytes);
				boolean isSpecial = false;
				// Type 2 switches with address "1" or "2" are special. The toggle for "1" becomes
				// activeToggle so its clicks are rate limited.
				if (relay.type == 2)
				{
					isSpecial = address.equals("1") || address.equals("2");
					if (address.equals("1"))
					{
						activeToggle = relHolder.toggle;
					}
				}

				if (ApplicationIOTNoGroup.getInstance().nearbyEnabled)
				{
					String typeString = Byte.toString(relay.type);
					relHolder.name.setText(NetworkUtils.bytesToString(relay.label)
							+ "(ID:" + address + ","
							+ typeString + ")");
				}
				else
				{
					relHolder.name.setText(NetworkUtils.bytesToString(relay.label));
				}

				relHolder.toggle.setChecked(relay.state != 0);
				relHolder.toggle.setClickable(true);
				relHolder.toggle.setOnClickListener(new RelayToggleListener(groupPosition, childPosition));

				// A switch is usable only when online, and a special switch also needs flagB to be
				// 0; otherwise the row is gray and the toggle disabled.
				if (relay.online != 0 && (!isSpecial || device.wirelessBoxInfo.flagB == 0))
				{
					relHolder.root.setBackgroundResource(R.drawable.img_hgbox_settingframe);
					relHolder.toggle.setEnabled(true);
				}
				else
				{
					relHolder.root.setBackgroundColor(Color.GRAY);
					relHolder.toggle.setEnabled(false);
				}

				break;
			}
			case 4: // repeater
				dev = repeaters.get(childPosition);

				camHolder.name.setText(dev.name);
				// Repeaters reuse the camera row layout with a link icon and are gray while
				// linkState is 0.
				camHolder.icon.setImageResource(R.drawable.img_hgbox_setlink);

				if (dev.linkState == 0)
				{
					camHolder.root.setBackgroundColor(Color.GRAY);
				}
				else
				{
					camHolder.root.setBackgroundResource(R.drawable.img_hgbox_settingframe);
				}

				break;
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			ArrayList<?> source = null;
			switch (groupPosition)
			{
			case 0:
				source = cameras;
				break;
			case 1:
				source = relaySensors;
				break;
			case 2:
				source = relays;
				break;
			case 3:
				source = sensors;
				break;
			case 4:
				source = repeaters;
				break;
			default:
				return 0;
			}
			return source.size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public int getGroupCount()
		{
			// The repeater group is the fifth group, so it only exists for access level 1.
			return accessLevel == 1 ? 5 : 4;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			switch (groupPosition)
			{
			case 0:
				convertView = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title0));
				break;
			case 1:
				convertView = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title1));
				break;
			case 2:
				convertView = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title2));
				break;
			case 3:
				convertView = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title3));
				break;
			case 4:
				convertView = createHeaderView(getString(R.string.act_user_hgboxwa_expand_title4));
				break;
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		/** 開關切換事件 */
		public class RelayToggleListener implements View.OnClickListener
		{
			/**
			 * Built per switch row, so the position is fixed at bind time and is only valid until
			 * the next rebuild.
			 */
			private int groupType;
			private int childPosition;

			public RelayToggleListener(int groupType, int childPosition)
			{
				this.groupType = groupType;
				this.childPosition = childPosition;
			}

			@Override
			public void onClick(View v)
			{
				if (groupType != 2) return;

				if (v.getId() == R.id.tbtnSW_item_dev_hgboxwa_relay)
				{
					ToggleButton button = (ToggleButton) v;

					AddCamAccount dev = relays.get(childPosition);
					if (button.isChecked())
					{
						// The state is set locally before sending, so a redraw shows the new
						// position before the box answers.
						dev.state = 1;
						sendRelayCommand(dev, (short) 1);
					}
					else
					{
						dev.state = 0;
						sendRelayCommand(dev, (short) 0);
					}

					// 防連續快速更新
					if (activeToggle != null && activeToggle.equals(v))
					{
						// Only the activeToggle is disabled, and it is enabled again 2 seconds
						// later through uiHandler.
						activeToggle.setEnabled(false);

						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (activeToggle != null) activeToggle.setEnabled(true);
							}
						}, 2000L);
					}
				}
			}
		}
	} // DeviceListAdapter

	class RelayViewHolder
	{
		/**
		 * Views of one switch row, filled once per getChildView call.
		 */
		LinearLayout root;
		TextView name;
		ToggleButton toggle;
	}

	class SensorViewHolder
	{
		/**
		 * Views of one sensor row; status shows the coloured state light.
		 */
		LinearLayout root;
		ImageView icon;
		TextView name;
		ImageView status; // 狀態指示
	}

	class CameraViewHolder
	{
		/**
		 * Views of one camera row, also used for repeater rows.
		 */
		LinearLayout root;
		ImageView icon;
		TextView name;
	}
}
