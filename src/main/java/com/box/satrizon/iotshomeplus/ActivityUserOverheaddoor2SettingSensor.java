/*
 * Shows and edits the per-sensor settings of a door device passed in the launching intent, then
 * hands the edited DeviceRecord back as the activity result. onCreate reads the DEVICE, NODE and
 * KIND extras and uses deviceTypeCode to choose which sensor rows are visible. updateViews then
 * fills those rows from doorInfo. For codes 335, 336, 337 and 350, some sensor type rows open a
 * selection screen whose result is written into labelList. onBackPressed folds the name fields and
 * toggles back into the doorInfo bit masks. While resumed with a non-zero kind, a NetClient
 * connection feeds recvListener, which can show a disconnect alert that closes the screen with
 * result -77.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.EditTextByteLength;

public class ActivityUserOverheaddoor2SettingSensor extends Activity
{
	/**
	 * Registered in onResume and unregistered in onPause, so it is only active while the screen is
	 * in the foreground.
	 */
	private Receive_Foreground foregroundReceiver;
	/**
	 * Shared by the packet handler and the lifecycle methods. Its negative button is wired to
	 * dialogListener, which closes the screen.
	 */
	private DialogManager messageDialog;
	
	/**
	 * Starts at -1, so the first configuration change always stores the new orientation. Nothing
	 * else reads it.
	 */
	private int orientation=-1;
	
	/**
	 * Connection kind taken from the KIND extra. Zero means no NetClient connection is opened or
	 * closed, and packets received for any other kind are dropped.
	 */
	private int kind;
	private DeviceRecord device;
	/**
	 * Session data passed to NetClient.connect and forwarded to the selection screen. Its
	 * timestamp identifies the session that case 126 of the packet handler reacts to.
	 */
	GuardedConnection.SessionData node;
	
	/**
	 * Set on every resume that keeps the screen open and cleared only in onActivityResult or
	 * onCreate. A resume that does not follow a child result therefore finds it true and closes
	 * the screen with -77.
	 */
	private boolean exitPending;
	
	/**
	 * Set only in onCreate, before updateViews runs. It gates both updateSensorLabels and the
	 * handIndex write-back in onBackPressed.
	 */
	private boolean sensorsVisible = false;
	
	/** 
	 * Network message receive listener for NetClient. 
	 */
	NetClient.RecvListener recvListener=new NetClient.RecvListener()
	{
		// Large data transfers are ignored by this screen.
		@Override
		public void onLargeDataRecv(String extra, int startPos, byte[] packet)
		{
		}
		
		// Filters packets by kind, node and header fields before acting. Only commands 126 and 118
		// produce a visible effect: a disconnect alert.
		@Override
		public void onRecv(byte[] packet, GuardedConnection.SessionData node, int kind, int connectNum)
		{
			if(kind!=ActivityUserOverheaddoor2SettingSensor.this.kind)
				return;
			// For kinds 1 and 3 a packet without session data is dropped before its bytes are
			// read.
			if(kind==1)
			{
				if(node==null)
					return;
			}
			if(kind==3)
			{
				if(node==null)
					return;
			}
			
			// Only packets whose second byte is 0 are handled. The third byte selects the command,
			// and any other command falls through to default.
			if(packet[1]==0)
			{
				switch(packet[2])
				{
					case 28:
					case 66:
					{
						NetMessage message=new NetMessage(packet);
						NetMessage.FullRecord2 record=new NetMessage.FullRecord2();
						record.parse(message.buffer);
						
						if(record.header.sessionId==device.sequence)
							if(record.header.flags==device.kind)
								if(record.header.port==device.deviceTypeCode)
									if(record.header.timestamp!=device.macAddress)
									{
									}
					}
					break;
					
					case -77:
					case -70:
					{
						NetMessage message=new NetMessage(packet);
						NetMessage.ComplexBlock block=new NetMessage.ComplexBlock();
						block.parse(message.buffer);
						
						if(block.header.sessionId!=device.sequence)
							return;
						if(block.header.flags!=device.kind)
							return;
						if(block.header.port!=device.code)
							return;
					}
					break;
					
					case 126:
					{
						// Command 126 is honoured only on kind 2 connections, and only when minor
						// is 1 and the block id equals this screen's node timestamp. Anything else
						// leaves the screen unchanged.
						if(ActivityUserOverheaddoor2SettingSensor.this.kind!=2)
							return;
						
						NetMessage message=new NetMessage(packet);
						NetMessage.LargeRecord block=new NetMessage.LargeRecord();
						block.parse(message.buffer);
						
						if(block.minor!=1)
							return;
						
						if(block.id!=ActivityUserOverheaddoor2SettingSensor.this.node.timestamp)
							return;
						
						// Any pending progress dialog is cleared first, so the alert is the only
						// dialog shown. The positive listener is cleared, which leaves only the
						// negative button's path that closes with -77.
						messageDialog.dismissProgress();
						messageDialog.setNegativeListener(dialogListener);
						messageDialog.setPositiveListener(null);
						messageDialog.showAlert(true, getString(R.string.dialog_title_message),
								getString(R.string.dialog_content_disconnect)+"("+4+")");
					}
					break;
					
					case 118:
					{
						NetMessage message=new NetMessage(packet);
						NetMessage.FlagBlock block=new NetMessage.FlagBlock();
						block.parse(message.buffer);
						
						// Command 118 reacts only to a zero flag whose header session and flags
						// match this device's sequence and kind. The device code is not compared
						// here.
						if(block.flag!=0)
							return;
						if(device.sequence!=block.header.sessionId)
							return;
						if(device.kind!=block.header.flags)
							return;
						
						messageDialog.dismissProgress();
						messageDialog.setNegativeListener(dialogListener);
						messageDialog.setPositiveListener(null);
						messageDialog.showAlert(true, getString(R.string.dialog_title_message),
								getString(R.string.dialog_content_disconnect)+"("+4+")");
					}
					break;
					
					default:
						break;
				}
			}
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Intent intent;
				
			switch(view.getId()) {
				case R.id.imgBack_user_overheaddoor_setting_sensor:
					// Back goes through onBackPressed, so the edits are saved into the returned
					// device.
					onBackPressed();
					break;
				case R.id.imgHome_user_overheaddoor_setting_sensor:
					// Home closes with -77 and no DEVICE extra, so edits made on this screen are
					// not returned.
					setResult(-77);
					finish();
					break;
				
				case R.id.rlayoutS1Type433_user_overheaddoor_setting_sensor:
					// The three type rows differ only in SENSOR_NO (0, 1 or 2). The child screen
					// is expected to echo that number back, and onActivityResult uses it to pick
					// the labelList slot.
					intent = new Intent(ActivityUserOverheaddoor2SettingSensor.this, ActivityUserOverheaddoor2Select433Menu.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("SENSOR_NO", 0);
					startActivityForResult(intent, 60);
					break;
				
				case R.id.rlayoutS2Type433_user_overheaddoor_setting_sensor:
					intent = new Intent(ActivityUserOverheaddoor2SettingSensor.this, ActivityUserOverheaddoor2Select433Menu.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("SENSOR_NO", 1);
					startActivityForResult(intent, 60);
					break;
					
				case R.id.rlayoutS3Type433_user_overheaddoor_setting_sensor:
					intent = new Intent(ActivityUserOverheaddoor2SettingSensor.this, ActivityUserOverheaddoor2Select433Menu.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("SENSOR_NO", 2);
					startActivityForResult(intent, 60);
					break;
			}
		}
	};
	
	/**
	 * Dialog listener for alert window.
	 */
	DialogInterface.OnClickListener dialogListener=new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			// Every alert button that reaches this listener ends the screen the same way Home
			// does.
			setResult(-77);
			finish();
		}
	};
	
	TextView s1TypeText, s1NameText, s2TypeText, s2NameText, s3TypeText, s3NameText;
	
	LinearLayout s1TitleLayout, s2TitleLayout;
	TextView s1TitleText, s2TitleText;
	LinearLayout s1CtxLayout, s2CtxLayout;
	LinearLayout s1NameLayout, s2NameLayout, s3NameLayout;
	RelativeLayout s1ActionLayout, s2ActionLayout, s3ActionLayout;
	/**
	 * These name fields are read back only for device codes other than 335, 336 and 337. For those
	 * three codes the names appear in the title text views instead.
	 */
	EditTextByteLength s1NameEdit, s2NameEdit, s3NameEdit;
	ToggleButton s1NotifyToggle, s1ActionToggle;
	ToggleButton s2NotifyToggle, s2ActionToggle;
	ToggleButton notifyS3Toggle, actionS3Toggle;
	
	/**
	 * Must run after onCreate has found the views and set sensorsVisible. Notify toggles mirror
	 * legIndex bits directly, while action toggles are the inverse of handIndex bits. Example:
	 * legIndex 5 and handIndex 2 give S1 notify on, S2 off, S3 on, and actions S1 on, S2 off, S3
	 * on.
	 */
	private void updateViews()
	{
		switch(device.deviceTypeCode)
		{
			// For 335 to 337 the sensor names are shown as titles. For every other code they go
			// into the editable name fields.
			case 335:
			case 336:
			case 337:
				s1TitleText.setText(device.doorInfo.sensor1Name);
				if(device.deviceTypeCode!=336)
					s2TitleText.setText(device.doorInfo.sensor2Name);
				else
					s2TitleText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2));
				break;
					
			default:
				s1NameEdit.setText(device.doorInfo.sensor1Name);	
				s2NameEdit.setText(device.doorInfo.sensor2Name);	
				s3NameEdit.setText(device.doorInfo.sensor3Name);	
				break;
		}
		
		if((device.doorInfo.legIndex & 1) > 0)
			s1NotifyToggle.setChecked(true);
		else
			s1NotifyToggle.setChecked(false);
		
		if((device.doorInfo.handIndex & 1) > 0)
			s1ActionToggle.setChecked(false);
		else
			s1ActionToggle.setChecked(true);
		
		if((device.doorInfo.legIndex & 2) > 0)
			s2NotifyToggle.setChecked(true);
		else
			s2NotifyToggle.setChecked(false);
		
		if((device.doorInfo.handIndex & 2) > 0)
			s2ActionToggle.setChecked(false);
		else
			s2ActionToggle.setChecked(true);
		
		if((device.doorInfo.legIndex & 4) > 0)
			notifyS3Toggle.setChecked(true);
		else
			notifyS3Toggle.setChecked(false);
		
		if((device.doorInfo.handIndex & 4) > 0)
			actionS3Toggle.setChecked(false);
		else
			actionS3Toggle.setChecked(true);
		
		// Runs last, so the titles it writes for codes with visible sensor rows replace the ones
		// set above.
		updateSensorLabels();
	}
	

	/**
	 * Fills the type and name rows of sensors 1 to 3 from labelList entries 0 to 2 using the same
	 * lookup for each. labelList must hold at least three non-null strings, since equals is called
	 * on each entry.
	 */
	private void updateSensorLabels()
	{
		// Only deviceTypeCode values 335, 336, 337 and 350 set sensorsVisible. For every other device the
		// sensor type rows are not filled in.
		if (sensorsVisible == false) return;
		
		String name = "";
		//sensor 1
		String s = device.doorInfo.labelList[0];
		// A label of "0" or an empty label means the sensor is LAN. Any other value is an
		// accessory id and is looked up in the accessories by id. If no entry matches, the name
		// shows "-". Null entries are skipped.
		if (s.equals("0") || s.equals("") == true)
		{
			s1TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_lan));
			s1NameText.setText("");
			s1TitleText.setText(device.doorInfo.sensor1Name);
		}
		else
		{
			s1TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_wifi));
			
			name = "";
			// Scans the accessories in order, and the first entry whose id string equals the label
			// supplies the name.
			for (NetMessage.AccessoryInfo info : device.doorInfo.accessories)
			if (info != null && NetworkUtils.bytesToString(info.id).equals(s))
			{
				name = NetworkUtils.bytesToString(info.name);
				break;
			}
			
			// A matching accessory with an empty name is also shown as "-".
			if (name.equals("")) name = "-";
			s1NameText.setText(name);
		}
		// The sensor 1 title is set to sensor1Name whichever branch ran.
		s1TitleText.setText(device.doorInfo.sensor1Name);

		//sensor 2
		s = device.doorInfo.labelList[1];
		if (s.equals("0") || s.equals("") == true)
		{
			s2TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_lan));
			s2NameText.setText("");
			
			switch(device.deviceTypeCode)
			{
				case 336:
					s2TitleText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2));
					break;
				default:
					s2TitleText.setText(device.doorInfo.sensor2Name);
					break;
			}
		}
		else
		{
			s2TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_wifi));
			
			name = "";
			for (NetMessage.AccessoryInfo info : device.doorInfo.accessories)
			if (info != null && NetworkUtils.bytesToString(info.id).equals(s))
			{
				name = NetworkUtils.bytesToString(info.name);
				break;
			}
			
			if (name.equals("")) name = "-";
			s2NameText.setText(name);
		}
		// Reapplied after both branches, so for 336 the sensor 2 title is always the fixed string,
		// even when the label is an accessory id.
		if(device.deviceTypeCode!=336)
			s2TitleText.setText(device.doorInfo.sensor2Name);
		else
			s2TitleText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2));
			
		
		//sensor 3
		s = device.doorInfo.labelList[2];
		// Sensor 3 has no title text view, so only its type and name rows change.
		if (s.equals("0") || s.equals("") == true)
		{
			s3TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_lan));
			s3NameText.setText("");
		}
		else
		{
			s3TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_wifi));
			
			name = "";
			for (NetMessage.AccessoryInfo info : device.doorInfo.accessories)
			if (info != null && NetworkUtils.bytesToString(info.id).equals(s))
			{
				name = NetworkUtils.bytesToString(info.name);
				break;
			}
			
			if (name.equals("")) name = "-";
			s3NameText.setText(name);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_user_overheaddoor2_setting_sensor);

			node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
			kind = getIntent().getIntExtra("KIND", 0);
			device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
			
			// Without a DEVICE extra a record with code 302 is used. 302 falls into the default
			// group below, which hides only the sensor 3 name and action rows and leaves
			// sensorsVisible false.
			if(device==null)
				device = new DeviceRecord((short) 302);
			
			s1TitleLayout = (LinearLayout) findViewById(R.id.llayoutS1Title_user_overheaddoor_setting_sensor);
			s2TitleLayout = (LinearLayout) findViewById(R.id.llayoutS2Title_user_overheaddoor_setting_sensor);
			LinearLayout s3TitleLayout = (LinearLayout) findViewById(R.id.llayoutS3Title_user_overheaddoor_setting_sensor);
			
			s1TitleText = (TextView) findViewById(R.id.txtS1Title_user_overheaddoor_setting_sensor);
			s2TitleText = (TextView) findViewById(R.id.txtS2Title_user_overheaddoor_setting_sensor);
			
			s1CtxLayout = (LinearLayout) findViewById(R.id.llayoutS1Ctx_user_overheaddoor_setting_sensor);
			s2CtxLayout = (LinearLayout) findViewById(R.id.llayoutS2Ctx_user_overheaddoor_setting_sensor);
			LinearLayout s3CtxLayout = (LinearLayout) findViewById(R.id.llayoutS3Ctx_user_overheaddoor_setting_sensor);
			s1NameLayout = (LinearLayout) findViewById(R.id.llayoutS1Name_user_overheaddoor_setting_sensor);
			s1ActionLayout = (RelativeLayout) findViewById(R.id.rlayoutS1Action_user_overheaddoor_setting_sensor);
			s2NameLayout = (LinearLayout) findViewById(R.id.llayoutS2Name_user_overheaddoor_setting_sensor);
			s2ActionLayout = (RelativeLayout) findViewById(R.id.rlayoutS2Action_user_overheaddoor_setting_sensor);
			s3NameLayout = (LinearLayout) findViewById(R.id.llayoutS3Name_user_overheaddoor_setting_sensor);
			s3ActionLayout = (RelativeLayout) findViewById(R.id.rlayoutS3Action_user_overheaddoor_setting_sensor);
			
			s1NameEdit = (EditTextByteLength) findViewById(R.id.editS1Name_user_overheaddoor_setting_sensor);
			s2NameEdit = (EditTextByteLength) findViewById(R.id.editS2Name_user_overheaddoor_setting_sensor);
			s3NameEdit = (EditTextByteLength) findViewById(R.id.editS3Name_user_overheaddoor_setting_sensor);
			s1NotifyToggle = (ToggleButton) findViewById(R.id.togglebtnS1Notify_user_overheaddoor_setting_sensor);
			s1ActionToggle = (ToggleButton) findViewById(R.id.togglebtnS1Action_user_overheaddoor_setting_sensor);
			s2NotifyToggle = (ToggleButton) findViewById(R.id.togglebtnS2Notify_user_overheaddoor_setting_sensor);
			s2ActionToggle = (ToggleButton) findViewById(R.id.togglebtnS2Action_user_overheaddoor_setting_sensor);
			notifyS3Toggle = (ToggleButton) findViewById(R.id.togglebtnS3Notify_user_overheaddoor_setting_sensor);
			actionS3Toggle = (ToggleButton) findViewById(R.id.togglebtnS3Action_user_overheaddoor_setting_sensor);
			
			ImageView btnBack = (ImageView) findViewById(R.id.imgBack_user_overheaddoor_setting_sensor);
			ImageView btnHome = (ImageView) findViewById(R.id.imgHome_user_overheaddoor_setting_sensor);
		
			s1TypeText = (TextView) findViewById(R.id.txtS1Type433_user_overheaddoor_setting_sensor);
			s1NameText = (TextView) findViewById(R.id.txtS1Name433_user_overheaddoor_setting_sensor);
			s2TypeText = (TextView) findViewById(R.id.txtS2Type433_user_overheaddoor_setting_sensor);
			s2NameText = (TextView) findViewById(R.id.txtS2Name433_user_overheaddoor_setting_sensor);
			s3TypeText = (TextView) findViewById(R.id.txtS3Type433_user_overheaddoor_setting_sensor);
			s3NameText = (TextView) findViewById(R.id.txtS3Name433_user_overheaddoor_setting_sensor);
			
			RelativeLayout s1TypeLayout = (RelativeLayout) findViewById(R.id.rlayoutS1Type433_user_overheaddoor_setting_sensor);
			RelativeLayout s2TypeLayout = (RelativeLayout) findViewById(R.id.rlayoutS2Type433_user_overheaddoor_setting_sensor);
			RelativeLayout s3TypeLayout = (RelativeLayout) findViewById(R.id.rlayoutS3Type433_user_overheaddoor_setting_sensor);
			
			// deviceTypeCode chooses which sensor rows are shown. The three groups hide different title,
			// content, name and action rows. 335, 336/350 and 337 instead show the sensor type
			// rows and make them clickable.
			switch(device.deviceTypeCode)
			{
				case 29:
				case 305:
				case 335:
				case 338:
				case 342:
				case 348:
					// This group hides the sensor 1 and 2 title and content rows and the sensor 3
					// name and action rows. Code 335 additionally shows and wires only the sensor
					// 3 type row.
					s1TitleLayout.setVisibility(View.GONE);
					s1CtxLayout.setVisibility(View.GONE);
					s2TitleLayout.setVisibility(View.GONE);
					s2CtxLayout.setVisibility(View.GONE);
					s3NameLayout.setVisibility(View.GONE);
					s3ActionLayout.setVisibility(View.GONE);
					
					if(device.deviceTypeCode == 335)
					{
						sensorsVisible = true;
						
						s3TypeLayout.setVisibility(View.VISIBLE);
						
						s3TypeLayout.setOnClickListener(clickListener);
						
						s1NameLayout.setVisibility(View.GONE);
						s2NameLayout.setVisibility(View.GONE);
						s1ActionLayout.setVisibility(View.GONE);
						s2ActionLayout.setVisibility(View.GONE);
						s3ActionLayout.setVisibility(View.GONE);
					}
					break;
					
				case 308:
				case 324:
				case 336:
				case 349:
				case 350:
					s1TitleLayout.setVisibility(View.GONE);
					s1CtxLayout.setVisibility(View.GONE);
					s2NameLayout.setVisibility(View.GONE);
					s3NameLayout.setVisibility(View.GONE);
					s3ActionLayout.setVisibility(View.GONE);
					
					if(device.deviceTypeCode == 336 || device.deviceTypeCode == 350)
					{
						// 336, 349 and 350 use a fixed string for the sensor 2 title instead of
						// sensor2Name.
						s2TitleText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2));
						
						sensorsVisible = true;
						s3TypeLayout.setVisibility(View.VISIBLE);
						
						s2TypeLayout.setOnClickListener(clickListener);
						s3TypeLayout.setOnClickListener(clickListener);
						
						s1NameLayout.setVisibility(View.GONE);
						s2NameLayout.setVisibility(View.GONE);
						s1ActionLayout.setVisibility(View.GONE);
						s2ActionLayout.setVisibility(View.GONE);
						s3ActionLayout.setVisibility(View.GONE);
					}
					else if(device.deviceTypeCode == 349)
						s2TitleText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_s2_2));
					
					break;
					
				default:
					s3NameLayout.setVisibility(View.GONE);
					s3ActionLayout.setVisibility(View.GONE);
					
					if( device.deviceTypeCode == 337)
					{
						sensorsVisible = true;
						s1TypeLayout.setVisibility(View.VISIBLE);
						s2TypeLayout.setVisibility(View.VISIBLE);
						s3TypeLayout.setVisibility(View.VISIBLE);
						
						s1TypeLayout.setOnClickListener(clickListener);
						s2TypeLayout.setOnClickListener(clickListener);
						s3TypeLayout.setOnClickListener(clickListener);
						
						s1NameLayout.setVisibility(View.GONE);
						s2NameLayout.setVisibility(View.GONE);
						s1ActionLayout.setVisibility(View.GONE);
						s2ActionLayout.setVisibility(View.GONE);
						s3ActionLayout.setVisibility(View.GONE);
					}
					break;
			}
			
			// Cleared so that the first onResume after creation keeps the screen open.
			exitPending=false;
			
			messageDialog=new DialogManager(this);
			messageDialog.setNegativeListener(dialogListener);
			
			foregroundReceiver=new Receive_Foreground(this);
			
			// Called after sensorsVisible has been decided, because updateSensorLabels returns
			// early while it is false.
			updateViews();
			
			btnBack.setOnClickListener(clickListener);
			btnHome.setOnClickListener(clickListener);
	}

	/**
	 * To process select 433.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i)
	{
		super.onActivityResult(requestCode, resultCode, i);
		
		// results at or below -77 close this screen as well
		if(resultCode<=-77)
		{
			setResult(resultCode);
			finish();
			return;
		}
		// Clearing the flag lets the onResume that follows a child result keep this screen open.
		exitPending=false;
		
		// Only request 60 with RESULT_OK and a data intent changes anything. The ACC_ID extra must
		// be present, since equals is called on it.
		if (requestCode == 60)
		if (resultCode == RESULT_OK)
		{
			if (i != null)
			{	
				String name    = i.getStringExtra("ACC_NAME");
				String id      = i.getStringExtra("ACC_ID");
				int    sensorNo= i.getIntExtra("SENSOR_NO", 0);
				
				if (sensorNo == 0)
				{
					// The chosen id is stored in memory before the rows change. It reaches the
					// caller only when the screen is left through Back.
					device.doorInfo.labelList[0] = id;
					if (id.equals("0") || id.equals("") == true)
					{
						s1TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_lan));
						s1NameText.setText("-");
						
						// For 335 to 337 the selected name replaces the sensor 1 title. For other
						// codes a LAN choice leaves the title unchanged.
						switch(device.deviceTypeCode)
						{
							case 335:
							case 336:
							case 337:
								s1TitleText.setText(name);
								break;
							default:
								break;
						}
					}
					else
					{
						s1TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_wifi));
							
						switch(device.deviceTypeCode)
						{
							case 335:
							case 336:
							case 337:
								s1TitleText.setText(name);
								break;
							default:
								s1NameText.setText(name);
								break;
						}
					}
				}
				else if (sensorNo == 1)
				{
					device.doorInfo.labelList[1] = id;
					if (id.equals("0") || id.equals("") == true)
					{
						s2TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_lan));
						s2NameText.setText("-");
						
						// Code 336 is not listed here, so its sensor 2 title keeps the fixed
						// string set in onCreate.
						switch(device.deviceTypeCode)
						{
							case 335:
							case 337:
								s2TitleText.setText(name);
								break;
							default:
								break;
						}
					}
					else
					{
						s2TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_wifi));
							
						switch(device.deviceTypeCode)
						{
							case 335:
							case 337:
								s2TitleText.setText(name);
								break;
							default:
								s2NameText.setText(name);
								break;
						}
					}
				}
				else if (sensorNo == 2)
				{
					device.doorInfo.labelList[2] = id;
					if (id.equals("0") || id.equals("") == true)
					{
						s3TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_lan));
						s3NameText.setText("-");
					}
					else
					{
						s3TypeText.setText(getString(R.string.act_user_overheaddoor2_setting_sensor_style_wifi));
						
						// For 335 to 337 the sensor 3 name row is left as it was, even when an
						// accessory is chosen.
						switch(device.deviceTypeCode)
						{
							case 335:
							case 336:
							case 337:
								break;
							default:
								s3NameText.setText(name);
								break;
						}
					}
				}
			}
		}
	}

	
	/**
	 * To process the button "Back" event.
	 */
	@Override
	public void onBackPressed()
	{
		switch(device.deviceTypeCode)
		{
			case 335:
			case 336:
			case 337:
				//NOP
				break;
				
			default:
				// Names are read back only for codes whose name fields were filled in updateViews.
				device.doorInfo.sensor1Name=s1NameEdit.getText().toString();
				device.doorInfo.sensor2Name=s2NameEdit.getText().toString();
				device.doorInfo.sensor3Name=s3NameEdit.getText().toString();
				break;
		}
		
		// Each toggle sets or clears its own bit, and the byte cast keeps the other bits. Example:
		// legIndex 0x09 with S1 on, S2 off and S3 on gives 0x09, then 0x09, then 0x0D.
		if(s1NotifyToggle.isChecked())
			device.doorInfo.legIndex = (byte) (device.doorInfo.legIndex | 1);
		else
			device.doorInfo.legIndex = (byte) (device.doorInfo.legIndex & ~1);
		
		if(s2NotifyToggle.isChecked())
			device.doorInfo.legIndex = (byte) (device.doorInfo.legIndex | 2);
		else
			device.doorInfo.legIndex = (byte) (device.doorInfo.legIndex & ~2);
		
		if(notifyS3Toggle.isChecked())
			device.doorInfo.legIndex = (byte) (device.doorInfo.legIndex | 4);
		else
			device.doorInfo.legIndex = (byte) (device.doorInfo.legIndex & ~4);
		
		// Action bits are written back only when sensorsVisible is false, because those codes hide
		// the action rows. A checked toggle clears its bit: handIndex 0x07 with S1 checked becomes
		// 0x06.
		if(!sensorsVisible)
		{
			if(s1ActionToggle.isChecked())
				device.doorInfo.handIndex = (byte) (device.doorInfo.handIndex & ~1);
			else
				device.doorInfo.handIndex = (byte) (device.doorInfo.handIndex | 1);
		
			if(s2ActionToggle.isChecked())
				device.doorInfo.handIndex = (byte) (device.doorInfo.handIndex & ~2);
			else
				device.doorInfo.handIndex = (byte) (device.doorInfo.handIndex | 2);
			
			if(actionS3Toggle.isChecked())
				device.doorInfo.handIndex = (byte) (device.doorInfo.handIndex & ~4);
			else
				device.doorInfo.handIndex = (byte) (device.doorInfo.handIndex | 4);
		}
		
		// The whole edited record is returned under DEVICE with RESULT_OK for the caller to apply.
		Intent intent=new Intent();
		intent.putExtra("DEVICE", device);
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Only the orientation value is recorded; no layout is rebuilt here.
		if(orientation!=newConfig.orientation)
		{
			orientation=newConfig.orientation;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reaching this with the flag still set means the screen is resuming without a child
		// result, so it closes with -77.
		if(exitPending)
		{
			setResult(-77);
			finish();
		}
		else
		{
			exitPending=true;
			
			foregroundReceiver.register();
			
			// The connection is filtered on the device kind alone, and its packets arrive in
			// recvListener.
			if(kind!=0)
			{
				long endTastes[]={device.kind};
				
				NetClient.getInstance().connect(getApplicationContext(), node, kind, endTastes, recvListener, null);
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Dialogs are closed and the connection dropped on every pause. This matches the connect
		// and register calls that onResume makes on its next run.
		messageDialog.dismissProgress();

		if(kind!=0)
		{
			NetClient.getInstance().disconnect();
		}

		foregroundReceiver.unregister();
		messageDialog.dismissAlert();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
