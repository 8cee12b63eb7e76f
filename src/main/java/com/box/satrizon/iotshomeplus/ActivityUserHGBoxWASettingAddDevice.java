/*
 * Shows the menu for adding cameras, repeaters and accessories to one box, which arrives with its
 * connection data in the launching Intent. onCreate reads the box and up to four camera records,
 * counts existing accessories against per-type limits and hides entries by device type. Clicks and
 * long clicks start child screens with request codes 60, 61 or 62, and onActivityResult passes
 * their results back up. onResume opens a NetClient connection that feeds receiveCallback, onPause
 * closes it, and the resumed flag makes any second resume without a child result finish the screen
 * with -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

public class ActivityUserHGBoxWASettingAddDevice extends Activity{
	
	/**
	 * Shows the disconnect alert and is reused for every alert, with dialogClickListener as its
	 * negative button.
	 */
	private DialogHelper progressDialog;
	/**
	 * Registered in onResume and unregistered in onPause.
	 */
	private Receive_Foreground foregroundReceiver;
	/**
	 * Box being extended. onCreate replaces a missing extra with a fresh type-310 record, so later
	 * code can read it without a null check.
	 */
	private DeviceRecord device;
	/**
	 * Connection session from the "NODE" extra, forwarded to every child screen and handed to
	 * NetClient.connect.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Last orientation seen by onConfigurationChanged, starting at -1 so the first change is
	 * always stored.
	 */
	private int orientation = -1;
	/**
	 * Connection kind from the "KIND" extra. Zero skips connect and disconnect, and onRecv drops
	 * packets whose source differs from it.
	 */
	private int kind;
	/**
	 * True between onResume and the next child result. onActivityResult clears it; a resume that
	 * finds it still set finishes the screen.
	 */
	private boolean resumed;
	/**
	 * Existing entries on the box, split by the same remote test used for the limits below; filled
	 * once in onCreate.
	 */
	private int deviceCount, remoteCount;
	/**
	 * Caps chosen from deviceTypeCode in onCreate, compared with the counts before any add screen
	 * opens.
	 */
	private int deviceLimit, remoteLimit;
	/**
	 * Non-null records from DEV_CAM_0 to DEV_CAM_3, packed without gaps; stays null when none were
	 * passed.
	 */
	private DeviceRecord cameras[];
	/**
	 * Repeater MACs from the Intent, sent on to the repeater list; a non-zero entry is what shows
	 * accessory entries for types 320 and 341.
	 */
	private long repeaterMacs[];

	/**
	 * Accessory and repeater lists taken from doorInfo or wirelessBoxInfo; onCreate uses them only
	 * for counting.
	 */
	private NetMessage.AccessoryInfo accessories[];
	private NetMessage.AddCamAccount repeaters[];
	
	/**
	 * Handles packets from the NetClient connection opened in onResume, and shows the disconnect
	 * alert when the box reports a matching event.
	 */
	NetClient.RecvListener receiveCallback = new NetClient.RecvListener() {

		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int from, int reason) {
			// Packets from any other connection kind are ignored, so only the session this screen
			// opened can close it.
			if(from!=kind)
				return;

			if(from == 1) {
				if(node==null) return;
			} else if(from == 3) {
				if(node==null) return;
			}

		    // Expects at least three bytes. Byte 1 must be zero, and byte 2 selects the message
		    // layout parsed below.
		    if(data[1]!=0x0) return;
		    
		    if(data[2]==0x76) {
		    	NetMessage msg = new NetMessage(data);
		    	NetMessage.FlagBlock fb = new NetMessage.FlagBlock();
		    	fb.fromBytes(msg.buffer);
		    	// Only a zero flag addressed to this box, matched on sequence and macAddress, raises
		    	// the disconnect alert. Closing it finishes with -77.
		    	if(fb.flag==0x0&&
		    		device.sequence==fb.header.sessionId&&
		    		device.macAddress==fb.header.timestamp) {
					progressDialog.dismissProgress();
					
					progressDialog.setNegativeListener(dialogClickListener);
					progressDialog.setPositiveListener(null);
					progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
		    	} 
		    } else if(data[2]==0x1c || data[2]==0x42) {
		    	NetMessage msg = new NetMessage(data);
		    	NetMessage.PlayerProfile pp = new NetMessage.PlayerProfile();
		    	pp.fromBytes(msg.buffer);
		    	if(pp.header.sessionId==device.sequence&&
		    		pp.header.timestamp==device.macAddress&&
		    		pp.header.flags!=device.kind) {
		    	}
		    } else if(data[2]==(byte)0xb3 || data[2]==(byte)0xba) {
		    	NetMessage msg = new NetMessage(data);
		    	NetMessage.StatusBlock sb = new NetMessage.StatusBlock();
		    	sb.fromBytes(msg.buffer);
		    	// Status messages must match sequence, macAddress and kind; a mismatch stops
		    	// handling here.
		    	if(sb.header.sessionId!=device.sequence||
		    		sb.header.timestamp!=device.macAddress||
		    		sb.header.flags!=device.kind) {
		    		return;
		    	}
		    } else if (data[2] == 0x7e) {
		    	// This message kind is acted on only for connection kind 2.
		    	if(kind!=2) return;
		    	NetMessage msg = new NetMessage(data);
		    	NetMessage.LargeRecord lr = new NetMessage.LargeRecord();
		    	lr.fromBytes(msg.buffer);
				if(lr.minor != 1) return;
				// The qualified name reads the activity's node field, because the callback
				// parameter of the same name hides it. The record id must equal that session's
				// kind.
				if(lr.id != ActivityUserHGBoxWASettingAddDevice.this.node.kind) return;
		    	progressDialog.dismissProgress();
		    	
		    	progressDialog.setNegativeListener(dialogClickListener);
		    	progressDialog.setPositiveListener(null);
		    	progressDialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
		    }
		}

		@Override
		public void onLargeDataRecv(String filename, int reason, byte[] record) {
		    
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			Toast mesg_err;
			String ssid;
			
			// Each add entry checks its preconditions, shows a toast and stops on failure, or
			// starts a child screen for a result.
			switch(v.getId()) {
			case R.id.imgBack_user_hgboxwa_setting_adddevice:
				onBackPressed();
				break;
				
			case R.id.imgHome_user_hgboxwa_setting_adddevice:
				// -77 closes this screen and is the same code onActivityResult passes upward, so a
				// stack of screens using it unwinds together.
				setResult(-77);
				finish();
				break;
				
			case R.id.llayoutAddRepeater_user_hgboxwa_setting_adddevice:
				// Repeater list, request 61, which also receives the known repeater MACs.
				intent = new Intent(ActivityUserHGBoxWASettingAddDevice.this, ActivityUserHGBoxWASettingAddRepeat433List.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				intent.putExtra("LIST_REPEATER_433_MAC", repeaterMacs);
				startActivityForResult(intent, 61);
				break;
				
			case R.id.llayoutAddCamera_user_hgboxwa_setting_adddevice:
				ssid = NetworkUtils.getWifiSsid(getApplicationContext());
				// Cameras open without checks only when kind is 1 and the Wi-Fi SSID starts with
				// "SK-". For example, kind 2 with nearbyEnabled false shows the skLimit toast,
				// while the same case with nearbyEnabled true continues.
				if(kind != 1 || !ssid.startsWith("SK-")) {
					if(!ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
						mesg_err = Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT);
						mesg_err.show();
						
						break;
					}
				}
				intent = new Intent(ActivityUserHGBoxWASettingAddDevice.this, ActivityUserHomeGuardBoxSettingCamera.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);
				startActivityForResult(intent, 60);
				break;
				
			case R.id.llayoutAddDoorMagnet_user_hgboxwa_setting_adddevice:
			case R.id.llayoutBodyMotion_user_hgboxwa_setting_adddevice:
			case R.id.llayoutSmoke_user_hgboxwa_setting_adddevice:
			case R.id.llayoutGas_user_hgboxwa_setting_adddevice:
			case R.id.llayoutRemoteCtrl_user_hgboxwa_setting_adddevice:
			case R.id.llayoutEmergancyBtn_user_hgboxwa_setting_adddevice:
			case R.id.llayoutWater_user_hgboxwa_setting_adddevice:
			case R.id.llayoutUnvier_user_hgboxwa_setting_adddevice:
			case R.id.llayoutDoorBell_user_hgboxwa_setting_adddevice:
			case R.id.llayoutRS_user_hgboxwa_setting_adddevice:
			case R.id.llayoutGlass_user_hgboxwa_setting_adddevice:
			case R.id.llayoutSmokeII_user_hgboxwa_setting_adddevice:
				// Without nearbyEnabled, accessories can be added only over connection kind 1.
				if(!ApplicationIOTNoGroup.getInstance().nearbyEnabled&&
					kind != 1) {
					mesg_err = Toast.makeText(getApplicationContext(), getString(R.string.dialog_content_skLimit), Toast.LENGTH_SHORT);
					mesg_err.show();
					
					break;
				}
				
				// Remote and emergency buttons count against remoteLimit, all other entries
				// against deviceLimit. On type 335 with remoteCount 10 and remoteLimit 10, a
				// remote tap shows the limit toast and opens nothing.
				if((v.getId()==R.id.llayoutRemoteCtrl_user_hgboxwa_setting_adddevice||
					v.getId()==R.id.llayoutEmergancyBtn_user_hgboxwa_setting_adddevice)&&
					remoteCount>=remoteLimit) {
					mesg_err = Toast.makeText(getApplicationContext(), "新增裝置數量已達上限", Toast.LENGTH_SHORT);
					mesg_err.show();
					break;
				}
				
				if(v.getId()!=R.id.llayoutRemoteCtrl_user_hgboxwa_setting_adddevice&&
					v.getId()!=R.id.llayoutEmergancyBtn_user_hgboxwa_setting_adddevice&&
					deviceCount>=deviceLimit) {
					mesg_err = Toast.makeText(getApplicationContext(), "新增裝置數量已達上限", Toast.LENGTH_SHORT);
					mesg_err.show();
					break;
				}
				
				intent = new Intent(ActivityUserHGBoxWASettingAddDevice.this, ActivityUserHGBoxWASettingAddDeviceI01.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);

				// Each entry sends a fixed ACC_TYPE byte; the long-click handler uses the same
				// mapping, so both must change together.
				switch(v.getId()) {
				case R.id.llayoutAddDoorMagnet_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x3);
					break;
					
				case R.id.llayoutBodyMotion_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x4);
					break;

				case R.id.llayoutSmoke_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x5);
					break;

				case R.id.llayoutSmokeII_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0xf);
					break;

				case R.id.llayoutGas_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x6);
					break;
					
				case R.id.llayoutRemoteCtrl_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x7);
					break;
					
				case R.id.llayoutEmergancyBtn_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x8);
					break;
					
				case R.id.llayoutWater_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0xb);
					break;
					
				case R.id.llayoutUnvier_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x9);
					break;
					
				case R.id.llayoutDoorBell_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0xc);
					break;

				case R.id.llayoutRS_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0xd);
					break;

				case R.id.llayoutGlass_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0xe);
					break;
				}
				
				// Cameras are renumbered from DEV_CAM_0 while null slots are skipped, matching the
				// keys onCreate reads, so the child screen can read them the same way.
				if(cameras != null) {
					if(cameras.length > 0) {
						int camIdx = 0;
						for(DeviceRecord cam:cameras) {
							if(cam==null) continue;
							intent.putExtra("DEV_CAM_"+Integer.toString(camIdx++), cam);
						}
					}
				}
				// Request 62 serves every accessory type, whether opened by click or by long
				// click.
				startActivityForResult(intent, 62);
				break;
			}
		}
	};
	
	/**
	 * Attached only when nearbyEnabled is set. It opens the search screen in place of the add
	 * screen, with the same limit checks but without the kind check.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			switch(v.getId()) {
			case R.id.llayoutAddDoorMagnet_user_hgboxwa_setting_adddevice:
			case R.id.llayoutBodyMotion_user_hgboxwa_setting_adddevice:
			case R.id.llayoutSmoke_user_hgboxwa_setting_adddevice:
			case R.id.llayoutGas_user_hgboxwa_setting_adddevice:
			case R.id.llayoutRemoteCtrl_user_hgboxwa_setting_adddevice:
			case R.id.llayoutSmokeII_user_hgboxwa_setting_adddevice:
			case R.id.llayoutEmergancyBtn_user_hgboxwa_setting_adddevice:
			case R.id.llayoutWater_user_hgboxwa_setting_adddevice:
			case R.id.llayoutUnvier_user_hgboxwa_setting_adddevice:
			case R.id.llayoutDoorBell_user_hgboxwa_setting_adddevice:
			case R.id.llayoutRS_user_hgboxwa_setting_adddevice:
			case R.id.llayoutGlass_user_hgboxwa_setting_adddevice:
				if((v.getId()==R.id.llayoutRemoteCtrl_user_hgboxwa_setting_adddevice||
						v.getId()==R.id.llayoutEmergancyBtn_user_hgboxwa_setting_adddevice)&&
						remoteCount>=remoteLimit) {
						Toast.makeText(getApplicationContext(), "新增裝置數量已達上限", Toast.LENGTH_SHORT).show();
						break;
					}
					
					if(v.getId()!=R.id.llayoutRemoteCtrl_user_hgboxwa_setting_adddevice&&
						v.getId()!=R.id.llayoutEmergancyBtn_user_hgboxwa_setting_adddevice&&
						deviceCount>=deviceLimit) {
						Toast.makeText(getApplicationContext(), "新增裝置數量已達上限", Toast.LENGTH_SHORT).show();
						break;
					}
				Intent intent = new Intent(ActivityUserHGBoxWASettingAddDevice.this, ActivityUserHGBoxWASearchACC.class);
				intent.putExtra("DEVICE", device);
				intent.putExtra("NODE", node);
				intent.putExtra("KIND", kind);

				switch(v.getId()) {
				case R.id.llayoutAddDoorMagnet_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x3);
					break;
					
				case R.id.llayoutBodyMotion_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x4);
					break;

				case R.id.llayoutSmoke_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x5);
					break;

				case R.id.llayoutSmokeII_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0xf);
					break;

				case R.id.llayoutGas_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x6);
					break;
					
				case R.id.llayoutRemoteCtrl_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x7);
					break;
					
				case R.id.llayoutEmergancyBtn_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x8);
					break;
					
				case R.id.llayoutWater_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0xb);
					break;
					
				case R.id.llayoutUnvier_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0x9);
					break;
					
				case R.id.llayoutDoorBell_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0xc);
					break;

				case R.id.llayoutRS_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0xd);
					break;

				case R.id.llayoutGlass_user_hgboxwa_setting_adddevice:
					intent.putExtra("ACC_TYPE", (byte)0xe);
					break;
				}
				
				if(cameras != null) {
					if(cameras.length > 0) {
						int camIdx = 0;
						for(DeviceRecord cam:cameras) {
							if(cam==null) continue;
							intent.putExtra("DEV_CAM_"+Integer.toString(camIdx++), cam);
						}
					}
				}
				startActivityForResult(intent, 62);
				break;
			default:
				break;
			}
			// Returning true for every view consumes the long click, so no normal click follows a
			// long press.
			return true;
		}
		
	};
	
	
	/**
	 * Any button on the alert finishes the screen with -77.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Codes at or below -77 from a child are passed on unchanged, so the whole chain of
		// screens closes.
		if(resultCode<=-77) {
			setResult(resultCode);
			finish();
			return;
		}
		
		// Clearing the flag lets the onResume that follows a child's return run normally instead
		// of finishing.
		resumed = false;
		
		switch (requestCode) {			
		case 60:
		case 61:
		case 62:
			// A successful child result with data is copied into this screen's own result and ends
			// it; cancels or empty results leave the menu open.
			if(resultCode == Activity.RESULT_OK&&data!=null){
				setResult(Activity.RESULT_OK, new Intent(data));
				finish();
				return;
			} else {
				return;
			}
			
		default:
			return;
		}
	}
	
	private void initViews() {
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only stores the orientation; nothing else changes on rotation.
		if(orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_hgboxwa_setting_adddevice);
		// All four extras may be absent. KIND then defaults to 0, which turns off networking.
		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0x0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		repeaterMacs = getIntent().getLongArrayExtra("LIST_REPEATER_433_MAC");
		
		if(device==null) {
			device = new DeviceRecord((short) 310);
		}
		
		// Checks four fixed camera slots, then copies the non-null ones into an array of exact
		// size. For example, slots {A, null, B, null} give cameras {A, B}.
		DeviceRecord cams[] = new DeviceRecord[4];
		int num = 0;
		for(int i=0;i<cams.length;i++) {
			cams[i] = (DeviceRecord)getIntent().getSerializableExtra("DEV_CAM_" + Integer.toString(i));
			if(cams[i]==null) continue;
			++num;
		}
		
		if(num>0) {
			int count = 0;
			cameras = new DeviceRecord[num];
			for(int i=0;i<cams.length;i++){
				if(cams[i]==null) continue;
				cameras[count] = cams[i];
				++count;
			}
		}
		
		// Types 335, 336, 337 and 350 keep their lists in doorInfo. Every other type reads them
		// from wirelessBoxInfo.
		switch(device.deviceTypeCode) {
		case 350:
			accessories = device.doorInfo.accessories;
			repeaters = device.doorInfo.camAccounts;
			break;
			
		case 335:
		case 336:
		case 337:
			accessories = device.doorInfo.accessories;
			repeaters = device.doorInfo.camAccounts;
			break;
		default:
			accessories = device.wirelessBoxInfo.accessories;
			repeaters = device.wirelessBoxInfo.camAccounts;
			break;		
		}

		// Limits by type: 310, 320, 322, 337, 341 and 350 allow 25 devices and 35 remotes; 335
		// allows 15 and 10; 336 allows 15 and 25; any other type, 351 included, 15 and 20.
		switch(device.deviceTypeCode) {
		case 310:
		case 320:
		case 322:
		case 341:
		case 350:
			deviceLimit = 25;
			remoteLimit = 35;
			break;
			
		case 335:
			deviceLimit = 15;
			remoteLimit = 10;
			break;

		case 336:
			deviceLimit = 15;
			remoteLimit = 25;
			break;

		case 337:
			deviceLimit = 25;
			remoteLimit = 35;
			break;

		default:
			deviceLimit = 15;
			remoteLimit = 20;
			break;
		}
		
		// Entries with device2 0x0, 0x1, 0x2 or 0xa are not counted. 0x7, 0x8 and 0xc count as
		// remotes, the rest as devices. For example, accessories {0x3, 0x7, 0x0, null} give
		// deviceCount 1 and remoteCount 1.
		deviceCount = 0;
		remoteCount = 0;
		for(NetMessage.AccessoryInfo ai : accessories) {
        	if(ai==null) continue;
			if(ai.device2 == 0x0||
				ai.device2 == 0x1||
				ai.device2 == 0x2||
				ai.device2 == 0xa) continue;

			if(ai.device2 == 0x7||
				ai.device2 == 0x8||
				ai.device2 == 0xc) ++remoteCount;
			else ++deviceCount;
		}
		// Repeater accounts use the same skip values and always add to deviceCount, so they use up
		// the same cap as sensors.
		for(NetMessage.AddCamAccount ac : repeaters) {
        	if(ac==null) continue;
			if(ac.device2 == 0x0||
				ac.device2 == 0x1||
				ac.device2 == 0x2||
				ac.device2 == 0xa) continue;

			++deviceCount;
		}
		
		ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutAddCamera = (LinearLayout) findViewById(R.id.llayoutAddCamera_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutAddRepeater = (LinearLayout) findViewById(R.id.llayoutAddRepeater_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutAddDoorMagnet = (LinearLayout) findViewById(R.id.llayoutAddDoorMagnet_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutBodyMotion = (LinearLayout) findViewById(R.id.llayoutBodyMotion_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutSmoke = (LinearLayout) findViewById(R.id.llayoutSmoke_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutGas = (LinearLayout) findViewById(R.id.llayoutGas_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutRemoteCtrl = (LinearLayout) findViewById(R.id.llayoutRemoteCtrl_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutEmergency = (LinearLayout) findViewById(R.id.llayoutEmergancyBtn_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutWater = (LinearLayout) findViewById(R.id.llayoutWater_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutUnvier = (LinearLayout) findViewById(R.id.llayoutUnvier_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutDoorBell = (LinearLayout) findViewById(R.id.llayoutDoorBell_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutRS = (LinearLayout) findViewById(R.id.llayoutRS_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutGlass = (LinearLayout) findViewById(R.id.llayoutGlass_user_hgboxwa_setting_adddevice);
		LinearLayout llayoutSmokeII = (LinearLayout) findViewById(R.id.llayoutSmokeII_user_hgboxwa_setting_adddevice);
		// Starts cleared, so the first onResume after creation sets it without finishing.
		resumed = false;
		
		progressDialog = new DialogHelper(this);
		progressDialog.setNegativeListener(dialogClickListener);
		foregroundReceiver = new Receive_Foreground(this);
		
		// Types not listed here keep every entry shown.
		switch(device.deviceTypeCode) {
		case 351:
			llayoutAddCamera.setVisibility(View.GONE);
			llayoutSmoke.setVisibility(View.GONE);
			llayoutGas.setVisibility(View.GONE);
			llayoutRemoteCtrl.setVisibility(View.GONE);
			llayoutEmergency.setVisibility(View.GONE);
			llayoutWater.setVisibility(View.GONE);
			llayoutDoorBell.setVisibility(View.GONE);
			llayoutGlass.setVisibility(View.GONE);
			llayoutSmokeII.setVisibility(View.GONE);
			break;
			
		case 335:
		case 336:
		case 337:
			llayoutAddCamera.setVisibility(View.GONE);
			break;
			
		case 350:
			llayoutAddCamera.setVisibility(View.GONE);
			break;

		case 320:
		case 341:
			// hide the accessory entries while no repeater MAC is set
			boolean hasRepeater = false;
			// A null list or one holding only zeros counts as having no repeater.
			if(repeaterMacs != null) {
				for(long macs:repeaterMacs) {
					if(macs==0) continue;
					hasRepeater = true;
					break;
				}
			}
			if(!hasRepeater) {
				llayoutAddDoorMagnet.setVisibility(View.GONE);
				llayoutBodyMotion.setVisibility(View.GONE);
				llayoutSmoke.setVisibility(View.GONE);
				llayoutGas.setVisibility(View.GONE);
				llayoutRemoteCtrl.setVisibility(View.GONE);
				llayoutEmergency.setVisibility(View.GONE);
				llayoutWater.setVisibility(View.GONE);
				llayoutUnvier.setVisibility(View.GONE);
				llayoutDoorBell.setVisibility(View.GONE);
				llayoutRS.setVisibility(View.GONE);
				llayoutGlass.setVisibility(View.GONE);
				llayoutSmokeII.setVisibility(View.GONE);
			}
		}
		
		initViews();
		
		// Hidden entries still get listeners, but a view set to GONE cannot be tapped.
		imgBack.setOnClickListener(clickListener);
		llayoutAddCamera.setClickable(true);
		llayoutAddCamera.setOnClickListener(clickListener);
		llayoutAddRepeater.setClickable(true);
		llayoutAddRepeater.setOnClickListener(clickListener);
		llayoutAddDoorMagnet.setClickable(true);
		llayoutAddDoorMagnet.setOnClickListener(clickListener);
		llayoutBodyMotion.setClickable(true);
		llayoutBodyMotion.setOnClickListener(clickListener);
		llayoutSmoke.setClickable(true);
		llayoutSmoke.setOnClickListener(clickListener);
		llayoutGas.setClickable(true);
		llayoutGas.setOnClickListener(clickListener);
		llayoutRemoteCtrl.setClickable(true);
		llayoutRemoteCtrl.setOnClickListener(clickListener);
		llayoutEmergency.setClickable(true);
		llayoutEmergency.setOnClickListener(clickListener);
		llayoutWater.setClickable(true);
		llayoutWater.setOnClickListener(clickListener);
		llayoutUnvier.setClickable(true);
		llayoutUnvier.setOnClickListener(clickListener);
		llayoutDoorBell.setClickable(true);
		llayoutDoorBell.setOnClickListener(clickListener);
		llayoutRS.setClickable(true);
		llayoutRS.setOnClickListener(clickListener);
		llayoutGlass.setClickable(true);
		llayoutGlass.setOnClickListener(clickListener);
		llayoutSmokeII.setClickable(true);
		llayoutSmokeII.setOnClickListener(clickListener);
		// Long-press search is offered only when nearbyEnabled is set, so the long-click handler
		// never runs otherwise.
		if(ApplicationIOTNoGroup.getInstance().nearbyEnabled) {
			llayoutAddDoorMagnet.setOnLongClickListener(longClickListener);
			llayoutBodyMotion.setOnLongClickListener(longClickListener);
			llayoutSmoke.setOnLongClickListener(longClickListener);
			llayoutGas.setOnLongClickListener(longClickListener);
			llayoutRemoteCtrl.setOnLongClickListener(longClickListener);
			llayoutEmergency.setOnLongClickListener(longClickListener);
			llayoutWater.setOnLongClickListener(longClickListener);
			llayoutUnvier.setOnLongClickListener(longClickListener);
			llayoutDoorBell.setOnLongClickListener(longClickListener);
			llayoutRS.setOnLongClickListener(longClickListener);
			llayoutGlass.setOnLongClickListener(longClickListener);
			llayoutSmokeII.setOnLongClickListener(longClickListener);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Undoes what onResume set up: drops the connection when kind is not zero, unregisters the
	 * receiver and closes any open dialogs, so a child screen can open its own connection.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		progressDialog.dismissProgress();
		if(kind != 0x00)NetClient.getInstance().disconnect();
		foregroundReceiver.unregister();
		progressDialog.dismissAlert();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A second resume without a child result in between finishes with -77. For example,
		// returning from another app closes this screen, while returning from a child through
		// onActivityResult does not.
		if(resumed) {
			setResult(-77);
			finish();
			return;
		}
		
		resumed = true;
		foregroundReceiver.register();
		
		// Listens only for this box, passing its macAddress as the single id.
		if(kind != 0x00)NetClient.getInstance().connect(getApplicationContext(), node, kind,
				new long[]{device.macAddress}, receiveCallback, null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
}
