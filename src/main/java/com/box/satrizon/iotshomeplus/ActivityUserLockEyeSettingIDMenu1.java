/*
 * Shows a three-button menu for one device and keeps a network connection to that device open
 * while the screen is in front. onCreate reads the NODE, KIND and DEVICE extras. onResume
 * registers the foreground receiver and, when KIND is nonzero, connects through the shared
 * NetClient with netListener; onPause undoes both. netListener filters received packets by kind
 * and device, and on a matching disconnect message it shows an alert whose button closes the
 * screen with result -77. Each button starts a child screen for a result with the same three
 * extras, and onActivityResult either passes a close request upward or rearms the resume check.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.NetClient.RecvListener;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection.SessionData;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.NetMessage.DeviceReport;
import com.box.satrizon.netservice.NetMessage.FlagBlock;
import com.box.satrizon.netservice.NetMessage.LargeRecord;

public class ActivityUserLockEyeSettingIDMenu1 extends Activity
{
	private DialogManager dialog;
	private Receive_Foreground receiver;
	/**
	 * Set by the first onResume and cleared by onActivityResult, so coming back from a child
	 * reconnects instead of closing the screen.
	 */
	private boolean resumedOnce;
	private int orientation = -1;

//===============================================================================================
	private int kind;
	/**
	 * Taken from the DEVICE extra. Its sequence and macAddress are matched against replies, and
	 * macAddress is passed to connect.
	 */
	private DeviceRecord device;
	/**
	 * Passed to connect and to every child screen. When kind is 2, its timestamp must equal the id
	 * of a 0x7e record.
	 */
	SessionData node;

//===============================================================================================
	RecvListener netListener = new RecvListener()
	{
		// NetClient calls this for each received packet. It returns early unless the packet is for
		// this screen's kind, carries a node when kind is 1 or 3, and has a zero second byte. The
		// third byte then selects the message type.
		@Override
		public void onRecv(byte[] data, SessionData node, final int kind, final int connectType)
		{
			if (kind != ActivityUserLockEyeSettingIDMenu1.this.kind)
				return;

			if (kind == 1 && node == null)
				return;
			else if (kind == 3 && node == null)
				return;

			if (data[1] == 0)
			{
				// Report messages are decoded into a DeviceReport and compared field by field with
				// the device record from the DEVICE extra.
				if (data[2] == 0x1c || data[2] == 0x42)
				{
					NetMessage nmsg = new NetMessage(data);
					DeviceReport dreport = new DeviceReport();
					dreport.fromBytes(nmsg.buffer);

					if (dreport.node.sessionId != device.sequence)
						return;
					if (dreport.node.timestamp != device.macAddress)
						return;
					if (dreport.node.flags != device.kind)
						return;
					if (dreport.node.port == device.deviceTypeCode)
						return;
				}
				else if (data[2] == 0x76)
				{
					NetMessage nmsg = new NetMessage(data);
					FlagBlock flagReply = new FlagBlock();
					flagReply.fromBytes(nmsg.buffer);

					// The alert is shown only for a zero flag whose header matches this device's
					// sequence and macAddress. Other blocks are ignored.
					if (flagReply.flag != 0)
						return;
					if (device.sequence != flagReply.header.sessionId)
						return;
					if (device.macAddress != flagReply.header.timestamp)
						return;

					// Replaces any progress spinner with a modal alert. The negative button closes
					// this screen through dismissListener, and no positive action is set.
					dialog.dismissProgress();

					dialog.setNegativeListener(dismissListener);
					dialog.setPositiveListener(null);

					dialog.showAlert(true
							, getString(R.string.dialog_title_message)
							, getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				}
				else if (data[2] == 0x7e)
				{
					// This record is handled only when the screen was opened with kind 2. It needs
					// minor equal to 1 and an id equal to the node's timestamp before the same
					// disconnect alert is shown.
					if (ActivityUserLockEyeSettingIDMenu1.this.kind == 2)
					{
						NetMessage nmsg = new NetMessage(data);
						LargeRecord lr = new LargeRecord();

						lr.fromBytes(nmsg.buffer);

						if (lr.minor != 1) return;
						if (lr.id != ActivityUserLockEyeSettingIDMenu1.this.node.timestamp) return;

						dialog.dismissProgress();

						dialog.setNegativeListener(dismissListener);
						dialog.setPositiveListener(null);

						dialog.showAlert(true
								, getString(R.string.dialog_title_message)
								, getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
					}
				}
			}
		}

		@Override
		public void onLargeDataRecv(String source, int type, byte[] data) {
		}
	};

//===============================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Android delivers this before the following onResume. Example: a child that finishes with
		// -77 passes -77 <= -77, so this screen also finishes with -77 and the close moves on to
		// its own parent. A normal result such as RESULT_OK (-1) instead clears resumedOnce, so
		// the coming onResume reconnects.
		super.onActivityResult(requestCode, resultCode, data);

		/* clear this screen */
		if (resultCode <= -77)
		{
			setResult(resultCode);
			finish();
		}
		else
		{
			resumedOnce = false;
		}
	}

//===============================================================================================
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (orientation != newConfig.orientation)
		{
			orientation = newConfig.orientation;
		}
	}

