/*
 * Drives one device's control screen: a camera panel, three relay toggles, three sensor lights and
 * a talk button. onResume connects through the NetClient singleton with dataListener and
 * connectListener. Each received packet goes first to the camera panel, is then filtered by
 * connection kind and device identity, merged into device, and drawn by refreshView. device is the
 * live record, and deviceSnapshot is a copy of the last accepted state that incoming packets are
 * matched and compared against. Relay toggles send control packets and show a timed spinner.
 * Settings and schedule screens return an updated device through onActivityResult, and a result of
 * -77 or below closes this screen and is passed on to its caller.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ActivityUserLCBoxConfig2 extends Activity {

	/**
	 * Last orientation reported by onConfigurationChanged.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	LinearLayout videoLayout;
	/**
	 * Read from the FORCEMODE extra. A value of 2 makes onResume use the connect overload that
	 * takes a trailing 1.
	 */
	private int forceMode;
	/**
	 * Camera panel. onCreate wires it to this screen's session, device and dialogs, and it sees
	 * every packet before dataListener filters it.
	 */
	private com.box.satrizon.iotshomeplus.widget.CameraScreenController panelView;
	/**
	 * Session from the NODE extra, replaced by the one delivered to onConnectComplete.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Connection mode, taken from the KIND extra and then from onConnectComplete. 0 means no
	 * connection: onResume skips connecting and every sender returns early. Packets whose mode
	 * differs are dropped after the panel has seen them.
	 */
	private int kind;
	/**
	 * Live record that the screen draws and that packets update.
	 */
	DeviceRecord device;
	/**
	 * Copy of the last accepted state. Incoming packets must match its identity, and status
	 * packets are compared with it to decide whether to redraw.
	 */
	DeviceRecord deviceSnapshot;
	/**
	 * Shows both the progress spinners and the alert dialogs. Its current timeout listener tells
	 * onRecv which spinner is up.
	 */
	private DialogManager waitTimer;
	private Receive_Foreground foregroundReceiver;
	
	TextView deviceNameText;
	ImageView talkButton;
	ImageView relay03Icon, relay04Icon, relay05Icon;
	TextView relay03NameText, relay04NameText, relay05NameText;
	/**
	 * Cam account entries named "3", "4" and "5", which drive the toggles for type 351. They are
	 * the array entries themselves, so writing their state also changes device.
	 */
	NetMessage.AddCamAccount button03, button04, button05;
	ToggleButton relay03Toggle, relay04Toggle, relay05Toggle;
	ImageView sensor01Icon, sensor02Icon, sensor03Icon;
	
	/**
	 * Polling thread that runs pollRunnable. It is ended through stopped plus interrupt and then
	 * set back to null.
	 */
	private Thread pollThread;
	private boolean stopped;
	/**
	 * Tick counter of pollRunnable: a query goes out when it is 0, and it wraps after 30.
	 */
	private int pollCount;
	/**
	 * 0 while paused, 1 when idle, 2 while talking. The talk click only acts in states 1 and 2.
	 */
	private byte talkState;
	/**
	 * Set by onResume and cleared by onActivityResult. A second onResume with no onActivityResult
	 * in between finishes the screen with -77.
	 */
	private boolean resumed;
	/**
	 * Pending retry started by onConnectFail. It is cleared when a connect succeeds and stopped in
	 * onPause.
	 */
	private ConnectWaiter reconnectTask;
	/**
	 * Set when a child screen returns a device, so the next onConnectComplete keeps that device
	 * instead of copying the node's cached one.
	 */
	private boolean needReload;
	/**
	 * True after onCreate and after settings return. Cleared once no poll thread is alive.
	 */
	private boolean deviceUpdated;

	private SettingsStore keyStore;
	private AppDatabase dbHelper;
	/**
	 * Built from the local IP text in onCreate. It is sent as the poll serial and required as the
	 * roster stamp.
	 */
	private long localUserId;
	/**
	 * Only a role of 1 keeps the setup button visible. The value comes from the node field that
	 * matches kind.
	 */
	private byte userRole;
	private DeviceIconLoader iconLoader;

	/**
	 * Packet sink for the connection. It is also handed to the panel as its relay listener.
	 */
	NetClient.RecvListener dataListener = new NetClient.RecvListener() {
		@Override
		public void onLargeDataRecv(String largeKey, int mode, byte[] payload) {
			panelView.onCommandReceived(largeKey, mode, payload);
		}
				
		@Override
		public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int recvMode, int length) {
			// The panel sees every packet, including those this screen then drops.
			panelView.onPacketReceived(buffer, node, recvMode, length);
			// Drop packets from another connection mode, and mode 1 or 3 packets that arrive
			// without a session.
			if (recvMode != kind) {
				return;
			}
			if (recvMode == 1 && node == null) {
				return;
			}
			if (recvMode == 3 && node == null) {
				return;
			}
			boolean needRefresh = false;
			// buffer[1] picks the family. 3 is accessory records of type 8 or 13, 0 is device
			// status and commands, and anything else is dropped.
			byte subType = buffer[1];
			if (subType != 0) {
				if (subType != 3) {
					return;
				} else if (buffer[2] != 8 && buffer[2] != 13) {
					return;
				}
				// The same payload is parsed both ways, and direction then decides which reading
				// is stored.
				NetMessage netMessage = new NetMessage(buffer);
				NetMessage.AccessoryInfo accessoryInfo = new NetMessage.AccessoryInfo();
				NetMessage.AddCamAccount addCamAccount = new NetMessage.AddCamAccount();
				accessoryInfo.fromBytes(netMessage.buffer);
				addCamAccount.fromBytes(netMessage.buffer);
				
				boolean isBroadcast = false;
				// Direction 2 carries an AddCamAccount entry and goes to the camAccounts table.
				// Anything else goes to the accessories table.
				if (accessoryInfo.direction == 2) {
					isBroadcast = true;
				}
				// Packets for other devices are dropped. A device is identified by the sequence,
				// macAddress and kind triple of the last accepted snapshot.
				if (accessoryInfo.header.sessionId != deviceSnapshot.sequence ||
						accessoryInfo.header.timestamp != deviceSnapshot.macAddress ||
						accessoryInfo.header.flags != deviceSnapshot.kind) {
					return;
				}
				
				// A type 13 record with status 0, direction 0 and a name of "0" or empty is an
				// acknowledgement. It wipes both tables before the redraw.
				boolean isAcknowledge = false;
				if (buffer[2] == 13 && accessoryInfo.status == 0 && 
						accessoryInfo.direction == 0) {
					String temp = NetworkUtils.bytesToString(accessoryInfo.nameBytes);
					if ("0".equals(temp) || temp.equals("")) {
						isAcknowledge = true;
					}
				}
				if (isAcknowledge == true) {
					Arrays.fill(device.wirelessBoxInfo.accessories, null);
					Arrays.fill(device.wirelessBoxInfo.camAccounts, null);
				} else {
					boolean needSave = false;
					boolean found = false;
					// saveIndex keeps the first free slot met during the scan. Example: with slots
					// [A, null, B], an incoming name C sets saveIndex to 1 and C lands there. An
					// incoming B with new content replaces slot 2. A new name with no free slot is
					// dropped.
					int saveIndex = -1;
					if (isBroadcast == true) {
						String name = NetworkUtils.bytesToString(addCamAccount.name);
						for (int i = 0; i < device.wirelessBoxInfo.camAccounts.length; i++) {
							if (device.wirelessBoxInfo.camAccounts[i] == null) {
								if (saveIndex < 0) {
									saveIndex = i;
								}
								continue;
							}
							String temp = NetworkUtils.bytesToString(device.wirelessBoxInfo.camAccounts[i].name);
							if (!name.equals(temp)) {
								continue;
							}
							found = true;
							if (!addCamAccount.matches(device.wirelessBoxInfo.camAccounts[i])) {
								device.wirelessBoxInfo.camAccounts[i] = addCamAccount.copy();
								needSave = true;
							}
							break;
						}
						// unknown name: store it in the first free slot
						if (found == false && saveIndex >= 0) {
							device.wirelessBoxInfo.camAccounts[saveIndex] = addCamAccount.copy();
							needSave = true;
						}
					} else {
						String name = NetworkUtils.bytesToString(accessoryInfo.nameBytes);
						for (int i = 0; i < device.wirelessBoxInfo.accessories.length; i++) {
							if (device.wirelessBoxInfo.accessories[i] == null) {
								if (saveIndex < 0) {
									saveIndex = i;
								}
								continue;
							}
							String temp = NetworkUtils.bytesToString(device.wirelessBoxInfo.accessories[i].nameBytes);
							if (!name.equals(temp)) {
								continue;
							}
							found = true;
							if (!accessoryInfo.matches(device.wirelessBoxInfo.accessories[i])) {
								device.wirelessBoxInfo.accessories[i] = accessoryInfo.copy();
								needSave = true;
							}
							break;
						}
						if (found == false && saveIndex >= 0) {
							device.wirelessBoxInfo.accessories[saveIndex] = accessoryInfo.copy();
							needSave = true;
						}
					}
					// An unchanged table skips the redraw.
					if (needSave != true) {
						return;
					}
				}
			} else {
				// Types 28 and 66 carry device status. Code 351 is read as a status packet and any
				// other code as a full status. Type 66 always redraws.
				if (buffer[2] == 28 || buffer[2] == 66) {
					NetMessage netMessage = new NetMessage(buffer);
					if (NetMessage.getCode(netMessage.buffer) == 351) {
						NetMessage.StatusPacket statusPacket = new NetMessage.StatusPacket();
						statusPacket.fromBytes(netMessage.buffer);
						if (!deviceSnapshot.equals(statusPacket.header)) {
							return;
						}
						// A scratch record is filled first, so the new state can be compared with
						// the snapshot before device is overwritten.
						DeviceRecord tempDevice = new DeviceRecord((short) 0);
						tempDevice.loadFromStatusPacket(statusPacket);
						if (!tempDevice.matchesByCode(deviceSnapshot, statusPacket.header.port) ||
								buffer[2] == 66) {
							needRefresh = true;
						}
						device.loadFromStatusPacket(statusPacket);
					} else {
						NetMessage.FullStatus fullStatus = new NetMessage.FullStatus();
						fullStatus.fromBytes(netMessage.buffer);
						if (!deviceSnapshot.equals(fullStatus.preamble)) {
							return;
						}
						// A type 66 answer ends the spinner only when it is the relay toggle's
						// timed spinner, recognised by its timeout listener.
						if (buffer[2] == 66 && waitTimer.isProgressShowing()) {
							if (refreshTimeoutListener.equals(waitTimer.getTimeoutListener())) {
								waitTimer.dismissProgress();
							}
						}
						DeviceRecord tempDevice = new DeviceRecord((short) 0);
						tempDevice.readFrom(fullStatus);
						boolean stateChanged = false;
						if (!tempDevice.matchesByCode(deviceSnapshot, fullStatus.preamble.port)) {
							stateChanged = true;
						}
						// while a relay command waits for its echo, status 28 does not redraw
						if (!waitTimer.isProgressShowing() || buffer[2] != 28) {
							if (buffer[2] == 66) {
								needRefresh = true;
							} else {
								needRefresh = stateChanged;
							}
						}
						device.readFrom(fullStatus);
					}
					// The snapshot moves to the merged state, so the next status is compared
					// against this one.
					deviceSnapshot = device.copy();
					if (needRefresh != true) {
						return;
					}
				} else if (buffer[2] == -77 || buffer[2] == -70) {
					NetMessage netMessage = new NetMessage(buffer);
					NetMessage.ExtendedRecord5 extendedData = new NetMessage.ExtendedRecord5();
					extendedData.fromBytes(netMessage.buffer);
					if (!deviceSnapshot.equals(extendedData.preamble)) {
						return;
					}
					device.loadFromExtendedRecord(extendedData);
					deviceSnapshot.loadFromExtendedRecord(extendedData);
				} else if (buffer[2] == -61) {
					// A roster must name this device and this phone's localUserId. A minor of 0
					// stops polling and hides the spinner.
					NetMessage netMessage = new NetMessage(buffer);
					NetMessage.Roster roster = new NetMessage.Roster();
					roster.parse(netMessage.buffer);
					if (roster.header.sessionId != device.sequence || 
							roster.header.timestamp != device.macAddress ||
							roster.header.flags != device.kind) {
						return;
					}
					if (roster.stamp != localUserId) {
						return;
					}
					if (roster.minor == 0) {
						if (pollThread != null) {
							stopped = true;
							if (pollThread != null && pollThread.isAlive()) {
								pollThread.interrupt();
							}
							pollThread = null;
						}
						waitTimer.dismissProgress();
						return;
					}
					if (roster.major < 0 || roster.major >= 5) {
						return;
					}
					byte alertLevel = 0;
					for (int i = 0, total = 0; i < 5; i++) {
						if (total < roster.minor) {
							total++;
							if (roster.slots[i].index >= 0) {
								alertLevel = roster.slots[i].index;
							}
						} else {
							break;
						}
					}
					return;
				} else if (buffer[2] == -58) {
					if (pollThread == null || !pollThread.isAlive()) {
						deviceUpdated = false;
					}
					requestSensorState();
					return;
				} else if (buffer[2] == 126) {
					if (kind == 2) {
						NetMessage netMessage = new NetMessage(buffer);
						NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
						largeRecord.fromBytes(netMessage.buffer);
						if (largeRecord.minor != 1) {
							return;
						} else if (largeRecord.id != ActivityUserLCBoxConfig2.this.node.timestamp) {
							return;
						}
						waitTimer.dismissProgress();
						waitTimer.setNegativeListener(finishListener);
						waitTimer.setPositiveListener(null);
						waitTimer.showAlert(true, getString(R.string.dialog_title_message), 
								ConnectFailText.getConnectFailText(getApplicationContext(), 4));
						return;
					} else {
						return;
					}
				} else if (buffer[2] == 118) {
					NetMessage netMessage = new NetMessage(buffer);
					NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
					flagBlock.fromBytes(netMessage.buffer);
					// Only flag 0 for this device's sequence and macAddress raises the alert. Its
					// negative button finishes the screen with -77.
					if (flagBlock.flag != 0) {
						return;
					} else if (device.sequence != flagBlock.header.sessionId ||
							device.macAddress != flagBlock.header.timestamp) {
						return;
					}
					waitTimer.dismissProgress();
					waitTimer.setNegativeListener(finishListener);
					waitTimer.setPositiveListener(null);
					waitTimer.showAlert(true, getString(R.string.dialog_title_message), 
							ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					return;
				} else {
					return;
				}
			}
			// Reached after an acknowledgement, a changed accessory table, a status that needs a
			// redraw, or an extended record.
			refreshView();
		}
	};

	/**
	 * Negative button of the failure alerts. It ends with -77, which this class's onActivityResult
	 * passes on before finishing, so a chain of these screens closes together.
	 */
	DialogInterface.OnClickListener finishListener = 
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};
	
	/**
	 * Connection callbacks. Success adopts the session and refreshes the screen; failure either
	 * alerts the user or starts a retry.
	 */
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int mode) {
			if (node == null) {
				return;
			}
			// Clear the retry first, so a later failure is treated as a fresh one rather than one
			// to report.
			reconnectTask = null;
			waitTimer.dismissProgress();
			
			ActivityUserLCBoxConfig2.this.node = node;
			kind = mode;
			// Each mode keeps its devices in a different node list. An unknown mode leaves the
			// list null and skips the copy.
			ArrayList<DeviceRecord> nodeList = null;
			if (mode == 1) {
				nodeList = ActivityUserLCBoxConfig2.this.node.lineItems;
			} else if (mode == 3) {
				nodeList = ActivityUserLCBoxConfig2.this.node.frames;
			} else if (mode == 2) {
				nodeList = ActivityUserLCBoxConfig2.this.node.history;
			}
			// A device returned by a child screen wins once over the node's cached copy.
			if (needReload == true) {
				needReload = false;
			} else if (nodeList != null) {
				// Match on sequence, macAddress and kind. The first hit is copied in, snapshotted
				// and drawn.
				for (Iterator<DeviceRecord> iterator = nodeList.iterator(); iterator.hasNext();) {
					DeviceRecord tempDevice = iterator.next();
					if (tempDevice.sequence == device.sequence && 
							tempDevice.macAddress == device.macAddress &&
							tempDevice.kind == device.kind) {
						device.assign(tempDevice);
						deviceSnapshot = device.copy();
						refreshView();
						break;
					}
				}
			}
			
			// Only service states 2 and 3 allow control. Any other state shows an alert that ends
			// the screen.
			int serviceState = NetClient.getInstance().getServiceState();
			if (serviceState != 2 && serviceState != 3) {
				waitTimer.setNegativeListener(finishListener);
				waitTimer.setPositiveListener(null);
				waitTimer.showAlert(true, getString(R.string.dialog_title_message), 
						getString(R.string.dialog_content_errormode));
				return;
			}
			
			// Mode 2 sessions that are not dirty get a keep-alive carrying the node timestamp.
			if (kind == 2) {
				if (node.dirty == false) {
					sendNodeAlive(ActivityUserLCBoxConfig2.this.node);
				}
			}
			
			requestSensorState();
			// Type 351 also asks for device info and binds the three toggle entries by name,
			// stopping once all three are found.
			if (device.deviceTypeCode == 351) {
				requestDeviceInfo();
				if (device.wirelessBoxInfo.camAccounts != null) {
					boolean findIndex01 = false, findIndex02 = false, findIndex03 = false;
					for (int i = 0; i < device.wirelessBoxInfo.camAccounts.length; i++) {
						if (device.wirelessBoxInfo.camAccounts[i] == null) {
							continue;
						}
						String name = NetworkUtils.bytesToString(
								device.wirelessBoxInfo.camAccounts[i].name);
						if (name.equals("3")) {
		        			button03 = device.wirelessBoxInfo.camAccounts[i];
		        			findIndex01 = true;
		        		} else if (name.equals("4")) {
		        			button04 = device.wirelessBoxInfo.camAccounts[i];
		        			findIndex02 = true;
		        		} else if (name.equals("5")) {
		        			button05 = device.wirelessBoxInfo.camAccounts[i];
		        			findIndex03 = true;
		        		}
						if (findIndex01 == true && findIndex02 == true && findIndex03 == true) {
							break;
						}
					}
				}
			}
			
			// A device returned by settings stays marked as updated only while a poll thread is
			// alive.
			if (deviceUpdated == true) {
				if (!(pollThread != null && pollThread.isAlive())) {
					deviceUpdated = false;
				}
			}
			panelView.onDeviceChanged(node, mode);
			refreshRelayIcons();
			// A channel chosen before the reconnect is cleared and then chosen again on the new
			// session.
			if (panelView.currentChannel >= 0) {
				int index = panelView.currentChannel;
				panelView.currentChannel = -1;
				panelView.onChannelSelected(index);
			}
		}

		@Override
		public void onConnectFail(int errorCode, GuardedConnection.SessionData node, int mode) {
			if (node == null) {
				return;
			}
			if (node.timestamp != ActivityUserLCBoxConfig2.this.node.timestamp ||
					kind != mode) {
				return;
			}
			// a failure while a reconnect is pending is reported to the user
			if (reconnectTask != null) {
				// Example: errorCode 3 with a retry pending becomes 10003 and shows the text for
				// code 3.
				errorCode += 10000;
			}
			if (errorCode >= 10000) {
				waitTimer.dismissProgress();
				waitTimer.setNegativeListener(finishListener);
				waitTimer.setPositiveListener(null);
				waitTimer.showAlert(true, getString(R.string.dialog_title_message), 
						ConnectFailText.getConnectFailText(getApplicationContext(), errorCode - 10000));						
			} else {
				// A running retry already covers this failure, so nothing more is started.
				if (reconnectTask != null && reconnectTask.isRunning()) {
					return;
				}
				if (!waitTimer.isProgressShowing()) {
					waitTimer.showSpinner();
				}
				// The retry reconnects for this one device's macAddress.
				long[] group = new long[1];
				group[0] = device.macAddress;
				reconnectTask = new ConnectWaiter(ActivityUserLCBoxConfig2.this, errorCode, 
						ActivityUserLCBoxConfig2.this.node, kind, group,
						dataListener, connectListener);
				reconnectTask.start();
			}
		}

		@Override
		public void onLargeDataFail(String largeKey, int mode) {
			panelView.onStreamError(largeKey, mode);
		}
	};
	
	/**
	 * Hold-to-talk: down starts talking and up stops it, swapping the icon each time. Returning
	 * false leaves the event to the view's other handlers, such as a click listener.
	 */
	private View.OnTouchListener talkTouchListener = new View.OnTouchListener() {
		@Override
		@SuppressLint("ClickableViewAccessibility") 
		public boolean onTouch(View view, MotionEvent motionEvent) {
			int id = view.getId();
			int eventAction = (motionEvent.getAction() & MotionEvent.ACTION_MASK);
			switch (eventAction) {
			case MotionEvent.ACTION_DOWN:
				if (id == R.id.imgTalk_user_lcbox_config) {
					talkButton.setImageResource(R.drawable.img_doorbell_sound_circle_inverse);
					panelView.onTalkPressed();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (id == R.id.imgTalk_user_lcbox_config) {
					talkButton.setImageResource(R.drawable.img_doorbell_sound_circle);
					panelView.onTalkStopped();
				}
				break;
			}
			return false;
		}
	};
	
	/**
	 * One handler for every button, chosen by view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = null;
			int code, value;
			switch (view.getId()) {
			case R.id.imgBack_user_lcbox_config:
				onBackPressed();
				break;
			case R.id.imgHome_user_lcbox_config:
				setResult(-77);
				finish();
				break;
			// Type 351 opens a different history screen. Both get the device, session, kind and
			// each camera channel whose needInit flag is set. Request 59 has no branch in
			// onActivityResult, so only a result of -77 or below affects this screen.
			case R.id.imgHistory_user_lcbox_config:
				if (device.deviceTypeCode == 351) {
					intent = new Intent(ActivityUserLCBoxConfig2.this, 
						ActivityUserHGBoxWAHistory.class);
				} else {
					intent = new Intent(ActivityUserLCBoxConfig2.this, 
						ActivityUserLCBoxHistory.class);
				}
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				if (panelView.needInit[0] && panelView.channels[0] != null) {
					intent.putExtra("DEVICE_CAMERA_0", panelView.channels[0]);
				}
				if (panelView.needInit[1] && panelView.channels[1] != null) {
					intent.putExtra("DEVICE_CAMERA_1", panelView.channels[1]);
				}
				if (panelView.needInit[2] && panelView.channels[2] != null) {
					intent.putExtra("DEVICE_CAMERA_2", panelView.channels[2]);
				}
				startActivityForResult(intent, 59);
				break;
			// Request 62: the settings screen may return a new device and ask this screen to
			// finish. Type 351 also gets the three toggle entries.
			case R.id.imgSetup_user_lcbox_config:
				intent = new Intent(ActivityUserLCBoxConfig2.this, 
					ActivityUserLCBoxSetting.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				if (device.deviceTypeCode == 351) {
					intent.putExtra("Button433_03", button03);
					intent.putExtra("Button433_04", button04);
					intent.putExtra("Button433_05", button05);
				}
				startActivityForResult(intent, 62);	
				break;
			// The schedule screens share request 63 and differ only in RELAY_INDEX, from 0 to 4.
			case R.id.imgRelay01Schedule_user_lcbox_config:
				intent = new Intent(ActivityUserLCBoxConfig2.this, 
					ActivityUserLCBoxSchedule2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				intent.putExtra("RELAY_INDEX", 0);
				startActivityForResult(intent, 63);
				break;
			case R.id.imgRelay02Schedule_user_lcbox_config:
				intent = new Intent(ActivityUserLCBoxConfig2.this, 
					ActivityUserLCBoxSchedule2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				intent.putExtra("RELAY_INDEX", 1);
				startActivityForResult(intent, 63);
				break;
			case R.id.imgRelay03Schedule_user_lcbox_config:
				intent = new Intent(ActivityUserLCBoxConfig2.this, 
					ActivityUserLCBoxSchedule2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				intent.putExtra("RELAY_INDEX", 2);
				startActivityForResult(intent, 63);
				break;
			case R.id.imgRelay04Schedule_user_lcbox_config:
				intent = new Intent(ActivityUserLCBoxConfig2.this, 
					ActivityUserLCBoxSchedule2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				intent.putExtra("RELAY_INDEX", 3);
				startActivityForResult(intent, 63);
				break;
			case R.id.imgRelay05Schedule_user_lcbox_config:
				intent = new Intent(ActivityUserLCBoxConfig2.this, 
					ActivityUserLCBoxSchedule2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				intent.putExtra("RELAY_INDEX", 4);
				startActivityForResult(intent, 63);
				break;
			// Toggles do nothing without a connection. For type 351 the new state is stored in the
			// entry and sent as a relay switch; other types edit relayOnBits and send a device
			// control.
			case R.id.tbtnRelay03_user_lcbox_config:
				if (kind == 0) {
					return;
				}
				if (device.deviceTypeCode == 351) {
					if (button03 == null) {
						return;
					}
					if (((ToggleButton) view).isChecked()) {
						button03.state = 1;
						sendRelaySwitch(button03, (short) 1);
					} else {
						button03.state = 0;
						sendRelaySwitch(button03, (short) 0);
					}
				} else {
					value = 0;
					if (relay03Toggle.isChecked()) {
						value = 1;
						// Example for checking: relayOnBits 0x0312 keeps its low byte, becoming 0x12,
						// and then gains bit 0x04, giving 0x16. Unchecking clears bit 0x04 and the
						// high byte, so 0x0316 becomes 0x0012.
						device.calibration.relayOnBits &= 0xff;
						device.calibration.relayOnBits |= 0x0004;
					} else {
						device.calibration.relayOnBits &= ~0xff04;
					}
					// The snapshot gets the requested bits too, so the device's echo is compared
					// against the new state. If no type 66 reply dismisses the 6 s spinner first,
					// its timeout redraws from device.
					deviceSnapshot.calibration.relayOnBits = device.calibration.relayOnBits;
					sendDeviceControl(device, (short) 4, (short) value);
					waitTimer.setTimeoutListener(refreshTimeoutListener);
					waitTimer.showSpinnerTimed(6000);
				}
				break;
			case R.id.tbtnRelay04_user_lcbox_config:
				if (kind == 0) {
					return;
				}
				if (device.deviceTypeCode == 351) {
					if (button04 == null) {
						return;
					}
					if (((ToggleButton) view).isChecked()) {
						button04.state = 1;
						sendRelaySwitch(button04, (short) 1);
					} else {
						button04.state = 0;
						sendRelaySwitch(button04, (short) 0);
					}
				} else {
					// The control code equals the relayOnBits bit it switches: relay 3 uses 4 (0x04),
					// relay 4 uses 8 (0x08) and relay 5 uses 16 (0x10). refreshView reads the same
					// bits back.
					code = 8;
					value = 0;
					if (relay04Toggle.isChecked()) {
						value = 1;
						device.calibration.relayOnBits &= 0xff;
						device.calibration.relayOnBits |= 0x0008;
					} else {
						device.calibration.relayOnBits &= ~0xff08;
					}
					deviceSnapshot.calibration.relayOnBits = device.calibration.relayOnBits;
					sendDeviceControl(device, (short) code, (short) value);
					waitTimer.setTimeoutListener(refreshTimeoutListener);
					waitTimer.showSpinnerTimed(6000);
				}
				break;
			case R.id.tbtnRelay05_user_lcbox_config:
				if (kind == 0) {
					return;
				}
				if (device.deviceTypeCode == 351) {
					if (button05 == null) {
						return;
					}
					if (((ToggleButton) view).isChecked()) {
						button05.state = 1;
						sendRelaySwitch(button05, (short) 1);
					} else {
						button05.state = 0;
						sendRelaySwitch(button05, (short) 0);
					}
				} else {
					code = 16;
					value = 0;
					if (relay05Toggle.isChecked()) {
						value = 1;
						device.calibration.relayOnBits &= 0xff;
						device.calibration.relayOnBits |= 0x0010;
					} else {
						device.calibration.relayOnBits &= ~0xff10;
					}
					deviceSnapshot.calibration.relayOnBits = device.calibration.relayOnBits;
					sendDeviceControl(device, (short) code, (short) value);
					waitTimer.setTimeoutListener(refreshTimeoutListener);
					waitTimer.showSpinnerTimed(6000);
				}
				break;
			// Tapping a relay icon selects camera channel 0, 1 or 2 and redraws the icons.
			case R.id.imgRelay03_user_lcbox_config:
				panelView.onChannelSelected(0);
				refreshRelayIcons();
				break;
			case R.id.imgRelay04_user_lcbox_config:
				panelView.onChannelSelected(1);
				refreshRelayIcons();
				break;
			case R.id.imgRelay05_user_lcbox_config:
				panelView.onChannelSelected(2);
				refreshRelayIcons();
				break;
			// A click toggles talkState between 1 and 2. After onPause sets talkState to 0, a
			// click does nothing until resume.
			case R.id.imgTalk_user_lcbox_config:
				if (talkState == 1) {
					talkButton.setImageResource(R.drawable.img_doorbell_sound_circle_inverse);
					panelView.onTalkPressed();
					talkState = 2;
				} else if (talkState == 2) {
					talkButton.setImageResource(R.drawable.img_doorbell_sound_circle);
					panelView.onTalkReleased();
					talkState = 1;
				}
				break;
			default:
				break;
			}
		}
	};
	
	DialogInterface.OnClickListener dialogListener = 
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
	};
	
	/**
	 * Timeout for long waits. It stops polling and shows an alert that ends the screen with -77.
	 */
	DialogManager.TimeoutListener timeoutListener = 
			new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			stopped = true;
			if (pollThread != null && pollThread.isAlive()) {
				pollThread.interrupt();
			}
			waitTimer.dismissProgress();
			waitTimer.setNegativeListener(finishListener);
			waitTimer.setNeutralListener(null);
			waitTimer.setPositiveListener(null);
			waitTimer.showAlert(true, getString(R.string.dialog_title_message), 
					getString(R.string.dialog_content_timeout));
		}
	};
	
	/**
	 * Timeout for the relay spinner. The identity of this listener also marks that spinner for
	 * onRecv.
	 */
	DialogManager.TimeoutListener refreshTimeoutListener = 
			new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			refreshView();
		}
	};
	
	/**
	 * Ticks every 50 ms until it is interrupted or stopped is set. pollCount spaces out the
	 * queries.
	 */
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			while (true) {
				// Thread.interrupted clears the flag and the sleep swallows its interruption, so
				// stopped is checked again after sleeping.
				if (Thread.interrupted()) {
					break;
				}
				if (stopped == true) {
					break;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				if (stopped == true) {
					break;
				}
				// send a query on the first tick, then wait 30 ticks before the next one
				if (pollCount == 0) {
					// The query carries the device stamp and localUserId, and the roster reply is
					// matched on that same id.
					NetMessage netMessage = new NetMessage();
					netMessage.flags = 0;
					netMessage.flags2 = -62;
					NetMessage.Item sequence = new NetMessage.Item();
					device.storeStamp(sequence.header);
					sequence.serial = localUserId;
					netMessage.buffer = sequence.serialize();					
					netMessage.subtype = 28;
					NetClient.getInstance().sendData(netMessage.toBytes());
					pollCount += 1;
					continue;
				}
				pollCount += 1;
				if (pollCount > 30) {
					pollCount = 0;
				}
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			}
		}
	};

	/**
	 * Request stamped with the device's identity. It is sent only when there is a connection.
	 */
	private void requestDeviceInfo() {
		if (kind == 0) {
			return;
		}
		int port = 7;
		NetMessage netMessage = new NetMessage();
		netMessage.flags = 3;
		netMessage.flags2 = (byte) port;
		NetMessage.Header header = new NetMessage.Header();
		device.storeStamp(header);
		netMessage.buffer = header.toBytes();
		netMessage.subtype = 19;
		NetClient.getInstance().sendData(netMessage.toBytes(), node, kind);		
	}
	
	/**
	 * Copies the entry's header, kind, name and tag, puts the new state in sequence, and adds the
	 * phone number as the token. Arrays.copyOf pads or cuts it to 20 bytes, so an 11-digit number
	 * gives 11 digit bytes and 9 zero bytes.
	 */
	private void sendRelaySwitch(NetMessage.AddCamAccount addCamAccount, short state) {
		if (kind == 0) {
			return;
		}
		if (addCamAccount == null) {
			return;
		}
		NetMessage netMessage = new NetMessage();
		netMessage.flags = 3;
		netMessage.flags2 = 17;
		NetMessage.AuthPacket authPacket = new NetMessage.AuthPacket();
		authPacket.header = addCamAccount.header;
		authPacket.kind = addCamAccount.kind;
		authPacket.name = addCamAccount.name;
		authPacket.tag = addCamAccount.tag;
		authPacket.sequence = state;
		authPacket.token = Arrays.copyOf(
				keyStore.getUserPhoneNumber().getBytes(), 20);
		netMessage.buffer = authPacket.toBytes();
		netMessage.subtype = 60;
		NetClient.getInstance().sendData(netMessage.toBytes(), node, kind);
	}
	
	/**
	 * Writes node.timestamp little-endian into the first 8 payload bytes. For example, 0x0102
	 * gives 02 01 followed by six zeros. It is sent in mode 2 with the node's own mode.
	 */
	private void sendNodeAlive(GuardedConnection.SessionData node) {
		if (node == null) {
			return;
		}
		NetMessage netMessage = new NetMessage();
		netMessage.flags2 = 122;
		netMessage.subtype = 8;
		long timestamp = node.timestamp;
		netMessage.buffer[0] = (byte) (timestamp & 0xff);
		netMessage.buffer[1] = (byte) (timestamp >> 8 & 0xff);
		netMessage.buffer[2] = (byte) (timestamp >> 16 & 0xff);
		netMessage.buffer[3] = (byte) (timestamp >> 24 & 0xff);
		netMessage.buffer[4] = (byte) (timestamp >> 32 & 0xff);
		netMessage.buffer[5] = (byte) (timestamp >> 40 & 0xff);
		netMessage.buffer[6] = (byte) (timestamp >> 48 & 0xff);
		netMessage.buffer[7] = (byte) (timestamp >> 56 & 0xff);
		NetClient.getInstance().sendData(netMessage.toBytes(), node, 
				2, node.mode);		
	}
	
	/**
	 * Sends code and value for the device named by its stamp, with the phone number padded or cut
	 * to 20 bytes. For relays, code is the relay's bit in relayOnBits.
	 */
	private void sendDeviceControl(DeviceRecord device, short code, short value) {
		if (kind == 0) {
			return;
		}
		if (device == null) {
			return;
		}
		NetMessage netMessage = new NetMessage();
		netMessage.flags = 4;
		netMessage.flags2 = 21;
		NetMessage.AddressInfo addressInfo = new NetMessage.AddressInfo();
		device.storeStamp(addressInfo.header);
		addressInfo.address = code;
		addressInfo.beta = value;
		addressInfo.host = Arrays.copyOf(keyStore.getUserPhoneNumber().getBytes(), 20);
		netMessage.buffer = addressInfo.toBytes();
		netMessage.subtype = 43;
		NetClient.getInstance().sendData(netMessage.toBytes(), node, kind);
	}
	
	/**
	 * Sends two requests with the same header, which holds only the session timestamp. They differ
	 * only in flags2.
	 */
	private void requestSensorState() {
		if (kind == 0) {
			return;
		}
		NetMessage netMessage = new NetMessage();
		netMessage.flags2 = 27;
		NetMessage.Header header = new NetMessage.Header();
		header.sessionId = node.timestamp;
		header.timestamp = 0;
		header.port = 0;
		header.flags = 0;
		netMessage.buffer = header.toBytes();
		netMessage.subtype = 19;
		NetClient.getInstance().sendData(netMessage.toBytes(), node, kind);

		netMessage = new NetMessage();
		netMessage.flags2 = (byte) 0xb2;
		header = new NetMessage.Header();
		header.sessionId = node.timestamp;
		header.timestamp = 0;
		header.port = 0;
		header.flags = 0;
		netMessage.buffer = header.toBytes();
		netMessage.subtype = 19;
		NetClient.getInstance().sendData(netMessage.toBytes(), node, kind);		
	}
	
	/**
	 * Redraws the name, relays and sensors from device. Names of 10 or more characters use 16 sp,
	 * shorter ones 20 sp.
	 */
	private void refreshView() {
		if (device.name.length() >= 10) {
			deviceNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		} else {
			deviceNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		deviceNameText.setText(device.name);
		// Type 351 reads relay names and states from the bound entries. Without a camAccounts
		// table, nothing past the name is drawn.
		if (device.deviceTypeCode == 351) {
			if (device.wirelessBoxInfo.camAccounts == null) {
				return;
			}
			boolean findIndex01 = false, findIndex02 = false, findIndex03 = false;
    		for (int i = 0; i < device.wirelessBoxInfo.camAccounts.length; i++) {
    			if (device.wirelessBoxInfo.camAccounts[i] == null) {
					continue;
				}
    			String name = NetworkUtils.bytesToString(device.
    					wirelessBoxInfo.camAccounts[i].name);
    			if (name.equals("3")) {
        			button03 = device.wirelessBoxInfo.camAccounts[i];
        			findIndex01 = true;
        		} else if (name.equals("4")) {
        			button04 = device.wirelessBoxInfo.camAccounts[i];
        			findIndex02 = true;
        		} else if (name.equals("5")) {
        			button05 = device.wirelessBoxInfo.camAccounts[i];
        			findIndex03 = true;
        		}
        		if (findIndex01 == true && findIndex02 == true && findIndex03 == true) {
        			break;
        		}
			}
    		if (button03 != null) {
    			relay03NameText.setText(NetworkUtils.bytesToString(button03.labelBytes));
				relay03Toggle.setChecked(button03.state != 0);
    		}
    		if (button04 != null) {
    			relay04NameText.setText(NetworkUtils.bytesToString(button04.labelBytes));
				relay04Toggle.setChecked(button04.state != 0);
    		}
    		if (button05 != null) {
    			relay05NameText.setText(NetworkUtils.bytesToString(button05.labelBytes));
				relay05Toggle.setChecked(button05.state != 0);
    		}
		} else {
			relay03NameText.setText(device.calibration.relay3Name);
			relay04NameText.setText(device.calibration.relay4Name);
			relay05NameText.setText(device.calibration.relay5Name);
			boolean checked03 = false;
			boolean checked04 = false;
			boolean checked05 = false;
			if ((device.calibration.relayOnBits & 0x0004) > 0) {
				checked03 = true;
			}
			if ((device.calibration.relayOnBits & 0x0008) > 0) {
				checked04 = true;
			}
			if ((device.calibration.relayOnBits & 0x0010) > 0) {
				checked05 = true;
			}
			// setChecked is called only on a change, leaving toggles that already match untouched.
			if (checked03 != relay03Toggle.isChecked()) {
				relay03Toggle.setChecked(checked03);
			}
			if (checked04 != relay04Toggle.isChecked()) {
				relay04Toggle.setChecked(checked04);
			}
			if (checked05 != relay05Toggle.isChecked()) {
				relay05Toggle.setChecked(checked05);
			}
			// The sensor lights follow bits 0x01, 0x02 and 0x04 of sensorStateBits.
			if ((device.calibration.sensorStateBits & 0x0001) > 0) {
				sensor01Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
			} else {
				sensor01Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);				
			}
			if ((device.calibration.sensorStateBits & 0x0002) > 0) {
				sensor02Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
			} else {
				sensor02Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);				
			}
			if ((device.calibration.sensorStateBits & 0x0004) > 0) {
				sensor03Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
			} else {
				sensor03Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);				
			}
		}
	}
	
	/**
	 * For each camera channel, a type 19 camera with a start text gets a picture loaded under the
	 * fixed 101 header with suffix "_" plus that text. Otherwise, or if loading fails, the icon at
	 * iconResIds[6] is shown.
	 */
	private void refreshRelayIcons() {
		if (panelView.channels[0] != null) {
			if (panelView.channels[0].deviceTypeCode == 19 &&
					!panelView.channels[0].cameraInfo.startText.equals("")) {
				DeviceRecord resolvedHeader = new DeviceRecord((short) 19);
				resolvedHeader.sequence = 101;
				resolvedHeader.macAddress = 101;
				resolvedHeader.deviceTypeCode = 101;
				resolvedHeader.count = 0xff;
				String param = "_" + panelView.channels[0].cameraInfo.startText;
				if (!iconLoader.loadPictureWithSuffix(this, 
						relay03Icon, resolvedHeader, param)) {
					relay03Icon.setImageResource(DeviceIconLoader.iconResIds[6]);
				}
			} else {
				relay03Icon.setImageResource(DeviceIconLoader.iconResIds[6]);
			}
		} else {
			relay03Icon.setImageResource(DeviceIconLoader.iconResIds[6]);
		}
		if (panelView.channels[1] != null) {
			if (panelView.channels[1].deviceTypeCode == 19 &&
					!panelView.channels[1].cameraInfo.startText.equals("")) {
				DeviceRecord resolvedHeader = new DeviceRecord((short) 19);
				resolvedHeader.sequence = 101;
				resolvedHeader.macAddress = 101;
				resolvedHeader.deviceTypeCode = 101;
				resolvedHeader.count = 0xff;
				String param = "_" + panelView.channels[1].cameraInfo.startText;
				if (!iconLoader.loadPictureWithSuffix(this, 
						relay04Icon, resolvedHeader, param)) {
					relay04Icon.setImageResource(DeviceIconLoader.iconResIds[6]);
				}
			} else {
				relay04Icon.setImageResource(DeviceIconLoader.iconResIds[6]);
			}
		} else {
			relay04Icon.setImageResource(DeviceIconLoader.iconResIds[6]);
		}	
		if (panelView.channels[2] != null) {
			if (panelView.channels[2].deviceTypeCode == 19 &&
					!panelView.channels[2].cameraInfo.startText.equals("")) {
				DeviceRecord resolvedHeader = new DeviceRecord((short) 19);
				resolvedHeader.sequence = 101;
				resolvedHeader.macAddress = 101;
				resolvedHeader.deviceTypeCode = 101;
				resolvedHeader.count = 0xff;
				String param = "_" + panelView.channels[2].cameraInfo.startText;
				if (!iconLoader.loadPictureWithSuffix(this, 
						relay05Icon, resolvedHeader, param)) {
					relay05Icon.setImageResource(DeviceIconLoader.iconResIds[6]);
				}
			} else {
				relay05Icon.setImageResource(DeviceIconLoader.iconResIds[6]);
			}
		} else {
			relay05Icon.setImageResource(DeviceIconLoader.iconResIds[6]);
		}				
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results of -77 or below are handed up, and this screen finishes.
		if (resultCode <= -77) {
			setResult(resultCode);
		} else {
			// Clearing resumed lets the following onResume continue instead of finishing.
			resumed = false;
			if (requestCode == 62) {
				if (intent == null || resultCode != Activity.RESULT_OK) {
					return;
				}
				// Settings result: adopt the returned device, keep it over the node's copy on
				// reconnect, and finish with -77 when NEED_FINISH is set.
				DeviceRecord temp = (DeviceRecord) intent.getExtras().getSerializable("DEVICE");
				boolean needFinish = intent.getExtras().getBoolean("NEED_FINISH", false);
				device = temp;
				deviceSnapshot = device.copy();
				needReload = true;
				deviceUpdated = true;
				if (needFinish == true) {
					setResult(-77);
				} else {
					return;
				}
			} else if (requestCode == 63) {
				if (intent == null || resultCode != Activity.RESULT_OK) {
					return;
				}
				// Schedule result: adopt the returned device and keep it through the next connect.
				DeviceRecord temp = (DeviceRecord) intent.getExtras().getSerializable("DEVICE");
				device = temp;
				deviceSnapshot = device.copy();
				needReload = true;
				return;
			} else {
				return;
			}
		}
		finish();
	}
	
	/**
	 * With a device, the back key returns it with RESULT_OK. Without one, the default back
	 * handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (kind == 0 && device == null) {
			super.onBackPressed();
		} else if (device == null) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent();
			intent.putExtra("DEVICE", device);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (orientation != config.orientation) {
			orientation = config.orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_user_lcbox_config2);
		forceMode = getIntent().getIntExtra("FORCEMODE", 0);
		node = (GuardedConnection.SessionData) getIntent().
				getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		// Without a connection or device, a placeholder record of type 0x0133 is used so the
		// screen can still draw.
		if (kind == 0 && device == null) {
			device = new DeviceRecord((short) 0x0133);
		}
		if (device != null) {
			deviceSnapshot = device.copy();
		}
		
		waitTimer = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this, device);
		iconLoader = new DeviceIconLoader();
				
		keyStore = new SettingsStore(getApplicationContext());
		dbHelper = new AppDatabase(this);
				
		panelView = new com.box.satrizon.iotshomeplus.widget.CameraScreenController(this);
		resumed = false;
		deviceUpdated = true;
				
		deviceNameText = (TextView) findViewById(R.id.txtDeviceName_user_lcbox_config);
		videoLayout = (LinearLayout) findViewById(R.id.llayoutVideo_user_lcbox_config);
		talkButton = (ImageView) findViewById(R.id.imgTalk_user_lcbox_config);
		relay03Icon = (ImageView) findViewById(R.id.imgRelay03_user_lcbox_config);
		relay04Icon = (ImageView) findViewById(R.id.imgRelay04_user_lcbox_config);
		relay05Icon = (ImageView) findViewById(R.id.imgRelay05_user_lcbox_config);
		relay03NameText = (TextView) findViewById(R.id.txtRelay03Name_user_lcbox_config);
		relay04NameText = (TextView) findViewById(R.id.txtRelay04Name_user_lcbox_config);
		relay05NameText = (TextView) findViewById(R.id.txtRelay05Name_user_lcbox_config);
		relay03Toggle = (ToggleButton) findViewById(R.id.tbtnRelay03_user_lcbox_config);
		relay04Toggle = (ToggleButton) findViewById(R.id.tbtnRelay04_user_lcbox_config);
		relay05Toggle = (ToggleButton) findViewById(R.id.tbtnRelay05_user_lcbox_config);
		sensor01Icon = (ImageView) findViewById(R.id.imgSensor01_user_lcbox_config);
		sensor02Icon = (ImageView) findViewById(R.id.imgSensor02_user_lcbox_config);
		sensor03Icon = (ImageView) findViewById(R.id.imgSensor03_user_lcbox_config);
		ImageView backButton = (ImageView) findViewById(R.id.imgBack_user_lcbox_config);
		ImageView homeButton = (ImageView) findViewById(R.id.imgHome_user_lcbox_config);
		ImageView historyButton = (ImageView) findViewById(R.id.imgHistory_user_lcbox_config);
		ImageView setupButton = (ImageView) findViewById(R.id.imgSetup_user_lcbox_config);
		LinearLayout relay04Layout = (LinearLayout) findViewById(R.id.llayoutRelay04_user_lcbox_config);
		LinearLayout relay05Layout = (LinearLayout) findViewById(R.id.llayoutRelay05_user_lcbox_config);
				
		// Type 346 hides relays 4 and 5. Type 351 hides the sensor lights.
		if (device.deviceTypeCode == 346) {
			relay04Layout.setVisibility(View.INVISIBLE);
			relay05Layout.setVisibility(View.INVISIBLE);
		} else if (device.deviceTypeCode == 351) {
			sensor01Icon.setVisibility(View.INVISIBLE);
			sensor02Icon.setVisibility(View.INVISIBLE);
			sensor03Icon.setVisibility(View.INVISIBLE);
		}
		userRole = 0;
		// The role comes from the node field for the mode. No connection means role 1, and
		// mainActive forces role 1.
		switch (kind) {
		case 1:
			userRole = node.kind;
			break;
		case 2:
			userRole = node.flags;
			break;
		case 3:
			userRole = node.level;
			break;
		default:
			userRole = 1;
			break;
		}
		if (ApplicationIOTNoGroup.getInstance().mainActive == true) {
			userRole = 1;
		}
		if (userRole != 1) {
			setupButton.setVisibility(View.INVISIBLE);
		}
		// Each byte of the IP text is shifted in. "1.2" (0x31, 0x2E, 0x32) gives 0x312E32, and
		// text longer than 8 bytes keeps only its last 8. With no IP, the value stays 0.
		String ipAddress = NetworkUtils.getLocalIpAddress(this);
		if (ipAddress != null) {
			byte[] utf8Bytes = ipAddress.getBytes();
			localUserId = 0;
			for (int i = 0; i < utf8Bytes.length; i ++) {
				localUserId = localUserId << 8 | utf8Bytes[i];
			}
		}
		
		// Camera channel ids come from wirelessBoxInfo.cameraIds for type 351 and from calibration.cameraIds
		// for all other types.
		long[] channelIds = new long[3];
		if (device.deviceTypeCode == 351) {
			channelIds[0] = device.wirelessBoxInfo.cameraIds[0];
			channelIds[1] = device.wirelessBoxInfo.cameraIds[1];
			channelIds[2] = device.wirelessBoxInfo.cameraIds[2];
		} else {
			channelIds[0] = device.calibration.cameraIds[0];
			channelIds[1] = device.calibration.cameraIds[1];
			channelIds[2] = device.calibration.cameraIds[2];			
		}
		// The panel shares this screen's session, device, dialog manager, stores, listener and
		// handler. initArrays runs only after all of them are set.
		panelView.currentSession = node;
		panelView.mode = kind;
		panelView.deviceManager = device;
		panelView.dialogHelper = waitTimer;
		panelView.deviceDb = keyStore;
		panelView.registry = dbHelper;
		panelView.relayListener = dataListener;
		panelView.handler = messageHandler;
		panelView.channelIds = channelIds;
		panelView.container = videoLayout;
		panelView.placeholderView = talkButton;
		panelView.keepAlive = true;
		panelView.initArrays();
				
		backButton.setClickable(true);
		backButton.setOnClickListener(clickListener);
		homeButton.setClickable(true);
		homeButton.setOnClickListener(clickListener);
		historyButton.setClickable(true);
		historyButton.setOnClickListener(clickListener);
		setupButton.setClickable(true);
		setupButton.setOnClickListener(clickListener);
		relay03Icon.setClickable(true);
		relay03Icon.setOnClickListener(clickListener);
		relay04Icon.setClickable(true);
		relay04Icon.setOnClickListener(clickListener);
		relay05Icon.setClickable(true);
		relay05Icon.setOnClickListener(clickListener);
		relay03Toggle.setClickable(true);
		relay03Toggle.setOnClickListener(clickListener);
		relay04Toggle.setClickable(true);
		relay04Toggle.setOnClickListener(clickListener);
		relay05Toggle.setClickable(true);
		relay05Toggle.setOnClickListener(clickListener);
		
		// Talk uses the click listener, so each tap toggles talking.
		talkButton.setClickable(true);
		talkButton.setOnClickListener(clickListener);
	}

	/**
	 * Frees the icon caches, closes both stores and releases the panel.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		iconLoader.clearCache();
		iconLoader.releaseBitmap();
		if (keyStore != null) {
			keyStore.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		panelView.release();
	}

	/**
	 * Stops polling, the connection, the retry and the foreground receiver. Setting talkState to 0
	 * blocks the talk button until resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		waitTimer.dismissProgress();
		panelView.onDestroy();
		if (talkButton != null) {
			talkButton.setImageResource(R.drawable.img_doorbell_sound_circle);
		}
		talkState = 0;
		if (kind != 0) {
			if (pollThread != null) {
				stopped = true;
				if (pollThread != null && pollThread.isAlive()) {
					pollThread.interrupt();
				}
				pollThread = null;
			}
			NetClient.getInstance().disconnect();
		}
		foregroundReceiver.stop();
		if (reconnectTask != null) {
			reconnectTask.stop();
			reconnectTask = null;
		}
		waitTimer.dismissAlert();
		iconLoader.clearCache();
	}

	/**
	 * A second resume without a child result finishes the screen with -77. Otherwise the screen
	 * connects for this device's macAddress when there is a connection mode.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (resumed == true) {
			setResult(-77);
			finish();
			return;
		} else {
			resumed = true;
		}
		talkState = 1;
		panelView.reset();
		foregroundReceiver.start();
		if (kind != 0) {
			long[] groupIds = new long[1];
			groupIds[0] = device.macAddress;
			if (forceMode == 2) {
				NetClient.getInstance().connect(getApplicationContext(), 
						node, kind, groupIds, dataListener, connectListener, 1);
			} else {
				NetClient.getInstance().connect(getApplicationContext(), 
						node, kind, groupIds, dataListener, connectListener);
			}
		}
	}

	/**
	 * Clears any notification for this device whenever the screen becomes visible. With no device,
	 * id 1 is cleared instead.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		NotificationManager notificationManager = 
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (device != null) {
			// The notification id is the low 32 bits of macAddress, so an macAddress of 0x100000005
			// cancels id 5.
			notificationManager.cancel((int) device.macAddress);
		} else {
			notificationManager.cancel(1);
		}
	}
	
}
