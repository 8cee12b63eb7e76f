/*
 * Shows one relay box with five relays and three sensors and drives it over NetClient. onCreate
 * takes the session, connection kind and DeviceRecord from the intent and binds the views;
 * onResume connects with recvListener and connectListener, and onConnectComplete requests status
 * and copies the matching record from the session. Incoming packets update device and its
 * reference copy deviceBackup, then showStatus and showSchedule redraw. Relay buttons start one
 * RelayTask thread per relay, which switches the relay through setRelay and sendDeviceUpdate and
 * paces its steps with waitFor. The shared stopFlag, set in onPause together with the disconnect,
 * ends those threads; connectKind 0 means no connection and makes requestStatus, setRelay and
 * sendDeviceUpdate return without sending.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Result code -77 closes this screen and tells the caller to close as well. Home, every closing
 * dialog and a second onResume set it before finish, and onActivityResult passes on any child
 * result of -77 or lower and finishes too.
 */
public class ActivityUserLCBoxConfig_combobtn extends Activity {
	//
	// supported device types
	//
	public final static short[] SUPPORTED_TYPES = { 0x133 };

	/**
	 * Connection node from the NODE extra, replaced by the node passed to onConnectComplete. Its
	 * timestamp is the sessionId of status requests, the value given to identify and the value
	 * that onConnectFail and the 126 handler compare against.
	 */
	GuardedConnection.SessionData session;
	/**
	 * From the KIND extra. 0 means no connection: onResume does not connect, onPause does not
	 * disconnect, and requestStatus, setRelay and sendDeviceUpdate return at once. 1, 2 and 3
	 * choose which session list onConnectComplete searches and which session field onCreate reads
	 * as the access level; packets of any other kind are dropped by recvListener.
	 */
	private int connectKind;
	/**
	 * From the FORCEMODE extra; only the value 2 changes anything, making onResume use the connect
	 * call with the extra argument 1.
	 */
	private int forceMode;

	/**
	 * device is the working record that is drawn and sent; deviceBackup is a copy of it. Full
	 * status and status-record packets are checked against deviceBackup's sequence, macAddress and
	 * kind, and full status is applied only when it differs from deviceBackup. Each place that
	 * changes device also recopies or updates deviceBackup, so the two stay equal.
	 */
	DeviceRecord device, deviceBackup;
	/**
	 * Built in onCreate from the Wi-Fi SSID bytes, each shifted in at the low end. SSID "AB" gives
	 * 0x4142, and only the last eight bytes of a longer name remain. It stays 0 when there is no
	 * SSID. The roster request carries it, and roster packets with a different stamp are dropped.
	 */
	private long wifiStamp;

	//
	// display
	//
	private int orientation = -1;
	/**
	 * Set by the first onResume. Any later onResume finishes the activity with -77 unless
	 * onActivityResult cleared it first, which lets a return from the settings or schedule screen
	 * keep this screen open.
	 */
	private boolean resumed;
	/**
	 * Set when a child screen returns an edited device, so the next onConnectComplete keeps that
	 * device instead of copying the session's record over it; that call clears it again.
	 */
	private boolean skipSync;
	/**
	 * Device, relay and sensor name labels, filled by showStatus from device and its calibration
	 * fields.
	 */
	TextView txtDeviceName;
	TextView txtRelay1Name;
	TextView txtRelay2Name;
	TextView txtRelay3Name;
	TextView txtRelay4Name;
	TextView txtRelay5Name;
	/**
	 * Sensor lights; showStatus picks black, red or green for each one.
	 */
	ImageView imgSensor1;
	ImageView imgSensor2;
	ImageView imgSensor3;
	TextView txtSensor1;
	TextView txtSensor2;
	TextView txtSensor3;
	/**
	 * One schedule icon per relay, set on or off by showSchedule and also clickable to open that
	 * relay's schedule list.
	 */
	ImageView imgRelay1Schedule;
	ImageView imgRelay2Schedule;
	ImageView imgRelay3Schedule;
	ImageView imgRelay4Schedule;
	ImageView imgRelay5Schedule;

	//
	// action & dialogs
	//
	private boolean pendingSync;
	private Thread actionThread;
	/**
	 * Shared by every relay thread and by waitFor. Each relay button press clears it before
	 * starting a task, so a press on one relay also clears a stop set for another; onPause sets it
	 * whenever it holds a thread reference.
	 */
	private boolean stopFlag;
	private int pollCount;
	private DialogHelper dialogHelper;
	/**
	 * Registered in onResume and unregistered in onPause.
	 */
	private Receive_Foreground receiveForeground;
	/**
	 * One thread per relay. A button starts a new RelayTask only when that relay's thread is null
	 * or finished, so different relays can run at once but one relay never runs two tasks
	 * together. onPause interrupts these threads and sets the references to null.
	 */
	private Thread relay1Thread;
	private Thread relay2Thread;
	private Thread relay3Thread;
	private Thread relay4Thread;
	private Thread relay5Thread;
	/**
	 * Gives the user's phone number that sendDeviceUpdate puts in every relay command; closed in
	 * onDestroy.
	 */
	private SettingsStore settings;
	/**
	 * Non-null while a reconnect started by onConnectFail is in progress. onConnectComplete and
	 * onPause clear it, and while it is set any further failure is shown as final.
	 */
	private ConnectWaiter connectWaiter;

