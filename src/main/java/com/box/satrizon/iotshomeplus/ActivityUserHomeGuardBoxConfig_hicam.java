/*
 * Shows one box device as a grid of live cameras above five relay toggles and three sensor lights,
 * and keeps that view in step with the device over the network. onResume connects through the
 * NetClient singleton with recvListener and connectListener. When the connection completes, the
 * activity requests the device state and refreshes its record from the session lists. It then
 * gathers credentials for up to eight cameras, hands them to cameraManager, and after a delay
 * posts MSG_PRERENDER_SPLIT so the handler picks the grid mode and page. Incoming packets update
 * device and deviceCopy and repaint through updateComponent, while relay taps change relayOnBits
 * locally and send a set command. onPause releases the cameras, disconnects and stops any retry
 * task.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.widget.view.dvr.BaseActivitySplit;
import com.box.satrizon.widget.view.dvr.LiveCameraManager;
import com.box.satrizon.widget.view.dvr.PlaybackGridPagerAdapter;
import com.box.satrizon.widget.view.dvr.RenderViewPager;
import com.velrevia.control.HiGLMonitor;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppDatabase;
import app.util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;

//@formatter:off
public class ActivityUserHomeGuardBoxConfig_hicam extends BaseActivitySplit {
	/**
	 * Handler message that applies a grid layout: arg1 carries the adapter mode (1 single view, 2
	 * split view) and arg2 the page index.
	 */
	private static final int MSG_PRERENDER_SPLIT			= 1;

	/**
	 * Values of header.port that recvListener accepts on profile and status packets; a packet
	 * whose port is not listed here is dropped.
	 */
	public static final short[] acceptedCodes =
			{
					306
			};
	
	/**
	 * Last orientation passed to onConfigurationChanged, -1 until the first change; it is only
	 * recorded.
	 */
	private int orientation = -1;
	/**
	 * Set by the first onResume and cleared only by onActivityResult for results above -77, so any
	 * later resume with no result in between finishes the activity with -77.
	 */
	private boolean skipResume;
	private boolean paused;
	/**
	 * Taken from the FORCEMODE extra; the value 2 makes onResume use the connect overload with a
	 * trailing 1.
	 */
	private int forceMode;
	/**
	 * Taken from the CAMERA_ID extra and cleared after the first completed connection, so only
	 * that first camera layout can be preselected by it.
	 */
	private long cameraId;
	
	private SettingsStore deviceSession;
	private AppDatabase deviceCache;
	
	/**
	 * Last grid mode and page chosen while the activity was not paused; the delayed layout
	 * runnable restores them, and a selectedSplit of -1 means use mode 2, page 0.
	 */
	private int selectedSplit = -1;
	private int selectedIndex = 0;

	HiGLMonitor[] monitors;

	ImageView splitBtnView;
	TextView deviceNameView;
	
	ToggleButton relay1Toggle;
	TextView relay1Label;
	
	ToggleButton relay2Toggle;
	TextView relay2Label;
	
	ToggleButton relay3Toggle;
	TextView relay3Label;
	
	ToggleButton relay4Toggle;
	TextView relay4Label;
	
	ToggleButton relay5Toggle;
	TextView relay5Label;
	
	ImageView sensor1Icon;
	TextView sensor1Label;
	
	ImageView sensor2Icon;
	TextView sensor2Label;
	
	ImageView sensor3Icon;
	TextView sensor3Label;
	
	SessionData node;
	/**
	 * Link kind from the KIND extra; 0 means no network link, so connecting, commands and relay
	 * taps are skipped. Values 1, 3 and 2 pick the session's lineItems, frames and history lists.
	 */
	private int kind;
	/**
	 * device is the record shown and edited; deviceCopy is a snapshot that identifies the device
	 * in incoming headers and detects profile changes.
	 */
	DeviceRecord device;
	DeviceRecord deviceCopy;
	
	/**
	 * Set when the settings screen returns a record, so the next completed connection keeps that
	 * record instead of overwriting it from the session list.
	 */
	private boolean deviceChanged;
	
	private Receive_Foreground receiver;

	/**
	 * Parallel arrays of eight entries, packed from index 0 in the order the cameras are found,
	 * and handed together to cameraManager.setCameras.
	 */
	private String[] camNames;
	private String[] camUsers;
	private String[] camPasswords;
	
	private DialogManager dialogHelper;
	private ConnectWaiter connectTask;
	
	/**
	 * Receives every packet for the link, drops packets whose kind differs from the activity's,
	 * and dispatches on the message byte data[2].
	 */
	NetClient.RecvListener recvListener = new NetClient.RecvListener()
	{
		@Override
		public void onLargeDataRecv(String taskName, int kind, byte[] data) {}
		
		@Override
		public void onRecv(byte[] data, SessionData node, int kind, int type)
		{
			if (kind != ActivityUserHomeGuardBoxConfig_hicam.this.kind) 
			{
				return;
			}
			
			if (kind == 1 && node == null)
			{
				return;
			}
			
			if (kind == 3 && node == null)
			{
				return;
			}
			
			// Only packets with data[1] equal to 0 are handled; data[2] then selects profile
			// (0x1C, 0x42), status (0xB3, 0xBA), flag (0x76) or large record (0x7E); every other
			// value is ignored.
			if (data[1] == 0x00)
			{
				boolean acceptState = false;
				
				if (data[2] == 0x1C || data[2] == 0x42)
				{
					NetMessage message = new NetMessage(data);
					
					NetMessage.PlayerProfile profile = new NetMessage.PlayerProfile();
					profile.fromBytes(message.buffer);
					
					// Sequence, MAC address and kind together identify the device; a header that
					// differs from deviceCopy in any of them belongs to another device.
					if (profile.header.sessionId != deviceCopy.sequence) return;
					if (profile.header.timestamp != deviceCopy.macAddress) return;
					if (profile.header.flags != deviceCopy.kind) return;
					
					for (int i = 0; i < ActivityUserHomeGuardBoxConfig_hicam.acceptedCodes.length; ++i)
					{
						if (profile.header.port == ActivityUserHomeGuardBoxConfig_hicam.acceptedCodes[i])
						{
							acceptState = true;
							break;
						}
					}
					
					if (acceptState == false) return;
					
					// The profile is first decoded into a scratch record and compared with
					// deviceCopy; if they match, the packet changes nothing and no repaint is
					// done.
					DeviceRecord update = new DeviceRecord((short) 0x1B);
					update.loadFrom(profile);
					
					if (deviceCopy == null || update.matchesByCode(deviceCopy, profile.header.port))
					{
						return;
					}
					
					// After a real change the snapshot is retaken, so a repeat of the same profile
					// is dropped at the comparison above.
					device.loadFrom(profile);
					deviceCopy = device.copy();
				}
				else if (data[2] == (byte) 0xB3 || data[2] == (byte) 0xBA)
				{
					NetMessage message = new NetMessage(data);
					
					NetMessage.StatusBlock status = new NetMessage.StatusBlock();
					status.fromBytes(message.buffer);
					
					if (status.header.sessionId != deviceCopy.sequence) return;
					if (status.header.timestamp != deviceCopy.macAddress) return;
					if (status.header.flags != deviceCopy.kind) return;
					
					for (int i = 0; i < ActivityUserHomeGuardBoxConfig_hicam.acceptedCodes.length; ++i)
					{
						if (status.header.port == ActivityUserHomeGuardBoxConfig_hicam.acceptedCodes[i])
						{
							acceptState = true;
							break;
						}
					}
					
					if (acceptState == false) return;
					
					// Status is applied to both records without retaking the copy, so the two stay
					// in step on the status fields.
					device.loadFrom(status);
					deviceCopy.loadFrom(status);
				}
				else if (data[2] == 0x76)
				{
					NetMessage message = new NetMessage(data);
					
					NetMessage.FlagBlock flagBlock = new NetMessage.FlagBlock();
					flagBlock.fromBytes(message.buffer);
					
					// Only a flag of 0 for this device's sequence and MAC raises the alert; its
					// button runs dismissListener and closes the activity with -77.
					if (flagBlock.flag != 0) return;
					
					if (device.sequence != flagBlock.header.sessionId) return;
					if (device.macAddress != flagBlock.header.timestamp) return;
					
					dialogHelper.dismissProgress();
					dialogHelper.setNegativeListener(dismissListener);
					dialogHelper.setPositiveListener(null);
					dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					
					return;
				}
				else if (data[2] == 0x7E)
				{
					// Large records matter only on kind 2 links, and only with minor 1 and an id
					// equal to the current node's timestamp.
					if (ActivityUserHomeGuardBoxConfig_hicam.this.kind != 2) return;

					NetMessage message = new NetMessage(data);
					
					NetMessage.LargeRecord largeRecord = new NetMessage.LargeRecord();
					largeRecord.fromBytes(message.buffer);
					
					if (largeRecord.minor != 0x1) return;
					
					if (largeRecord.id != ActivityUserHomeGuardBoxConfig_hicam.this.node.timestamp) return;

					dialogHelper.dismissProgress();
					dialogHelper.setNegativeListener(dismissListener);
					dialogHelper.setPositiveListener(null);
					dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
					
					return;
				}
				else return;

				// Reached only by accepted profile and status packets; the flag and large record
				// branches return before it.
				updateComponent();
			}
		}
	};
	
	/**
	 * Drives the work after a connection: device refresh, camera discovery, the delayed grid
	 * layout and the service state check.
	 */
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
	{
		@Override
		public void onConnectComplete(SessionData node, int kind)
		{
			if (node == null) return;
			
			// Cleared here so that a later onConnectFail counts as a first failure and starts a
			// new retry rather than showing the final alert.
			connectTask = null;
			
			dialogHelper.dismissProgress();
			// Asks for the profile and status whose replies recvListener applies through
			// updateComponent.
			sendGetDeviceCommand();
			
			ActivityUserHomeGuardBoxConfig_hicam.this.node = node;
			ActivityUserHomeGuardBoxConfig_hicam.this.kind = kind;
			
			ArrayList<DeviceRecord> list = null;
			
			if (kind == 1)
			{
				list = ActivityUserHomeGuardBoxConfig_hicam.this.node.lineItems;
			}
			else if (kind == 3)
			{
				list = ActivityUserHomeGuardBoxConfig_hicam.this.node.frames;
			}
			else if (kind == 2)
			{
				list = ActivityUserHomeGuardBoxConfig_hicam.this.node.history;
			}
			
			boolean findState = false;
			
			// Unless settings just returned a record, device is refreshed from the session list
			// entry with the same sequence, MAC address and kind. The flag is consumed on this
			// pass either way.
			if (ActivityUserHomeGuardBoxConfig_hicam.this.deviceChanged == false)
			{
				if (list != null)
				{
					for (DeviceRecord item : list)
					{
						if (item.sequence == ActivityUserHomeGuardBoxConfig_hicam.this.device.sequence && item.macAddress == ActivityUserHomeGuardBoxConfig_hicam.this.device.macAddress && item.kind == ActivityUserHomeGuardBoxConfig_hicam.this.device.kind)
						{
							ActivityUserHomeGuardBoxConfig_hicam.this.device.assign(item);
							findState = true;
							
							break;
						}
					}
					
					if (findState == true)
					{
						ActivityUserHomeGuardBoxConfig_hicam.this.deviceCopy = ActivityUserHomeGuardBoxConfig_hicam.this.device.copy();
						updateComponent();
					}
				}
			}
			else
			{
				ActivityUserHomeGuardBoxConfig_hicam.this.deviceChanged = false;
			}
			
			int selectCameraIndex = -1;
			
			// Reset on every connection so that entries not filled this time hold "" rather than a
			// camera from an earlier pass.
			Arrays.fill(camNames, "");
			Arrays.fill(camUsers, "");
			Arrays.fill(camPasswords, "");
			
			ArrayList<CacheItem> items = NetClient.getInstance().getTasks();
			if (items != null)
			{
				if (ActivityUserHomeGuardBoxConfig_hicam.this.device != null)
				{
					findState = false;
					
					int index = 0;
					// Walks the eight cameraIds slots and, for each nonzero one, scans the task
					// list for a type 0x13 item with that MAC address and a positive userRight.
					// For example, with named cameras in slots 0 and 3, they land at index 0 and
					// 1, and index ends at 2.
					for (int i = 0; i < 8; ++i)
					{
						findState = false;
						
						long value = ActivityUserHomeGuardBoxConfig_hicam.this.device.channelConfig.cameraIds[i];
						
						if (value != 0)
						{
							for (CacheItem item : items)
							{
								if (item.key.deviceTypeCode == (short) 0x13)
								{
									// These flags change the shared task items themselves:
									// mainActive grants userRight 1 and dialogShown enables
									// cameraInfo on every type 0x13 item scanned.
									if (ApplicationIOTNoGroup.getInstance().mainActive)
									{
										item.key.userRight = 1;
									}
									
									if (ApplicationIOTNoGroup.getInstance().dialogShown)
									{
										item.key.cameraInfo.enabled = true;
									}
									
									if (item.key.macAddress == value)
									{
										if (item.key.userRight > 0)
										{
											String name = "";
											// A startText of 17 or more characters is used as the
											// camera name; shorter ones fall back to the hicamId
											// stored in deviceCache for the kit MAC.
											if (item.key.cameraInfo.startText.length() >= 17)
											{
												name = item.key.cameraInfo.startText;
											}
											else
											{
												name = ActivityUserHomeGuardBoxConfig_hicam.this.deviceCache.findCameraHiCamByKitMac(item.key.macAddress).hicamId;
											}
											
											if (name.equals("") == false)
											{
												camNames[index] = name;
												// Empty user and password texts default to "admin".
												camUsers[index] = item.key.cameraInfo.nameText.equals("") ? "admin" : item.key.cameraInfo.nameText;
												camPasswords[index] = item.key.cameraInfo.prefixText.equals("") ? "admin" : item.key.cameraInfo.prefixText;
												
												++index;
												
												AppLogger.logInfo("ActivityUserHomeGuardBoxConfig_hicam", "Find Hi Cam:" + name);
												// The camera asked for through CAMERA_ID is
												// remembered by its packed position, not by its
												// slot number i, and is matched only once.
												if (ActivityUserHomeGuardBoxConfig_hicam.this.cameraId == value)
												{
													ActivityUserHomeGuardBoxConfig_hicam.this.cameraId = 0;
													selectCameraIndex = index - 1;
												}
											}
											
											// the first matching camera ends the search, even without a name
											findState = true;
										}
									}
								}
								
								if (findState)
								{
									break;
								}
							}
						}
					}
					
					final int selectedCamera = selectCameraIndex;
					// Cleared even when no camera matched, so a reconnect never preselects a
					// camera.
					ActivityUserHomeGuardBoxConfig_hicam.this.cameraId = 0;
					// With no usable camera, the page count and camera manager keep their earlier
					// state and no layout message is posted.
					if (index > 0)
					{
						pagerAdapter.setPageCount(index);
						cameraManager.setCameras(camNames, camUsers, camPasswords);
						
						for (int i = 0; i < index; ++i)
						{
							cameraManager.connectCamera(i, 3);
						}

						// The layout is posted 1300 ms after the camera connects on kind 2 links
						// and after 750 ms otherwise.
						long delay = 0;
						if (ActivityUserHomeGuardBoxConfig_hicam.this.kind == 2)
						{
							delay = 1300;
						}
						else
						{
							delay = 750;
						}
						
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								int index = 0;
								int mode = 0;
								Message message = null;
								
								// Precedence: a camera requested through CAMERA_ID opens single
								// view on its page; otherwise the last saved mode and page are
								// used; otherwise split mode 2 on page 0.
								if (selectedCamera >= 0)
								{
									index = selectedCamera;
									mode = 1;
									
									message = Message.obtain();
									message.what = MSG_PRERENDER_SPLIT;
									message.arg1 = mode;
									message.arg2 = index;
									
									handler.sendMessage(message);
									
									return;
									
								}
								else if (selectedSplit >= 0)
								{
									index = selectedIndex;
									mode = selectedSplit;
								}
								else
								{
									index = 0;
									mode = 2;
								}
								
								message = Message.obtain();
								message.what = MSG_PRERENDER_SPLIT;
								message.arg1 = mode;
								message.arg2 = index;
								
								handler.sendMessage(message);
							}
						}, delay);
					}
				}
			}

			// A service state other than 2 or 3 ends in an alert that closes the activity. On kind
			// 2 links whose node is not dirty, the box is asked to connect instead.
			int state = NetClient.getInstance().getServiceState();
			if (state != 2 && state != 3)
			{
				dialogHelper.setNegativeListener(dismissListener);
				dialogHelper.setPositiveListener(null);
				dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
				
				return;
			}
			else if (ActivityUserHomeGuardBoxConfig_hicam.this.kind == 2)
			{
				if (ActivityUserHomeGuardBoxConfig_hicam.this.node.dirty == false)
				{
					sendServerConnectToBox(node);
				}
			}
		}
		
		// Ignores failures for other nodes or kinds. A failure that arrives while connectTask
		// exists gets 10000 added; codes at or above 10000 show the final alert. For example,
		// error 3 with a task present becomes 10003 and shows the text for 3.
		@Override
		public void onConnectFail(int error, SessionData node, int kind)
		{
			if (node == null) return;
			if (node.timestamp != ActivityUserHomeGuardBoxConfig_hicam.this.node.timestamp) return;
			if (ActivityUserHomeGuardBoxConfig_hicam.this.kind != kind) return;
			
			int code = error;
			if (connectTask != null)
			{
				code += 10000;
			}
			
			if (code >= 10000)
			{
				dialogHelper.dismissProgress();
				dialogHelper.setNegativeListener(dismissListener);
				dialogHelper.setPositiveListener(null);
				dialogHelper.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), (code - 10000)));
			}
			else
			{
				// A first failure starts a ConnectWaiter retry under a spinner, unless one is
				// already running.
				if (connectTask != null && connectTask.isRunning()) return;
				
				if (dialogHelper.isProgressShowing() == false)
				{
					dialogHelper.showSpinner();
				}
				
				connectTask = new ConnectWaiter
				(
					ActivityUserHomeGuardBoxConfig_hicam.this,
					code,
					ActivityUserHomeGuardBoxConfig_hicam.this.node,
					ActivityUserHomeGuardBoxConfig_hicam.this.kind,
					new long[]
				    {
				    	device.macAddress
				    },
				    recvListener,
				    connectListener
				);
				
				connectTask.start();
			}
		}
		
		@Override
		public void onLargeDataFail(String taskName, int phase) {}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			final int id = view.getId();
			switch (id)
			{
				// Handles the toolbar buttons, the split toggle and the five relay toggles.
				case R.id.imgBack_user_homeguardbox_config:
				{
					onBackPressed();
				}
				
				break;
				
				case R.id.imgHome_user_homeguardbox_config:
				{
					// -77 asks every caller to unwind: onActivityResult here passes any result at
					// or below -77 back up and finishes.
					setResult(-77);
					finish();
				}
				
				break;
				
				case R.id.imgSetup_user_homeguardbox_config:
				{
					Intent intent = new Intent(ActivityUserHomeGuardBoxConfig_hicam.this, ActivityUserHomeGuardBoxSetting.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					
					// Request code 62 is matched in onActivityResult to take back the edited
					// record.
					startActivityForResult(intent, 62);
				}
				
				break;
				
				case R.id.imgSplitBtn_user_homeguardbox_config:
				{
					// Flips between split and single view: mode 2 becomes 1 and any other mode
					// becomes 2, always on page 0.
					int index = 0;
					if (pagerAdapter.getMode() == 2)
					{
						index = 1;
					}
					else
					{
						index = 2;
					}
					
					Message message = Message.obtain();
					message.what = MSG_PRERENDER_SPLIT;
					message.arg1 = index;
					message.arg2 = 0;
					
					handler.sendMessage(message);
				}
				
				break;
				
				case R.id.togglebtnRelay1_user_homeguardbox_config:
				{
					// With no link the toggle's checked state still flips on screen, but
					// relayOnBits is unchanged and nothing is sent.
					if (kind == 0) return;
					
					if (relay1Toggle.isChecked())
					{
						// Masking with 0xFF keeps the low byte before the relay bit is set, so for
						// example 0x0102 becomes 0x0002 and then 0x0003.
						device.channelConfig.relayOnBits &= (short) 0xFF;
						device.channelConfig.relayOnBits |= (short) 0x01;
					}
					else
					{
						// clears the high byte together with this relay's bit
						device.channelConfig.relayOnBits &= (short) 0xFE;
					}
					
					// Keeps the snapshot in step with the local change, so a later profile
					// carrying the same bits matches and does not repaint.
					deviceCopy.channelConfig.relayOnBits = device.channelConfig.relayOnBits;
					sendSetRelayCommand_UA(device, (short) 0x1, (relay1Toggle.isChecked() ? (short) 0x1 : (short) 0x0));
				}
				
				break;
				
				case R.id.togglebtnRelay2_user_homeguardbox_config:
				{
					if (kind == 0) return;
					
					if (relay2Toggle.isChecked())
					{
						device.channelConfig.relayOnBits &= (short) 0xFF;
						device.channelConfig.relayOnBits |= (short) 0x02;
					}
					else
					{
						device.channelConfig.relayOnBits &= (short) 0xFD;
					}
					
					deviceCopy.channelConfig.relayOnBits = device.channelConfig.relayOnBits;
					sendSetRelayCommand_UA(device, (short) 0x2, (relay2Toggle.isChecked() ? (short) 0x1 : (short) 0x0));
				}
				
				break;
				
				case R.id.togglebtnRelay3_user_homeguardbox_config:
				{
					if (kind == 0) return;
					
					if (relay3Toggle.isChecked())
					{
						device.channelConfig.relayOnBits &= (short) 0xFF;
						device.channelConfig.relayOnBits |= (short) 0x04;
					}
					else
					{
						device.channelConfig.relayOnBits &= (short) 0xFB;
					}
					
					deviceCopy.channelConfig.relayOnBits = device.channelConfig.relayOnBits;
					sendSetRelayCommand_UA(device, (short) 0x4, (relay3Toggle.isChecked() ? (short) 0x1 : (short) 0x0));
				}
				
				break;
				
				case R.id.togglebtnRelay4_user_homeguardbox_config:
				{
					if (kind == 0) return;
					
					if (relay4Toggle.isChecked())
					{
						device.channelConfig.relayOnBits &= (short) 0xFF;
						device.channelConfig.relayOnBits |= (short) 0x08;
					}
					else
					{
						device.channelConfig.relayOnBits &= (short) 0xF7;
					}
					
					deviceCopy.channelConfig.relayOnBits = device.channelConfig.relayOnBits;
					sendSetRelayCommand_UA(device, (short) 0x8, (relay4Toggle.isChecked() ? (short) 0x1 : (short) 0x0));
				}
				
				break;
				
				case R.id.togglebtnRelay5_user_homeguardbox_config:
				{
					if (kind == 0) return;
					
					if (relay5Toggle.isChecked())
					{
						device.channelConfig.relayOnBits &= (short) 0xFF;
						device.channelConfig.relayOnBits |= (short) 0x10;
					}
					else
					{
						device.channelConfig.relayOnBits &= (short) 0xEF;
					}
					
					deviceCopy.channelConfig.relayOnBits = device.channelConfig.relayOnBits;
					sendSetRelayCommand_UA(device, (short) 0x10, (relay5Toggle.isChecked() ? (short) 0x1 : (short) 0x0));
				}
				
				break;
			}
		}
	};
	
	private RenderViewPager pager;
	private PlaybackGridPagerAdapter pagerAdapter;
	
	/**
	 * Records page swipes as the saved selection, except while paused.
	 */
	ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int arg0) {}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
		@Override
		public void onPageSelected(int index)
		{
			int mode = ActivityUserHomeGuardBoxConfig_hicam.this.pagerAdapter.getMode();
			if (mode == 1)
			{
				// In single view the page that was showing is stopped before the new one becomes
				// current.
				ActivityUserHomeGuardBoxConfig_hicam.this.pagerAdapter.stopPage(selectedIndex);
			}
			
			if (paused == false)
			{
				selectedSplit = mode;
				selectedIndex = index;
			}
			
			ActivityUserHomeGuardBoxConfig_hicam.this.pager.setCurrentItem(index);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Reads the launch extras, builds the helpers, binds the views and decides whether the
		// setup button is shown. A null DEVICE leaves deviceCopy null, and NODE must be present
		// when KIND is 1, 2 or 3.
		super.onCreate(savedInstanceState);
		
		final Window window = getWindow();
		window.setFormat(PixelFormat.TRANSLUCENT);
		
		setContentView(R.layout.activity_user_homeguardbox_config_hicam);
		
		HiCamManager.getInstance().init(this);
		
		forceMode = getIntent().getIntExtra("FORCEMODE", 0);
		cameraId = getIntent().getLongExtra("CAMERA_ID", 0);
		
		node = (SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		if (device != null)
		{
			deviceCopy = device.copy();
		}
		
		dialogHelper = new DialogManager(this);
		
		receiver = new Receive_Foreground(this, device);
		
		deviceSession = new SettingsStore(getApplicationContext());
		deviceCache = new AppDatabase(this);
		cameraManager = new LiveCameraManager(getApplicationContext());

		skipResume = false;
		deviceChanged = false;
		
		camNames = new String[8];
		camUsers = new String[8];
		camPasswords = new String[8];
		
		setHandler(handler);
		
		pagerAdapter = new PlaybackGridPagerAdapter(getSupportFragmentManager(), 8, 4);
		pager = (RenderViewPager) findViewById(R.id.handset_pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(pageListener);
		
		deviceNameView = (TextView) findViewById(R.id.txtDeviceName_user_homeguardbox_config);
		
		splitBtnView = (ImageView) findViewById(R.id.imgSplitBtn_user_homeguardbox_config);
		
		relay1Toggle = (ToggleButton) findViewById(R.id.togglebtnRelay1_user_homeguardbox_config);
		relay1Label = (TextView) findViewById(R.id.txtRelay1_user_homeguardbox_config);
		
		relay2Toggle = (ToggleButton) findViewById(R.id.togglebtnRelay2_user_homeguardbox_config);
		relay2Label = (TextView) findViewById(R.id.txtRelay2_user_homeguardbox_config);
		
		relay3Toggle = (ToggleButton) findViewById(R.id.togglebtnRelay3_user_homeguardbox_config);
		relay3Label = (TextView) findViewById(R.id.txtRelay3_user_homeguardbox_config);
		
		relay4Toggle = (ToggleButton) findViewById(R.id.togglebtnRelay4_user_homeguardbox_config);
		relay4Label = (TextView) findViewById(R.id.txtRelay4_user_homeguardbox_config);
		
		relay5Toggle = (ToggleButton) findViewById(R.id.togglebtnRelay5_user_homeguardbox_config);
		relay5Label = (TextView) findViewById(R.id.txtRelay5_user_homeguardbox_config);
		
		sensor1Icon = (ImageView) findViewById(R.id.imgSensor1_user_homeguardbox_config);
		sensor1Label = (TextView) findViewById(R.id.txtSensor1_user_homeguardbox_config);
		
		sensor2Icon = (ImageView) findViewById(R.id.imgSensor2_user_homeguardbox_config);
		sensor2Label = (TextView) findViewById(R.id.txtSensor2_user_homeguardbox_config);
		
		sensor3Icon = (ImageView) findViewById(R.id.imgSensor3_user_homeguardbox_config);
		sensor3Label = (TextView) findViewById(R.id.txtSensor3_user_homeguardbox_config);
		
		ImageView backBtn = (ImageView) findViewById(R.id.imgBack_user_homeguardbox_config);
		ImageView homeBtn = (ImageView) findViewById(R.id.imgHome_user_homeguardbox_config);
		ImageView setupBtn = (ImageView) findViewById(R.id.imgSetup_user_homeguardbox_config);
		
		monitors = new HiGLMonitor[8];
		monitors[0] = (HiGLMonitor) findViewById(R.id.himonitorMedia01_user_homeguardbox_config);
		monitors[1] = (HiGLMonitor) findViewById(R.id.himonitorMedia02_user_homeguardbox_config);
		monitors[2] = (HiGLMonitor) findViewById(R.id.himonitorMedia03_user_homeguardbox_config);
		monitors[3] = (HiGLMonitor) findViewById(R.id.himonitorMedia04_user_homeguardbox_config);
		monitors[4] = (HiGLMonitor) findViewById(R.id.himonitorMedia05_user_homeguardbox_config);
		monitors[5] = (HiGLMonitor) findViewById(R.id.himonitorMedia06_user_homeguardbox_config);
		monitors[6] = (HiGLMonitor) findViewById(R.id.himonitorMedia07_user_homeguardbox_config);
		monitors[7] = (HiGLMonitor) findViewById(R.id.himonitorMedia08_user_homeguardbox_config);
		
		// The eight monitor views are handed to cameraManager as fallback render targets.
		cameraManager.setFallbackMonitors(monitors);
		
		int access = 0;
		
		// The access level comes from a different node field for each kind; mainActive forces 1,
		// and any value other than 1 hides the setup button.
		switch (kind)
		{
			case 1:
				access = node.kind;
				break;
			
			case 2:
				access = node.flags;
				break;
				
			case 3:
				access = node.level;
				break;
				
			default:
				break;
		}
		
		if (ApplicationIOTNoGroup.getInstance().mainActive)
		{
			access = 1;
		}
		
		if (access != 1)
		{
			setupBtn.setVisibility(View.INVISIBLE);
		}
		
		backBtn.setClickable(true);
		backBtn.setOnClickListener(clickListener);
		
		homeBtn.setClickable(true);
		homeBtn.setOnClickListener(clickListener);
		
		setupBtn.setClickable(true);
		setupBtn.setOnClickListener(clickListener);
		
		relay1Toggle.setClickable(true);
		relay1Toggle.setOnClickListener(clickListener);
		
		relay2Toggle.setClickable(true);
		relay2Toggle.setOnClickListener(clickListener);
		
		relay3Toggle.setClickable(true);
		relay3Toggle.setOnClickListener(clickListener);
		
		relay4Toggle.setClickable(true);
		relay4Toggle.setOnClickListener(clickListener);
		
		relay5Toggle.setClickable(true);
		relay5Toggle.setOnClickListener(clickListener);
		
		splitBtnView.setClickable(true);
		splitBtnView.setOnClickListener(clickListener);
	}
	
	@Override
	protected void onStart()
	{
		// Clears this device's notification, whose id is the MAC address cast to int (its low 32
		// bits); id 1 is cleared when there is no device.
		super.onStart();
		
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (device != null)
		{
			manager.cancel((int)device.macAddress);
		}
		else
		{
			manager.cancel(1);
		}
	}
	
	@Override
	protected void onResume()
	{
		// paused is cleared first so selections made from here on are saved. The receiver is
		// registered and a connection is started only on the first resume since the last activity
		// result.
		super.onResume();
		
		paused = false;
		
		if (skipResume)
		{
			setResult(-77);
			finish();
			
			return;
		}
		
		skipResume = true;
		
		receiver.register();
		
		if (kind != 0)
		{
			long[] value = new long[]
			{
				device.macAddress
			};
			
			int mode = forceMode;
			
			NetClient manager = NetClient.getInstance();
			
			Context context = getApplicationContext();
			SessionData link = node;
			
			int linkKind = kind;
			
			NetClient.RecvListener aListener = recvListener;
			NetClient.ConnectListener bListener = connectListener;
			
			if (mode == 2)
			{
				// The extra argument 1 is passed only when FORCEMODE is 2.
				manager.connect(context, link, linkKind, value, aListener, bListener, 1);
			}
			else
			{
				manager.connect(context, link, linkKind, value, aListener, bListener);
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		// Undoes onResume: cameras are released, the adapter is set to mode 4 and the link is
		// closed. A running retry task is stopped so it cannot reconnect after the pause.
		super.onPause();
		
		paused = true;
		
		cameraManager.release();
		pagerAdapter.setMode(4);
		
		dialogHelper.dismissProgress();
		
		if (kind != 0)
		{
			NetClient.getInstance().disconnect();
		}
		
		receiver.unregister();
		
		if (connectTask != null)
		{
			connectTask.stop();
			connectTask = null;
		}
		
		dialogHelper.dismissAlert();
	}
	
	@Override
	protected void onDestroy()
	{
		// Closes both stores, then blocks the calling thread for one second before HiCamManager is
		// uninitialised.
		super.onDestroy();
		
		if (deviceSession != null)
		{
			deviceSession.close();
		}
		
		if (deviceCache != null)
		{
			deviceCache.close();
		}
		
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		HiCamManager.getInstance().uninit();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Stores the new orientation only; no layout work follows.
		if (orientation == newConfig.orientation) return;
		
		orientation = newConfig.orientation;
	}
	
	@Override
	public void onBackPressed()
	{
		// With a link and a device, back returns the current record as DEVICE with RESULT_OK so
		// the caller sees relay and settings changes.
		if (kind == 0)
		{
			super.onBackPressed();
			return;
		}
		
		if (device == null)
		{
			super.onBackPressed();
			return;
		}
		
		Intent intent = new Intent();
		intent.putExtra("DEVICE", device);
		
		setResult(RESULT_OK, intent);
		
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results at or below -77 are passed up unchanged. Any other result clears skipResume so
		// the next onResume reconnects.
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode <= -77)
		{
			setResult(resultCode);
			finish();
		}
		else
		{
			skipResume = false;
			
			if (requestCode == 62)
			{
				// For the settings screen, a RESULT_OK record replaces both device and deviceCopy
				// and sets deviceChanged. CAM_CHANGED also drops the saved grid selection so the
				// default layout is used.
				if (data == null) return;
				if (resultCode != RESULT_OK) return;
				
				DeviceRecord result = (DeviceRecord) data.getExtras().getSerializable("DEVICE");
				if (data.getExtras().getBoolean("CAM_CHANGED", false))
				{
					this.selectedSplit = -1;
					this.selectedIndex = 0;
				}
				
				device = result;
				deviceCopy = result.copy();
				
				deviceChanged = true;
			}
		}
	}
	
	/**
	 * Applies MSG_PRERENDER_SPLIT on the main thread: a negative page is clamped to 0, the choice
	 * is saved unless paused, and the split icon follows the mode.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MSG_PRERENDER_SPLIT)
			{
				pagerAdapter.setMode(msg.arg1);
				
				int index = msg.arg2;
				if (index < 0)
				{
					index = 0;
				}
				
				pager.setCurrentItem(index);
				
				if (paused == false)
				{
					selectedSplit = msg.arg1;
					selectedIndex = index;
				}
				
				if (msg.arg1 == 1)
				{
					splitBtnView.setImageResource(R.drawable.img_hgbox_split_screen_1);
				}
				else
				{
					splitBtnView.setImageResource(R.drawable.img_hgbox_split_screen_4);
				}
			}
		}
	};
	
	/**
	 * Used as the alert button: closes the activity with -77 so callers unwind too.
	 */
	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			setResult(-77);
			finish();
		}
	};
	
	private void sendGetDeviceCommand()
	{
		// Sends two requests, flags2 0x1B and then 0xB2, each with subtype 0x13 and a header whose
		// only nonzero field is node.timestamp as sessionId.
		if (kind == 0) return;
		
		{
			NetMessage message = new NetMessage();
			
			message.flags2 = 0x1B;
			
			NetMessage.Header header = new NetMessage.Header();
			header.sessionId = node.timestamp;
			header.timestamp = 0x0;
			header.port = 0x0;
			header.flags = 0x00;
			
			message.buffer = header.toBytes();
			message.subtype = 0x13;
			
			NetClient.getInstance().sendData(message.toBytes(), node, kind);
		}
		
		{
			NetMessage message = new NetMessage();
			
			message.flags2 = (byte) 0xB2;
			
			NetMessage.Header header = new NetMessage.Header();
			header.sessionId = node.timestamp;
			header.timestamp = 0x0;
			header.port = 0x0;
			header.flags = 0x00;
			
			message.buffer = header.toBytes();
			message.subtype = 0x13;
			
			NetClient.getInstance().sendData(message.toBytes(), node, kind);
		}
	}
	
	private void sendServerConnectToBox(SessionData node)
	{
		// Writes node.timestamp into buffer[0..7] least significant byte first, so 0x0102 gives
		// 0x02, 0x01 and six zero bytes, and always sends on kind 2 with the node's mode.
		if (node == null) return;
		
		{
			NetMessage message = new NetMessage();
			
			message.flags2 = 0x7A;
			message.subtype = 0x08;
			
			long value = node.timestamp;
			
			message.buffer[0] = (byte)(value >> 0x00 & 0xFFL);
			message.buffer[1] = (byte)(value >> 0x08 & 0xFFL);
			message.buffer[2] = (byte)(value >> 0x10 & 0xFFL);
			message.buffer[3] = (byte)(value >> 0x18 & 0xFFL);
			message.buffer[4] = (byte)(value >> 0x20 & 0xFFL);
			message.buffer[5] = (byte)(value >> 0x28 & 0xFFL);
			message.buffer[6] = (byte)(value >> 0x30 & 0xFFL);
			message.buffer[7] = (byte)(value >> 0x38 & 0xFFL);
			
			NetClient.getInstance().sendData(message.toBytes(), node, 2, node.mode);
		}
	}
	
	private void sendSetRelayCommand(DeviceRecord device)
	{
		{
			// Builds a profile from the activity's device field rather than the parameter, with id
			// set to 0x40.
			NetMessage message = new NetMessage();
			
			message.flags2 = 0x1D;
			
			NetMessage.PlayerProfile profile = new NetMessage.PlayerProfile();
			this.device.storeToPlayerProfile(profile);
			profile.id = 0x40;
			
			message.buffer = profile.toBytes();
			message.subtype = -2;
			
			NetClient.getInstance().sendData(message.toBytes(), node, kind);
		}
	}
	
	private void sendSetRelayCommand_UA(DeviceRecord device, short type, short state)
	{
		// Sends one relay change: type is the relay's bit (0x01 to 0x10) and state is 1 or 0. The
		// host field is the user phone number's bytes, cut or zero-padded to 20; for example
		// "0912" gives 4 bytes and 16 zeros.
		if (kind == 0) return;
		if (device == null) return;
		
		{
			NetMessage message = new NetMessage();
			
			message.flags = 0x4;
			message.flags2 = 0x15;
			
			NetMessage.AddressInfo base = new NetMessage.AddressInfo();
			device.storeStamp(base.header);
			base.address = type;
			base.beta = state;
			base.host = Arrays.copyOf(deviceSession.getUserPhoneNumber().getBytes(), 20);
			
			message.buffer = base.toBytes();
			message.subtype = 0x2B;
			
			NetClient.getInstance().sendData(message.toBytes(), node, kind);
		}
	}
	
	private void updateComponent()
	{
		// Copies device into the views; it must run on the main thread after onCreate has bound
		// them.
		deviceNameView.setText(device.name);
		
		relay1Label.setText(device.channelConfig.relay1Name);
		relay2Label.setText(device.channelConfig.relay2Name);
		relay3Label.setText(device.channelConfig.relay3Name);
		relay4Label.setText(device.channelConfig.relay4Name);
		relay5Label.setText(device.channelConfig.relay5Name);
		
		sensor1Label.setText(device.channelConfig.sensor1Name);
		sensor2Label.setText(device.channelConfig.sensor2Name);
		sensor3Label.setText(device.channelConfig.sensor3Name);
		
		// Relays 1 to 5 are bits 0x01 to 0x10 of relayOnBits.
		boolean relay1State = ((device.channelConfig.relayOnBits & 0x01) > 0) ? true : false;
		boolean relay2State = ((device.channelConfig.relayOnBits & 0x02) > 0) ? true : false;
		boolean relay3State = ((device.channelConfig.relayOnBits & 0x04) > 0) ? true : false;
		boolean relay4State = ((device.channelConfig.relayOnBits & 0x08) > 0) ? true : false;
		boolean relay5State = ((device.channelConfig.relayOnBits & 0x10) > 0) ? true : false;
		
		// setChecked is called only when the state differs, so a toggle already matching the
		// device is not touched.
		if (relay1State != relay1Toggle.isChecked())
		{
			relay1Toggle.setChecked(relay1State);
		}
		
		if (relay2State != relay2Toggle.isChecked())
		{
			relay2Toggle.setChecked(relay2State);
		}
		
		if (relay3State != relay3Toggle.isChecked())
		{
			relay3Toggle.setChecked(relay3State);
		}
		
		if (relay4State != relay4Toggle.isChecked())
		{
			relay4Toggle.setChecked(relay4State);
		}
		
		if (relay5State != relay5Toggle.isChecked())
		{
			relay5Toggle.setChecked(relay5State);
		}
		
		// With bit 0x80 of modeC clear all sensors show black; otherwise bits 0x01, 0x02 and 0x04
		// of sensorStateBits show red when set and green when clear.
		if ((device.channelConfig.modeC & 0x80) == 0)
		{
			sensor1Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
			sensor2Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
			sensor3Icon.setImageResource(R.drawable.img_item_overheaddoor_blacklight);
		}
		else
		{
			if ((device.channelConfig.sensorStateBits & 0x01) > 0)
			{
				sensor1Icon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
			}
			else
			{
				sensor1Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
			}
			
			if ((device.channelConfig.sensorStateBits & 0x02) > 0)
			{
				sensor2Icon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
			}
			else
			{
				sensor2Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
			}
			
			if ((device.channelConfig.sensorStateBits & 0x04) > 0)
			{
				sensor3Icon.setImageResource(R.drawable.img_item_overheaddoor_redlight);
			}
			else
			{
				sensor3Icon.setImageResource(R.drawable.img_item_overheaddoor_greenlight);
			}
		}
		
		// The split icon follows the adapter mode, with the same pairing as in the handler.
		if (pagerAdapter.getMode() == 2)
		{
			splitBtnView.setImageResource(R.drawable.img_hgbox_split_screen_4);
		}
		else
		{
			splitBtnView.setImageResource(R.drawable.img_hgbox_split_screen_1);
		}
	}
}