//===============================================================================================
	View.OnClickListener dismiss_action = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Back uses the normal back behaviour. The first and third buttons open the same list
			// screen and differ only in INFO_TYPE (1 or 2); the second opens the next menu. Every
			// child uses request code 0, which onActivityResult does not check.
			switch (v.getId())
			{
			case R.id.imgBack_user_common_menu:
				onBackPressed();
				break;

			case R.id.btnMenu01_user_common_menu:
			{
				Intent mIntent = new Intent(ActivityUserLockEyeSettingIDMenu1.this, ActivityUserLockEyeSettingIDList.class);

				mIntent.putExtra("DEVICE", device);
				mIntent.putExtra("NODE", node);
				mIntent.putExtra("KIND", kind);
				mIntent.putExtra("INFO_TYPE", (byte)1);

				startActivityForResult(mIntent, 0);
			}
				break;

			case R.id.btnMenu02_user_common_menu:
			{
				Intent mIntent = new Intent(ActivityUserLockEyeSettingIDMenu1.this, ActivityUserLockEyeSettingIDMenu2P.class);

				mIntent.putExtra("DEVICE", device);
				mIntent.putExtra("NODE", node);
				mIntent.putExtra("KIND", kind);

				startActivityForResult(mIntent, 0);
			}
				break;

			case R.id.btnMenu03_user_common_menu:
			{
				Intent mIntent = new Intent(ActivityUserLockEyeSettingIDMenu1.this, ActivityUserLockEyeSettingIDList.class);

				mIntent.putExtra("DEVICE", device);
				mIntent.putExtra("NODE", node);
				mIntent.putExtra("KIND", kind);
				mIntent.putExtra("INFO_TYPE", (byte)2);

				startActivityForResult(mIntent, 0);
			}
				break;

			default:
				break;

			}
		}
	};

//===============================================================================================
	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			// Finishing with -77 makes a parent that handles results the same way close as well.
			setResult(-77);
			finish();
		}
	};

//===============================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_common_menu);

		node = (SessionData) this.getIntent().getSerializableExtra("NODE");
		// KIND defaults to 0, which opens no connection. When it is nonzero, DEVICE must be
		// present because onResume reads device.macAddress.
		kind = this.getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)this.getIntent().getSerializableExtra("DEVICE");

		resumedOnce = false;

		TextView txt_title_bar = (TextView) findViewById(R.id.txtTitle_user_common_menu);
		Button btn_menu1 = (Button) findViewById(R.id.btnMenu01_user_common_menu);
		Button btn_menu2 = (Button) findViewById(R.id.btnMenu02_user_common_menu);
		Button btn_menu3 = (Button) findViewById(R.id.btnMenu03_user_common_menu);
		ImageView img_back = (ImageView) findViewById(R.id.imgBack_user_common_menu);

		txt_title_bar.setText("電子鎖設定");
		btn_menu1.setText("卡片");
		btn_menu2.setText("密碼");
		btn_menu3.setText("指紋");

		// The negative button is tied to closing the screen before any alert is shown.
		dialog = new DialogManager(this);
		dialog.setNegativeListener(dismissListener);
		receiver = new Receive_Foreground(this);

		img_back.setClickable(true);
		img_back.setOnClickListener(dismiss_action);
		btn_menu1.setOnClickListener(dismiss_action);
		btn_menu2.setOnClickListener(dismiss_action);
		btn_menu3.setOnClickListener(dismiss_action);
	}

//===============================================================================================
	@Override
	protected void onPause()
	{
		super.onPause();

		// Reverses onResume. The connection is dropped only when kind is nonzero, matching the
		// condition under which it was opened, and the receiver registered in onResume is
		// unregistered.
		dialog.dismissProgress();
		if (kind != 0)
			NetClient.getInstance().disconnect();
		receiver.unregister();
		dialog.dismissAlert();
	}

//===============================================================================================
	@Override
	protected void onResume()
	{
		super.onResume();

		/* resumed again without a result from a child screen: close this screen */
		if (resumedOnce)
		{
			// Any child started for a result triggers onActivityResult first, which clears the
			// flag. This path is therefore taken when the screen resumes without one, for example
			// from the background.
			setResult(-77);
			finish();
		}
		else
		{
			resumedOnce = true;
			// Registration is paired with the unregister in onPause, so each visible period
			// registers once.
			receiver.register();

			if (kind != 0)
			{
				long[] timestamp = new long[1];
				// connect takes the device's macAddress wrapped in a one-element array.
				timestamp[0] = device.macAddress;
				// Connects through the shared NetClient with netListener as the receive callback.
				// onPause disconnects it, so each return from a child opens a new connection.
				NetClient.getInstance().connect(getApplicationContext(), node
						, kind, timestamp, netListener, null);
			}
		}
	}

//===============================================================================================	
	@Override
	protected void onStart() {
		super.onStart();
	}
//===============================================================================================
}