	/**
	 * Handles every packet NetClient delivers for this connection. Packets of another connection
	 * kind, and kind 1 or 3 packets with no node, are ignored; the rest are dispatched on
	 * netbuf[2] when netbuf[1] is 0.
	 */
	NetClient.RecvListener recvListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] netbuf, GuardedConnection.SessionData node, int kind, int len) {
			if (kind != connectKind) {
				return;
			}
			if (kind == 1) {
				if (node == null) {
					return;
				}
			}
			if (kind == 3) {
				if (node == null) {
					return;
				}
			}

			// Any other value of netbuf[1] is ignored, as is any netbuf[2] not handled below.
			if (netbuf[1] == 0) {

				// 28, 66: full status
				if ((netbuf[2] == 28) || (netbuf[2] == 66)) {
					NetMessage msg = new NetMessage(netbuf);
					NetMessage.FullStatus packet = new NetMessage.FullStatus();
					packet.parse(msg.buffer);
					// Full status is accepted only for this device's sequence, macAddress and kind as
					// held in deviceBackup, and only for a type listed in SUPPORTED_TYPES.
					if ((packet.preamble.sessionId == deviceBackup.sequence) && (packet.preamble.timestamp == deviceBackup.macAddress) && (packet.preamble.flags == deviceBackup.kind)) {
						// The port must be one of SUPPORTED_TYPES; the loop stops at the first
						// match.
						boolean b = false;
						for (int i = 0; i < SUPPORTED_TYPES.length; i++) {
							if (packet.preamble.port == SUPPORTED_TYPES[i]) {
								b = true;
								break;
							}
						}
						if (!b) {
							return;
						}
						// The new record is compared with deviceBackup. device is reloaded,
						// recopied and redrawn only when matchesByCode reports a difference, so a
						// repeat of the same status leaves the screen as it is.
						DeviceRecord record = new DeviceRecord((short)0);
						record.readFrom(packet);
						if (deviceBackup != null) {
							if (!record.matchesByCode(deviceBackup, packet.preamble.port)) {
								device.readFrom(packet);
								deviceBackup = device.copy();
								showStatus();
								showSchedule();
							}
						}
					}
				} else

				// -77, -70: status record
				if ((netbuf[2] == -77) || (netbuf[2] == -70)) {
					NetMessage msg = new NetMessage(netbuf);
					NetMessage.ExtendedRecord5 packet = new NetMessage.ExtendedRecord5();
					packet.parse(msg.buffer);
					// Same identity and type check as for full status, written as early returns.
					if ((packet.preamble.sessionId != deviceBackup.sequence) || (packet.preamble.timestamp != deviceBackup.macAddress) || (packet.preamble.flags != deviceBackup.kind)) {
						return;
					}
					boolean b = false;
					for (int i = 0; i < SUPPORTED_TYPES.length; i++) {
						if (packet.preamble.port == SUPPORTED_TYPES[i]) {
							b = true;
							break;
						}
					}
					if (!b) {
						return;
					}

					// Both records load the same fields, keeping them equal. Only the status part
					// is redrawn; the schedule icons change only on a full status or a child
					// result.
					device.loadFromExtendedRecord(packet);
					deviceBackup.loadFromExtendedRecord(packet);

					showStatus();
				} else

				// -61: roster
				if (netbuf[2] == -61) {
					NetMessage msg = new NetMessage(netbuf);
					NetMessage.Roster packet = new NetMessage.Roster();
					packet.parse(msg.buffer);
					// Roster packets are checked against device rather than deviceBackup, and must
					// also carry this phone's wifiStamp.
					if ((packet.header.sessionId != device.sequence) || (packet.header.timestamp != device.macAddress) || (packet.header.flags != device.kind)) {
						return;
					}
					if (packet.stamp != wifiStamp) {
						return;
					}
					// A minor of 0 ends the exchange: any action thread is stopped, the dialog is
					// dismissed and the schedule icons are redrawn.
					if (packet.minor == 0) {
						if (actionThread != null) {
							stopFlag = true;
							if ((actionThread != null) && actionThread.isAlive()) {
								actionThread.interrupt();
							}
							actionThread = null;
						}

						dialogHelper.dismiss();

						showSchedule();

						return;
					}
					// major must lie in 0 to 4.
					if ((packet.major < 0) || (packet.major >= 5)) {
						return;
					}
					int ndrcv = 0;
					for (int i = 0; i < 5; i++) {
						if (ndrcv >= packet.minor) {
							break;
						}
						ndrcv++;
						if (packet.slots[i].index < 0) {
							continue;
						}
					}
				} else

				// -58: request the status again
				if (netbuf[2] == (byte)0xc6) {
					// pendingSync is cleared only when no action thread is running; both status
					// requests are sent either way.
					if ((actionThread == null) || (!actionThread.isAlive())) {
						pendingSync = false;
					}
					requestStatus();
				} else

				// 126: identification result, show connect fail text
				if (netbuf[2] == 126) {
					// Handled only on the kind 2 connection, and only with result 1 and nodeId
					// equal to the session timestamp. The dialog then shown has only a positive
					// button, which finishes with -77.
					if (connectKind != 2) {
						return;
					}
					NetMessage msg = new NetMessage(netbuf);
					NetMessage.LargeRecord packet = new NetMessage.LargeRecord();
					packet.parse(msg.buffer);
					if (packet.result != 1) {
						return;
					}
					if (packet.nodeId != session.timestamp) {
						return;
					}

					dialogHelper.dismiss();
					dialogHelper.setPositiveListener(finishListener);
					dialogHelper.setNegativeListener(null);
					dialogHelper.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
				} else

				// 118: show connect fail text
				if (netbuf[2] == 118) {
					NetMessage msg = new NetMessage(netbuf);
					NetMessage.FlagBlock packet = new NetMessage.FlagBlock();
					packet.parse(msg.buffer);
					// Status 0 for this device's sequence and macAddress leads to the same closing
					// message as 126.
					if (packet.status != 0) {
						return;
					}
					if ((device.sequence != packet.header.sessionId) || (device.macAddress != packet.header.timestamp)) {
						return;
					}

					dialogHelper.dismiss();
					dialogHelper.setPositiveListener(finishListener);
					dialogHelper.setNegativeListener(null);
					dialogHelper.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
				}
			}
		}

		@Override
		public void onLargeDataRecv(String filename, int kind, byte[] lpdata) {

		}
	};
	/**
	 * Called by NetClient when a connection attempt ends, and handed to each ConnectWaiter created
	 * below.
	 */
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			// A null node is ignored, on success as on failure.
			if (node == null) {
				return;
			}
			// Clearing the waiter means a later failure starts a fresh retry instead of being
			// shown as final.
			connectWaiter = null;
			dialogHelper.dismiss();

			requestStatus();

			session = node;
			connectKind = kind;

			// Kind 1 searches lineItems, kind 3 frames and kind 2 history; any other kind leaves
			// devs null and nothing is copied.
			ArrayList<DeviceRecord> devs = null;
			if (kind == 1) {
				devs = session.lineItems;
			} else if (kind == 3) {
				devs = session.frames;
			} else if (kind == 2) {
				devs = session.history;
			}
			if (!skipSync) {
				if (devs != null) {
					for (DeviceRecord d : devs) {
						// Devices are matched by sequence and macAddress only.
						if ((d.sequence == device.sequence) && (d.macAddress == device.macAddress)) {
							// The first match is copied into the existing device object, then
							// recopied into deviceBackup and drawn; later matches are not checked.
							device.assign(d);
							deviceBackup = device.copy();
							showStatus();
							break;
						}
					}
				}
			} else {
				// skipSync lasts for one connection: the device returned by a child screen
				// survives this sync, and the next connection syncs again.
				skipSync = false;
			}

			NetClient instance = NetClient.getInstance();
			int servicestate = instance.getServiceState();
			// Service states 2 and 3 let the screen continue; any other state shows an error whose
			// only button closes the activity with -77.
			if ((servicestate == 2) || (servicestate == 3)) {
				if (connectKind == 2) {
					// On a kind 2 connection whose session is not dirty, identify sends the
					// session timestamp; the 126 handler in recvListener compares nodeId with that
					// same timestamp.
					if (!session.dirty) {
						identify(session.timestamp);
					}
				}
				// pendingSync is cleared here only when no action thread is alive.
				if (pendingSync) {
					if ((actionThread == null) || (!actionThread.isAlive())) {
						pendingSync = false;
					}
				}
			} else {
				dialogHelper.setPositiveListener(finishListener);
				dialogHelper.setNegativeListener(null);
				dialogHelper.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			}
		}

		@Override
		public void onLargeDataFail(String filename, int kind) {
		}

		@Override
		public void onConnectFail(int connectfailcode, GuardedConnection.SessionData node, int kind) {
			if (node == null) {
				return;
			}
			if ((node.timestamp != session.timestamp) || (connectKind != kind)) {
				return;
			}

			// A failure while a waiter exists gets 10000 added, so it takes the final branch. A
			// code of 10000 or more means giving up: the offset is removed and the text for the
			// remaining code is shown, so 10003 shows code 3. A lower code with no waiter shows
			// progress and starts a ConnectWaiter with that code.
			if (connectWaiter != null) {
				connectfailcode += 10000;
			}
			if (connectfailcode >= 10000) {
				connectfailcode -= 10000;

				dialogHelper.dismiss();
				dialogHelper.setPositiveListener(finishListener);
				dialogHelper.setNegativeListener(null);
				dialogHelper.showMessage(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), connectfailcode));
			} else {
				if (connectWaiter != null) {
					if (connectWaiter.isRunning()) {
						return;
					}
				}

				// The progress dialog is shown only if it is not already up.
				if (!dialogHelper.isProgressShowing()) {
					dialogHelper.showProgress();
				}

				// The waiter gets the failure code, the current session and kind, this device's
				// macAddress in a one-element array and both listeners.
				connectWaiter = new ConnectWaiter(ActivityUserLCBoxConfig_combobtn.this, connectfailcode, session, connectKind, new long[] { device.macAddress }, recvListener, connectListener);
				connectWaiter.start();
			}
		}
	};
	/**
	 * Routes every clickable view by its id: navigation, the settings and schedule screens, and
	 * the five buttons of each of the five relays.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int vID = v.getId();
			if (vID == R.id.imgBack_user_lcbox_config) {	// 後退鍵
				onBackPressed();
			} else

			if (vID == R.id.imgHome_user_lcbox_config) {	// 回主選單
				// Returns -77 to the caller, the same code that this activity's onActivityResult
				// treats as a close signal from its own children.
				setResult(-77);
				finish();
			} else

			if (vID == R.id.imgSetup_user_lcbox_config) {	// 設定鍵
				// Opens the settings screen with the current device, session and kind under
				// request code 0x3e; onActivityResult takes the edited device from its result.
				Intent intent = new Intent(ActivityUserLCBoxConfig_combobtn.this, ActivityUserLCBoxSetting.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", session);
				intent.putExtra("KIND", connectKind);
				startActivityForResult(intent, 0x3e);
			} else

			if (vID == R.id.imgRelay01Schedule_user_lcbox_config) {
				// Each schedule icon opens the schedule list with RELAY_INDEX 0 to 4 for relays 1
				// to 5, all under request code 0x3f.
				Intent intent = new Intent(ActivityUserLCBoxConfig_combobtn.this, ActivityUserLCBoxSchedule2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", session);
				intent.putExtra("KIND", connectKind);
				intent.putExtra("RELAY_INDEX", 0);
				startActivityForResult(intent, 0x3f);
			} else
			if (vID == R.id.imgRelay02Schedule_user_lcbox_config) {
				Intent intent = new Intent(ActivityUserLCBoxConfig_combobtn.this, ActivityUserLCBoxSchedule2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", session);
				intent.putExtra("KIND", connectKind);
				intent.putExtra("RELAY_INDEX", 1);
				startActivityForResult(intent, 0x3f);
			} else
			if (vID == R.id.imgRelay03Schedule_user_lcbox_config) {
				Intent intent = new Intent(ActivityUserLCBoxConfig_combobtn.this, ActivityUserLCBoxSchedule2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", session);
				intent.putExtra("KIND", connectKind);
				intent.putExtra("RELAY_INDEX", 2);
				startActivityForResult(intent, 0x3f);
			} else
			if (vID == R.id.imgRelay04Schedule_user_lcbox_config) {
				Intent intent = new Intent(ActivityUserLCBoxConfig_combobtn.this, ActivityUserLCBoxSchedule2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", session);
				intent.putExtra("KIND", connectKind);
				intent.putExtra("RELAY_INDEX", 3);
				startActivityForResult(intent, 0x3f);
			} else
			if (vID == R.id.imgRelay05Schedule_user_lcbox_config) {
				Intent intent = new Intent(ActivityUserLCBoxConfig_combobtn.this, ActivityUserLCBoxSchedule2List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", session);
				intent.putExtra("KIND", connectKind);
				intent.putExtra("RELAY_INDEX", 4);
				startActivityForResult(intent, 0x3f);
			} else

			// 繼電器01
			if (vID == R.id.imgRelay01btn01_user_lcbox_config) {
				// Button 01 starts a task with 0 flashes, which only switches the relay off.
				// Unlike the other buttons, a press while relay 1 is busy is dropped without a
				// toast.
				if ((relay1Thread == null) || (!relay1Thread.isAlive())) {
					stopFlag = false;
					relay1Thread = new Thread(new RelayTask(C_RELAY1, 0));
					relay1Thread.start();
				}
			} else
			// 繼電器01 - 閃爍1次
			if (vID == R.id.imgRelay01btn02_user_lcbox_config) {
				// Buttons 02 to 05 pass 1 to 4 as the flash count that RelayTask runs.
				if ((relay1Thread == null) || (!relay1Thread.isAlive())) {
					stopFlag = false;
					relay1Thread = new Thread(new RelayTask(C_RELAY1, 1));
					relay1Thread.start();
				} else {
					// Shown when a press arrives while the previous task on this relay is still
					// alive.
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器01 - 閃爍2次
			if (vID == R.id.imgRelay01btn03_user_lcbox_config) {
				if ((relay1Thread == null) || (!relay1Thread.isAlive())) {
					stopFlag = false;
					relay1Thread = new Thread(new RelayTask(C_RELAY1, 2));
					relay1Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器01 - 閃爍3次
			if (vID == R.id.imgRelay01btn04_user_lcbox_config) {
				if ((relay1Thread == null) || (!relay1Thread.isAlive())) {
					stopFlag = false;
					relay1Thread = new Thread(new RelayTask(C_RELAY1, 3));
					relay1Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器01 - 閃爍4次
			if (vID == R.id.imgRelay01btn05_user_lcbox_config) {
				if ((relay1Thread == null) || (!relay1Thread.isAlive())) {
					stopFlag = false;
					relay1Thread = new Thread(new RelayTask(C_RELAY1, 4));
					relay1Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else

			// 繼電器02
			if (vID == R.id.imgRelay02btn01_user_lcbox_config) {
				// Relays 2 to 5 follow the same pattern, each with its own thread, and on these
				// relays every button, 01 included, shows the toast when busy.
				if ((relay2Thread == null) || (!relay2Thread.isAlive())) {
					stopFlag = false;
					relay2Thread = new Thread(new RelayTask(C_RELAY2, 0));
					relay2Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器02 - 閃爍1次
			if (vID == R.id.imgRelay02btn02_user_lcbox_config) {
				if ((relay2Thread == null) || (!relay2Thread.isAlive())) {
					stopFlag = false;
					relay2Thread = new Thread(new RelayTask(C_RELAY2, 1));
					relay2Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器02 - 閃爍2次
			if (vID == R.id.imgRelay02btn03_user_lcbox_config) {
				if ((relay2Thread == null) || (!relay2Thread.isAlive())) {
					stopFlag = false;
					relay2Thread = new Thread(new RelayTask(C_RELAY2, 2));
					relay2Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器02 - 閃爍3次
			if (vID == R.id.imgRelay02btn04_user_lcbox_config) {
				if ((relay2Thread == null) || (!relay2Thread.isAlive())) {
					stopFlag = false;
					relay2Thread = new Thread(new RelayTask(C_RELAY2, 3));
					relay2Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器02 - 閃爍4次
			if (vID == R.id.imgRelay02btn05_user_lcbox_config) {
				if ((relay2Thread == null) || (!relay2Thread.isAlive())) {
					stopFlag = false;
					relay2Thread = new Thread(new RelayTask(C_RELAY2, 4));
					relay2Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else

			// 繼電器03
			if (vID == R.id.imgRelay03btn01_user_lcbox_config) {
				if ((relay3Thread == null) || (!relay3Thread.isAlive())) {
					stopFlag = false;
					relay3Thread = new Thread(new RelayTask(C_RELAY3, 0));
					relay3Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器03 - 閃爍1次
			if (vID == R.id.imgRelay03btn02_user_lcbox_config) {
				if ((relay3Thread == null) || (!relay3Thread.isAlive())) {
					stopFlag = false;
					relay3Thread = new Thread(new RelayTask(C_RELAY3, 1));
					relay3Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器03 - 閃爍2次
			if (vID == R.id.imgRelay03btn03_user_lcbox_config) {
				if ((relay3Thread == null) || (!relay3Thread.isAlive())) {
					stopFlag = false;
					relay3Thread = new Thread(new RelayTask(C_RELAY3, 2));
					relay3Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器03 - 閃爍3次
			if (vID == R.id.imgRelay03btn04_user_lcbox_config) {
				if ((relay3Thread == null) || (!relay3Thread.isAlive())) {
					stopFlag = false;
					relay3Thread = new Thread(new RelayTask(C_RELAY3, 3));
					relay3Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器03 - 閃爍4次
			if (vID == R.id.imgRelay03btn05_user_lcbox_config) {
				if ((relay3Thread == null) || (!relay3Thread.isAlive())) {
					stopFlag = false;
					relay3Thread = new Thread(new RelayTask(C_RELAY3, 4));
					relay3Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else

			// 繼電器04
			if (vID == R.id.imgRelay04btn01_user_lcbox_config) {
				if ((relay4Thread == null) || (!relay4Thread.isAlive())) {
					stopFlag = false;
					relay4Thread = new Thread(new RelayTask(C_RELAY4, 0));
					relay4Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器04 - 閃爍1次
			if (vID == R.id.imgRelay04btn02_user_lcbox_config) {
				if ((relay4Thread == null) || (!relay4Thread.isAlive())) {
					stopFlag = false;
					relay4Thread = new Thread(new RelayTask(C_RELAY4, 1));
					relay4Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器04 - 閃爍2次
			if (vID == R.id.imgRelay04btn03_user_lcbox_config) {
				if ((relay4Thread == null) || (!relay4Thread.isAlive())) {
					stopFlag = false;
					relay4Thread = new Thread(new RelayTask(C_RELAY4, 2));
					relay4Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器04 - 閃爍3次
			if (vID == R.id.imgRelay04btn04_user_lcbox_config) {
				if ((relay4Thread == null) || (!relay4Thread.isAlive())) {
					stopFlag = false;
					relay4Thread = new Thread(new RelayTask(C_RELAY4, 3));
					relay4Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器04 - 閃爍4次
			if (vID == R.id.imgRelay04btn05_user_lcbox_config) {
				if ((relay4Thread == null) || (!relay4Thread.isAlive())) {
					stopFlag = false;
					relay4Thread = new Thread(new RelayTask(C_RELAY4, 4));
					relay4Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else

			// 繼電器05
			if (vID == R.id.imgRelay05btn01_user_lcbox_config) {
				if ((relay5Thread == null) || (!relay5Thread.isAlive())) {
					stopFlag = false;
					relay5Thread = new Thread(new RelayTask(C_RELAY5, 0));
					relay5Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器05 - 閃爍1次
			if (vID == R.id.imgRelay05btn02_user_lcbox_config) {
				if ((relay5Thread == null) || (!relay5Thread.isAlive())) {
					stopFlag = false;
					relay5Thread = new Thread(new RelayTask(C_RELAY5, 1));
					relay5Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器05 - 閃爍2次
			if (vID == R.id.imgRelay05btn03_user_lcbox_config) {
				if ((relay5Thread == null) || (!relay5Thread.isAlive())) {
					stopFlag = false;
					relay5Thread = new Thread(new RelayTask(C_RELAY5, 2));
					relay5Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器05 - 閃爍3次
			if (vID == R.id.imgRelay05btn04_user_lcbox_config) {
				if ((relay5Thread == null) || (!relay5Thread.isAlive())) {
					stopFlag = false;
					relay5Thread = new Thread(new RelayTask(C_RELAY5, 3));
					relay5Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			} else
			// 繼電器05 - 閃爍4次
			if (vID == R.id.imgRelay05btn05_user_lcbox_config) {
				if ((relay5Thread == null) || (!relay5Thread.isAlive())) {
					stopFlag = false;
					relay5Thread = new Thread(new RelayTask(C_RELAY5, 4));
					relay5Thread.start();
				} else {
					Toast.makeText(getApplicationContext(), "\u524d\u4e00\u6b21\u64cd\u4f5c\u5c1a\u672a\u7d50\u675f  \u8acb\u7a0d\u5f8c\u518d\u6309", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Positive button of every closing dialog here: returns -77 and finishes.
	 */
	DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface iface, int id) {
			setResult(-77);
			finish();
		}
	};

	//
	// relay index
	//
	private final static int C_RELAY1 = 0;
	/**
	 * Relay indices run from 0 to 4; setRelay maps index n to bit 1 << n, and RelayTask rejects
	 * any index outside this range.
	 */
	private final static int C_RELAY2 = C_RELAY1 + 1;
	private final static int C_RELAY3 = C_RELAY1 + 2;
	private final static int C_RELAY4 = C_RELAY1 + 3;
	private final static int C_RELAY5 = C_RELAY1 + 4;

	public ActivityUserLCBoxConfig_combobtn() {
		// created but never kept
		new DialogHelper.TimeoutListener() {
			@Override
			public void onTimeout() {
				stopFlag = true;
				if ((actionThread != null) && (actionThread.isAlive())) {
					actionThread.interrupt();
				}
				dialogHelper.dismiss();
				dialogHelper.setPositiveListener(finishListener);
				dialogHelper.setNeutralListener(null);
				dialogHelper.setNegativeListener(null);
				dialogHelper.showMessage(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
			}
		};
		new Runnable() {
			@Override
			public void run() {
				while (!Thread.interrupted() && !stopFlag) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
					}
					if (stopFlag) {
						break;
					}
					if (pollCount == 0) {
						NetMessage msg = new NetMessage();
						msg.flags = 0;
						msg.flags2 = -62;
						NetMessage.RosterRequest request = new NetMessage.RosterRequest();
						device.storeStamp(request.header);
						request.stamp = wifiStamp;
						msg.buffer = request.toBytes();
						msg.subtype = 28;
						NetClient.getInstance().sendData(msg.toBytes());
						pollCount = pollCount + 1;
					} else {
						pollCount = pollCount + 1;
						if (pollCount > 30) {
							pollCount = 0;
						}
					}
				}
			}
		};
	}

	/**
	 * Sends two requests on the current session, flags2 27 then -78, each with subtype 19 and a
	 * header whose only value is the session timestamp as sessionId. Does nothing without a
	 * connection. Runs after every successful connect and on packet -58.
	 */
	private void requestStatus() {
		if (connectKind == 0) {
			return;
		}
		NetMessage msg = new NetMessage();
		msg.flags2 = 27;
		NetMessage.Header header = new NetMessage.Header();
		header.sessionId = session.timestamp;
		header.timestamp = 0;
		header.port = 0;
		header.flags = 0;
		msg.buffer = header.toBytes();
		msg.subtype = 19;
		NetClient.getInstance().sendData(msg.toBytes(), session, connectKind);

		msg = new NetMessage();
		msg.flags2 = -78;
		header = new NetMessage.Header();
		header.sessionId = session.timestamp;
		header.timestamp = 0;
		header.port = 0;
		header.flags = 0;
		msg.buffer = header.toBytes();
		msg.subtype = 19;
		NetClient.getInstance().sendData(msg.toBytes(), session, connectKind);
	}

	/**
	 * Packs l into msg.buffer in little-endian order, lowest byte first, so 0x0102030405060708
	 * gives bytes 08 07 06 05 04 03 02 01. The message goes out with a newly constructed
	 * SessionData and kind 2, not with the current session.
	 */
	private void identify(long l) {
		NetMessage msg = new NetMessage();
		msg.flags2 = 122;
		msg.subtype = 8;
		msg.buffer[0] = (byte)(l);
		msg.buffer[1] = (byte)(l >> 8);
		msg.buffer[2] = (byte)(l >> 16);
		msg.buffer[3] = (byte)(l >> 24);
		msg.buffer[4] = (byte)(l >> 32);
		msg.buffer[5] = (byte)(l >> 40);
		msg.buffer[6] = (byte)(l >> 48);
		msg.buffer[7] = (byte)(l >> 56);
		GuardedConnection.SessionData node = new GuardedConnection.SessionData();
		NetClient.getInstance().sendData(msg.toBytes(), node, 2);
	}

	/**
	 * Runs one relay action on its own thread: switch the relay off, wait about four seconds, then
	 * switch it on flash times with off gaps in between. For flash 2 the sequence is off, wait,
	 * on, wait, off, wait, on, wait.
	 */
	class RelayTask implements Runnable {
		int relay, flash;

		public RelayTask(int relay, int flash) {	// relay is the index from 0; flash is the number of flashes
			this.relay = relay;
			this.flash = flash;
		}

		@Override
		public void run() {
			// A stop set before the thread begins cancels the whole action.
			if (stopFlag) {
				return;
			}
			if ((relay < C_RELAY1) || (relay > C_RELAY5)) {
				return;
			}
			// A flash count outside 0 to 4 does nothing; 0 means the off step alone.
			if ((flash < 0) || (flash >= 5)) {
				return;
			}
			setRelay(relay, false);
			// One-second steps, about four seconds in all.
			waitFor(1000, 4000);
			if (flash > 0) {
				int i = 0;
				while (true) {
					if (i >= flash) {
						break;
					}
					// stopFlag is checked after each send and wait, and a stop leaves the relay in
					// whatever state it was last set to.
					if (stopFlag) {
						return;
					}

					setRelay(relay, true);

					// Each half-cycle is two or three 400 ms sleeps, so about 0.8 to 1.2 seconds.
					waitFor(400, 800);

					if (stopFlag) {
						return;
					}
					++i;

					// No off step follows the last on, so an action with any flashes ends with the
					// relay on.
					if (i < flash) {

						setRelay(relay, false);

						waitFor(400, 800);

						if (stopFlag) {
							return;
						}
					}
				}
			}
		}
	};

	private void setRelay(int relay, boolean bModel) {
		// Relay n uses bit 1 << n of relayOnBits (0x01 to 0x10). Switching on clears the high byte and
		// sets the bit. Switching off clears the high byte and the bit. For example, relayOnBits 0x1203
		// with relay 3 on gives 0x0007, and with relay 1 off gives 0x0002.
		if (relay == C_RELAY1) {
			// Without a connection the bits stay unchanged and nothing is sent.
			if (connectKind == 0) {
				return;
			}
			int bit = 0x01;
			if( bModel ) {
				device.calibration.relayOnBits = (short)(device.calibration.relayOnBits & 0x00ff | bit);
			} else {
				device.calibration.relayOnBits = (short)(device.calibration.relayOnBits & ~(0xff00 | bit));
			}
			// The same bits are written to deviceBackup so it stays equal to device.
			deviceBackup.calibration.relayOnBits = device.calibration.relayOnBits;
			// The message carries only the relay's bit and 1 or 0. The full relayOnBits is not sent.
			sendDeviceUpdate(device, (short)bit, (short)(bModel?1:0));
		} else
		if( relay == C_RELAY2) {
			if (connectKind == 0) {
				return;
			}
			int bit = 0x02;
			if( bModel ) {
				device.calibration.relayOnBits = (short)(device.calibration.relayOnBits & 0x00ff | bit);
			} else {
				device.calibration.relayOnBits = (short)(device.calibration.relayOnBits & ~(0xff00 | bit));
			}
			deviceBackup.calibration.relayOnBits = device.calibration.relayOnBits;
			sendDeviceUpdate(device, (short)bit, (short)(bModel?1:0));
		} else
		if( relay == C_RELAY3 ) {
			if (connectKind == 0) {
				return;
			}
			int bit = 0x04;
			if( bModel ) {
				device.calibration.relayOnBits = (short)(device.calibration.relayOnBits & 0x00ff | bit);
			} else {
				device.calibration.relayOnBits = (short)(device.calibration.relayOnBits & ~(0xff00 | bit));
			}
			deviceBackup.calibration.relayOnBits = device.calibration.relayOnBits;
			sendDeviceUpdate(device, (short)bit, (short)(bModel?1:0));
		} else
		if(relay == C_RELAY4) {
			if (connectKind == 0) {
				return;
			}
			int bit = 0x08;
			if( bModel ) {
				device.calibration.relayOnBits = (short)(device.calibration.relayOnBits & 0x00ff | bit);
			} else {
				device.calibration.relayOnBits = (short)(device.calibration.relayOnBits & ~(0xff00 | bit));
			}
			deviceBackup.calibration.relayOnBits = device.calibration.relayOnBits;
			sendDeviceUpdate(device, (short)bit, (short)(bModel?1:0));
		} else
		if(relay == C_RELAY5) {
			if (connectKind == 0) {
				return;
			}
			int bit = 0x10;
			if( bModel ) {
				device.calibration.relayOnBits = (short)(device.calibration.relayOnBits & 0x00ff | bit);
			} else {
				device.calibration.relayOnBits = (short)(device.calibration.relayOnBits & ~(0xff00 | bit));
			}
			deviceBackup.calibration.relayOnBits = device.calibration.relayOnBits;
			sendDeviceUpdate(device, (short)bit, (short)(bModel?1:0));
		}
	}

	/**
	 * Builds one relay command: the header from dr's stamp, address set to the relay bit, beta to
	 * 1 or 0 and host to the user's phone number as 20 bytes. Arrays.copyOf pads a shorter number
	 * with zero bytes and cuts a longer one, so a 10-digit number fills 10 bytes followed by 10
	 * zeros. Sent with flags 0x04, flags2 21 and subtype 0x2b. Without a connection or with a null
	 * record nothing is sent.
	 */
	private void sendDeviceUpdate(DeviceRecord dr, short code, short flag) {
		if (connectKind == 0) {
			return;
		}
		if (dr == null) {
			return;
		}
		NetMessage msg = new NetMessage();
		msg.flags = 0x04;
		msg.flags2 = 21;
		NetMessage.AddressInfo packet = new NetMessage.AddressInfo();
		dr.storeStamp(packet.header);
		packet.address = code;
		packet.beta = flag;
		packet.host = Arrays.copyOf(settings.getUserPhoneNumber().getBytes(), 20);
		msg.buffer = packet.toBytes();
		msg.subtype = 0x2b;
		NetClient.getInstance().sendData(msg.toBytes(), session, connectKind);
	}

	// sleeps in steps of stepMillis until totalMillis have passed or the action is stopped
	private void waitFor(long stepMillis, long totalMillis) {
		long elapsedNSec;
		long remainderNSec;
		// System.nanoTime is a monotonic clock, so changes to the wall clock neither shorten nor
		// stretch the wait.
		long startNSec = System.nanoTime();
		while (true) {
			try {
				Thread.sleep(stepMillis);
			} catch (InterruptedException ex) {
			}
			if (stopFlag) {
				break;
			}
			elapsedNSec = System.nanoTime();
			remainderNSec = elapsedNSec - startNSec;
			// The elapsed time is checked only after each full step, so a wait can overrun by up
			// to stepMillis. For example, waitFor(1000, 4000) returns after four or five one-second
			// sleeps.
			if (remainderNSec > totalMillis * 1000000) {
				break;
			}
		}
	}

	/**
	 * Fills the device, relay and sensor names from device, then sets the three sensor lights.
	 * Called after every accepted status packet and after the sync on connect.
	 */
	private void showStatus() {
	    txtDeviceName.setText(device.name);

		txtRelay1Name.setText(device.calibration.relay1Name);
		txtRelay2Name.setText(device.calibration.relay2Name);
		txtRelay3Name.setText(device.calibration.relay3Name);
		txtRelay4Name.setText(device.calibration.relay4Name);
		txtRelay5Name.setText(device.calibration.relay5Name);

		txtSensor1.setText(device.calibration.sensor1Name);
		txtSensor2.setText(device.calibration.sensor2Name);
		txtSensor3.setText(device.calibration.sensor3Name);

		//
		// sensor lights
		//
		if ((device.calibration.notifyBits & 0x80) == 0) {
			imgSensor1.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
			imgSensor2.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
			imgSensor3.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
		} else {
			if ((device.calibration.sensorStateBits & 0x01) > 0) {
				imgSensor1.setImageResource(R.drawable.img_item_overheaddoor_redlight);	// red
			} else {
				imgSensor1.setImageResource(R.drawable.img_item_overheaddoor_greenlight);	// green
			}
			if ((device.calibration.sensorStateBits & 0x02) > 0) {
				imgSensor2.setImageResource(R.drawable.img_item_overheaddoor_redlight);	// red
			} else {
				imgSensor2.setImageResource(R.drawable.img_item_overheaddoor_greenlight);	// green
			}
			if ((device.calibration.sensorStateBits & 0x04) > 0) {
				imgSensor3.setImageResource(R.drawable.img_item_overheaddoor_redlight);	// red
			} else {
				imgSensor3.setImageResource(R.drawable.img_item_overheaddoor_greenlight);	// green
			}
		}
	}

	private void showSchedule() {
		// Nothing is drawn without a device.
		if (device == null)
			return;
		// Bits 0x01 to 0x10 of relayScheduleBits are the schedule flags for relays 1 to 5. For example, relayScheduleBits
		// 0x05 shows schedules on for relays 1 and 3.
		int schedule1 = (device.calibration.relayScheduleBits ) & 0x1;
		int schedule2 = (device.calibration.relayScheduleBits ) & 0x2;
		int schedule3 = (device.calibration.relayScheduleBits ) & 0x4;
		int schedule4 = (device.calibration.relayScheduleBits ) & 0x8;
		int schedule5 = (device.calibration.relayScheduleBits ) & 0x10;
		// Each masked value becomes 1 when its bit is set, so 0x10 for relay 5 becomes 1.
		schedule1 = (schedule1 > 0) ? 1 : 0;
		schedule2 = (schedule2 > 0) ? 1 : 0;
		schedule3 = (schedule3 > 0) ? 1 : 0;
		schedule4 = (schedule4 > 0) ? 1 : 0;
		schedule5 = (schedule5 > 0) ? 1 : 0;
		if (schedule1 == 1)
			imgRelay1Schedule.setImageResource(R.drawable.img_lcb_schedule_on);
		else
			imgRelay1Schedule.setImageResource(R.drawable.img_lcb_schedule_off);
		if (schedule2 == 1)
			imgRelay2Schedule.setImageResource(R.drawable.img_lcb_schedule_on);
		else
			imgRelay2Schedule.setImageResource(R.drawable.img_lcb_schedule_off);
		if (schedule3 == 1)
			imgRelay3Schedule.setImageResource(R.drawable.img_lcb_schedule_on);
		else
			imgRelay3Schedule.setImageResource(R.drawable.img_lcb_schedule_off);
		if (schedule4 == 1)
			imgRelay4Schedule.setImageResource(R.drawable.img_lcb_schedule_on);
		else
			imgRelay4Schedule.setImageResource(R.drawable.img_lcb_schedule_off);
		if (schedule5 == 1)
			imgRelay5Schedule.setImageResource(R.drawable.img_lcb_schedule_on);
		else
			imgRelay5Schedule.setImageResource(R.drawable.img_lcb_schedule_off);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		} else {
			resumed = false;
			switch (requestCode)
			{
				case 0x3e:
					if(data != null && resultCode == Activity.RESULT_OK) {
						// The settings screen's DEVICE replaces device; skipSync keeps it through
						// the next connect and pendingSync is set again. Nothing is redrawn here.
						device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
						deviceBackup = device.copy();
						skipSync = true;
						pendingSync = true;
					}
					break;
				case 0x3f:
					if(data != null && resultCode == Activity.RESULT_OK) {
						// Same replacement for the schedule list, and here the schedule icons are
						// redrawn at once.
						device = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
						deviceBackup = device.copy();
						skipSync = true;
						showSchedule();
					}
					break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_lcbox_config_combobtn);

		forceMode = getIntent().getIntExtra("FORCEMODE", 0);
		session = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		connectKind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		// With no connection and no DEVICE extra, a placeholder of type 0x133 is made so the
		// screen still has a record; with a connection, a missing DEVICE stays null.
		if ((connectKind == 0) && (device == null)) {
			device = new DeviceRecord((short)0x133);
		}
		if (device != null) {
			deviceBackup = device.copy();
		}

		dialogHelper = new DialogHelper(this);
		receiveForeground = new Receive_Foreground(this, device);
		settings = new SettingsStore(getApplicationContext());

		resumed = false;
		// pendingSync starts true and is cleared by later connect or -58 handling when no action
		// thread is alive.
		pendingSync = true;

		txtDeviceName = (TextView)findViewById(R.id.txtDeviceName_user_lcbox_config);
		txtRelay1Name = (TextView)findViewById(R.id.txtRelay01Name_user_lcbox_config);
		txtRelay2Name = (TextView)findViewById(R.id.txtRelay02Name_user_lcbox_config);
		txtRelay3Name = (TextView)findViewById(R.id.txtRelay03Name_user_lcbox_config);
		txtRelay4Name = (TextView)findViewById(R.id.txtRelay04Name_user_lcbox_config);
		txtRelay5Name = (TextView)findViewById(R.id.txtRelay05Name_user_lcbox_config);

		imgSensor1 = (ImageView)findViewById(R.id.imgSensor1_user_lcbox_config);
		imgSensor2 = (ImageView)findViewById(R.id.imgSensor2_user_lcbox_config);
		imgSensor3 = (ImageView)findViewById(R.id.imgSensor3_user_lcbox_config);

		txtSensor1 = (TextView)findViewById(R.id.txtSensor1_user_lcbox_config);
		txtSensor2 = (TextView)findViewById(R.id.txtSensor2_user_lcbox_config);
		txtSensor3 = (TextView)findViewById(R.id.txtSensor3_user_lcbox_config);
		imgRelay1Schedule = (ImageView)findViewById(R.id.imgRelay01Schedule_user_lcbox_config);
		imgRelay2Schedule = (ImageView)findViewById(R.id.imgRelay02Schedule_user_lcbox_config);
		imgRelay3Schedule = (ImageView)findViewById(R.id.imgRelay03Schedule_user_lcbox_config);
		imgRelay4Schedule = (ImageView)findViewById(R.id.imgRelay04Schedule_user_lcbox_config);
		imgRelay5Schedule = (ImageView)findViewById(R.id.imgRelay05Schedule_user_lcbox_config);

		ImageView backbtn = (ImageView)findViewById(R.id.imgBack_user_lcbox_config);
		ImageView homebtn = (ImageView)findViewById(R.id.imgHome_user_lcbox_config);
		ImageView setupbtn = (ImageView)findViewById(R.id.imgSetup_user_lcbox_config);

		ImageView relay1btnon = (ImageView)findViewById(R.id.imgRelay01btn01_user_lcbox_config);
		ImageView relay1btn1 = (ImageView)findViewById(R.id.imgRelay01btn02_user_lcbox_config);
		ImageView relay1btn2 = (ImageView)findViewById(R.id.imgRelay01btn03_user_lcbox_config);
		ImageView relay1btn3 = (ImageView)findViewById(R.id.imgRelay01btn04_user_lcbox_config);
		ImageView relay1btn4 = (ImageView)findViewById(R.id.imgRelay01btn05_user_lcbox_config);

		ImageView relay2btnon = (ImageView)findViewById(R.id.imgRelay02btn01_user_lcbox_config);
		ImageView relay2btn1 = (ImageView)findViewById(R.id.imgRelay02btn02_user_lcbox_config);
		ImageView relay2btn2 = (ImageView)findViewById(R.id.imgRelay02btn03_user_lcbox_config);
		ImageView relay2btn3 = (ImageView)findViewById(R.id.imgRelay02btn04_user_lcbox_config);
		ImageView relay2btn4 = (ImageView)findViewById(R.id.imgRelay02btn05_user_lcbox_config);

		ImageView relay3btnon = (ImageView)findViewById(R.id.imgRelay03btn01_user_lcbox_config);
		ImageView relay3btn1 = (ImageView)findViewById(R.id.imgRelay03btn02_user_lcbox_config);
		ImageView relay3btn2 = (ImageView)findViewById(R.id.imgRelay03btn03_user_lcbox_config);
		ImageView relay3btn3 = (ImageView)findViewById(R.id.imgRelay03btn04_user_lcbox_config);
		ImageView relay3btn4 = (ImageView)findViewById(R.id.imgRelay03btn05_user_lcbox_config);

		ImageView relay4btnon = (ImageView)findViewById(R.id.imgRelay04btn01_user_lcbox_config);
		ImageView relay4btn1 = (ImageView)findViewById(R.id.imgRelay04btn02_user_lcbox_config);
		ImageView relay4btn2 = (ImageView)findViewById(R.id.imgRelay04btn03_user_lcbox_config);
		ImageView relay4btn3 = (ImageView)findViewById(R.id.imgRelay04btn04_user_lcbox_config);
		ImageView relay4btn4 = (ImageView)findViewById(R.id.imgRelay04btn05_user_lcbox_config);

		ImageView relay5btnon = (ImageView)findViewById(R.id.imgRelay05btn01_user_lcbox_config);
		ImageView relay5btn1 = (ImageView)findViewById(R.id.imgRelay05btn02_user_lcbox_config);
		ImageView relay5btn2 = (ImageView)findViewById(R.id.imgRelay05btn03_user_lcbox_config);
		ImageView relay5btn3 = (ImageView)findViewById(R.id.imgRelay05btn04_user_lcbox_config);
		ImageView relay5btn4 = (ImageView)findViewById(R.id.imgRelay05btn05_user_lcbox_config);

		byte level;
		// The access level comes from session.kind, session.level or session.flags for kinds 1, 3
		// and 2, and is 1 without a connection. mainActive forces it to 1, and any other level
		// hides the setup button; INVISIBLE keeps its space in the layout.
		switch (connectKind) {
			case 1:
				level = session.kind;
				break;
			case 3:
				level = session.level;
				break;
			case 2:
				level = session.flags;
				break;
			default:
				level = 1;
				break;
		}
		if (ApplicationIOTNoGroup.getInstance().mainActive) {
			level = 1;
		}
		if (level != 1) {
			setupbtn.setVisibility(View.INVISIBLE);
		}

		String tmpname = NetworkUtils.getWifiSsid(this);
		if (tmpname != null) {
			byte[] t = tmpname.getBytes();
			wifiStamp = 0;
			for (int i = 0; i < t.length; i++) {
				wifiStamp <<= 8;
				wifiStamp |= t[i];
			}
		}

		// Every navigation, schedule and relay view is routed to clickListener.
		backbtn.setClickable(true);
		backbtn.setOnClickListener(clickListener);

		homebtn.setClickable(true);
		homebtn.setOnClickListener(clickListener);

		setupbtn.setClickable(true);
		setupbtn.setOnClickListener(clickListener);

		imgRelay1Schedule.setClickable(true); imgRelay1Schedule.setOnClickListener(clickListener);
		imgRelay2Schedule.setClickable(true);imgRelay2Schedule.setOnClickListener(clickListener);
		imgRelay3Schedule.setClickable(true); imgRelay3Schedule.setOnClickListener(clickListener);
		imgRelay4Schedule.setClickable(true); imgRelay4Schedule.setOnClickListener(clickListener);
		imgRelay5Schedule.setClickable(true); imgRelay5Schedule.setOnClickListener(clickListener);

		relay1btnon.setClickable(true);
		relay1btnon.setOnClickListener(clickListener);
		relay1btn1.setClickable(true);
		relay1btn1.setOnClickListener(clickListener);
		relay1btn2.setClickable(true);
		relay1btn2.setOnClickListener(clickListener);
		relay1btn3.setClickable(true);
		relay1btn3.setOnClickListener(clickListener);
		relay1btn4.setClickable(true);
		relay1btn4.setOnClickListener(clickListener);

		relay2btnon.setClickable(true);
		relay2btnon.setOnClickListener(clickListener);
		relay2btn1.setClickable(true);
		relay2btn1.setOnClickListener(clickListener);
		relay2btn2.setClickable(true);
		relay2btn2.setOnClickListener(clickListener);
		relay2btn3.setClickable(true);
		relay2btn3.setOnClickListener(clickListener);
		relay2btn4.setClickable(true);
		relay2btn4.setOnClickListener(clickListener);

		relay3btnon.setClickable(true);
		relay3btnon.setOnClickListener(clickListener);
		relay3btn1.setClickable(true);
		relay3btn1.setOnClickListener(clickListener);
		relay3btn2.setClickable(true);
		relay3btn2.setOnClickListener(clickListener);
		relay3btn3.setClickable(true);
		relay3btn3.setOnClickListener(clickListener);
		relay3btn4.setClickable(true);
		relay3btn4.setOnClickListener(clickListener);

		relay4btnon.setClickable(true);
		relay4btnon.setOnClickListener(clickListener);
		relay4btn1.setClickable(true);
		relay4btn1.setOnClickListener(clickListener);
		relay4btn2.setClickable(true);
		relay4btn2.setOnClickListener(clickListener);
		relay4btn3.setClickable(true);
		relay4btn3.setOnClickListener(clickListener);
		relay4btn4.setClickable(true);
		relay4btn4.setOnClickListener(clickListener);

		relay5btnon.setClickable(true);
		relay5btnon.setOnClickListener(clickListener);
		relay5btn1.setClickable(true);
		relay5btn1.setOnClickListener(clickListener);
		relay5btn2.setClickable(true);
		relay5btn2.setOnClickListener(clickListener);
		relay5btn3.setClickable(true);
		relay5btn3.setOnClickListener(clickListener);
		relay5btn4.setClickable(true);
		relay5btn4.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (settings != null) {
			settings.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		dialogHelper.dismiss();

		if (actionThread != null) {
			stopFlag = true;
			if ((actionThread != null) && actionThread.isAlive()) {
				actionThread.interrupt();
			}
			actionThread = null;
		}
		if (relay1Thread != null) {
			stopFlag = true;
			if ((relay1Thread != null) && relay1Thread.isAlive()) {
				relay1Thread.interrupt();
			}
			relay1Thread = null;
		}
		if (relay2Thread != null) {
			stopFlag = true;
			if ((relay2Thread != null) && relay2Thread.isAlive()) {
				relay2Thread.interrupt();
			}
			relay2Thread = null;

		}
		if (relay3Thread != null) {
			stopFlag = true;
			if ((relay3Thread != null) && relay3Thread.isAlive()) {
				relay3Thread.interrupt();
			}
			relay3Thread = null;
		}
		if (relay4Thread != null) {
			stopFlag = true;
			if ((relay4Thread != null) && relay4Thread.isAlive()) {
				relay4Thread.interrupt();
			}
			relay4Thread = null;
		}
		if (relay5Thread != null) {
			stopFlag = true;
			if ((relay5Thread != null) && relay5Thread.isAlive()) {
				relay5Thread.interrupt();
			}
			relay5Thread = null;
		}

		if (connectKind != 0) {
			NetClient.getInstance().disconnect();
		}

		receiveForeground.unregister();

		if (connectWaiter != null) {
			connectWaiter.stop();
			connectWaiter = null;
		}

		dialogHelper.release();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (resumed) {
			setResult(-77);
			finish();
			return;
		}
		resumed = true;

		receiveForeground.register();

		if (connectKind != 0) {
			long[] x = new long[1];
			// The connection is keyed by this device's macAddress.
			x[0] = device.macAddress;
			if (forceMode == 2) {
				// forceMode 2 uses the connect call with the extra argument 1.
				NetClient.getInstance().connect(getApplicationContext(), session, connectKind, x, recvListener, connectListener, 1);
			} else {
				NetClient.getInstance().connect(getApplicationContext(), session, connectKind, x, recvListener, connectListener);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		NotificationManager nm = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
		if (device != null) {
			// The notification id is macAddress cut to int, so only its low 32 bits match. With no
			// device, id 1 is cancelled.
			nm.cancel((int)device.macAddress);
		} else {
			nm.cancel(1);
		}
	}
}
