/*
 * Shows a menu of six buttons for one device, of which only one group of three is visible, chosen
 * by the device's modeIndex. Each visible button opens the same list screen with a different
 * INFO_TYPE. While the screen is in front it keeps a NetClient connection for the given KIND.
 * onResume opens the connection and onPause closes it, and netListener raises a disconnect alert
 * whose button finishes with -77. onActivityResult passes results of -77 or lower upward. Any
 * other result rearms the resume check so the connection reopens.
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

public class ActivityUserLockEyeSettingIDMenu2P extends Activity
{
	private DialogManager dialog;
	private Receive_Foreground receiver;
	/**
	 * Set by the first onResume and cleared whenever a child returns a result above -77. If it is
	 * still set on a later resume, the screen closes.
	 */
	private boolean resumedOnce;
	private int orientation = -1;

//===============================================================================================
	private int kind;
	/**
	 * Read from the DEVICE extra in onCreate, and needed there at once: extInfo.modeIndex decides
	 * which buttons show. Its sequence and macAddress are matched against replies.
	 */
	private DeviceRecord device;
	/**
	 * Passed unchanged to connect and to every child. With kind 2, its timestamp identifies which
	 * 0x7e record applies to this screen.
	 */
	SessionData node;

//===============================================================================================
	RecvListener netListener = new RecvListener()
	{
		// Each packet must match this screen's kind and, for kinds 1 and 3, carry a node. Only
		// packets with a zero second byte are examined; the third byte selects how the rest is
		// decoded.
		@Override
		public void onRecv(byte[] data, SessionData node, final int kind, final int connectType)
		{
			if (kind != ActivityUserLockEyeSettingIDMenu2P.this.kind)
				return;

			if (kind == 1 && node == null)
				return;
			else if (kind == 3 && node == null)
				return;

			if (data[1] == 0)
			{
				// Packets of type 0x1c or 0x42 are decoded as a DeviceReport and compared with
				// sequence, macAddress, kind and deviceTypeCode of the device record.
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

					// Any progress spinner is closed first so that only the alert remains. The
					// negative button finishes with -77 through dismissListener, and no positive
					// action is set.
					dialog.dismissProgress();

					dialog.setNegativeListener(dismissListener);
					dialog.setPositiveListener(null);

					dialog.showAlert(true
							, getString(R.string.dialog_title_message)
							, getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
				}
				else if (data[2] == 0x7e)
				{
					// Only a kind-2 connection handles this record. Example: a record with minor 1
					// and id equal to node.timestamp shows the alert; minor 0, or any other id, is
					// ignored.
					if (ActivityUserLockEyeSettingIDMenu2P.this.kind == 2)
					{
						NetMessage nmsg = new NetMessage(data);
						LargeRecord lr = new LargeRecord();

						lr.fromBytes(nmsg.buffer);

						if (lr.minor != 1) return;
						if (lr.id != ActivityUserLockEyeSettingIDMenu2P.this.node.timestamp) return;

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
		// Example: a child that finishes with -77 gives -77 <= -77, so this screen finishes with
		// -77 too and its parent sees the same code. A child returning RESULT_OK (-1) instead
		// clears resumedOnce, so the onResume that follows reconnects.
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
			// Every button except back opens the same list screen with the same three extras. Only
			// INFO_TYPE differs: buttons 1 to 6 send 3 to 8 in order. Request code 0 is not
			// checked in onActivityResult.
			switch (v.getId())
			{
			case R.id.imgBack_user_common_menu:
				onBackPressed();
				break;

			case R.id.btnMenu01_user_common_menu:
			{
				Intent mIntent = new Intent(ActivityUserLockEyeSettingIDMenu2P.this, ActivityUserLockEyeSettingIDList.class);

				mIntent.putExtra("DEVICE", device);
				mIntent.putExtra("NODE", node);
				mIntent.putExtra("KIND", kind);
				mIntent.putExtra("INFO_TYPE", (byte)3);

				startActivityForResult(mIntent, 0);
			}
				break;

			case R.id.btnMenu02_user_common_menu:
			{
				Intent mIntent = new Intent(ActivityUserLockEyeSettingIDMenu2P.this, ActivityUserLockEyeSettingIDList.class);

				mIntent.putExtra("DEVICE", device);
				mIntent.putExtra("NODE", node);
				mIntent.putExtra("KIND", kind);
				mIntent.putExtra("INFO_TYPE", (byte)4);

				startActivityForResult(mIntent, 0);
			}
				break;

			case R.id.btnMenu03_user_common_menu:
			{
				Intent mIntent = new Intent(ActivityUserLockEyeSettingIDMenu2P.this, ActivityUserLockEyeSettingIDList.class);

				mIntent.putExtra("DEVICE", device);
				mIntent.putExtra("NODE", node);
				mIntent.putExtra("KIND", kind);
				mIntent.putExtra("INFO_TYPE", (byte)5);

				startActivityForResult(mIntent, 0);
			}
				break;

			// Buttons 4 to 6 are reachable only when modeIndex is nonzero, because onCreate hides
			// them otherwise.
			case R.id.btnMenu04_user_common_menu:
			{
				Intent mIntent = new Intent(ActivityUserLockEyeSettingIDMenu2P.this, ActivityUserLockEyeSettingIDList.class);

				mIntent.putExtra("DEVICE", device);
				mIntent.putExtra("NODE", node);
				mIntent.putExtra("KIND", kind);
				mIntent.putExtra("INFO_TYPE", (byte)6);

				startActivityForResult(mIntent, 0);
			}
				break;

			case R.id.btnMenu05_user_common_menu:
			{
				Intent mIntent = new Intent(ActivityUserLockEyeSettingIDMenu2P.this, ActivityUserLockEyeSettingIDList.class);

				mIntent.putExtra("DEVICE", device);
				mIntent.putExtra("NODE", node);
				mIntent.putExtra("KIND", kind);
				mIntent.putExtra("INFO_TYPE", (byte)7);

				startActivityForResult(mIntent, 0);
			}
				break;

			case R.id.btnMenu06_user_common_menu:
			{
				Intent mIntent = new Intent(ActivityUserLockEyeSettingIDMenu2P.this, ActivityUserLockEyeSettingIDList.class);

				mIntent.putExtra("DEVICE", device);
				mIntent.putExtra("NODE", node);
				mIntent.putExtra("KIND", kind);
				mIntent.putExtra("INFO_TYPE", (byte)8);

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
			// Finishing with -77 asks a parent that handles results the same way to close too, so
			// the whole chain of screens unwinds.
			setResult(-77);
			finish();
		}
	};

//===============================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_common_menu);

		// KIND defaults to 0, which opens no connection. The code below reads device.extInfo
		// without a check, so the DEVICE extra must be present for this screen.
		node = (SessionData) this.getIntent().getSerializableExtra("NODE");
		kind = this.getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)this.getIntent().getSerializableExtra("DEVICE");

		resumedOnce = false;

		TextView txt_title_bar = (TextView) findViewById(R.id.txtTitle_user_common_menu);
		Button btn_menu1 = (Button) findViewById(R.id.btnMenu01_user_common_menu);
		Button btn_menu2 = (Button) findViewById(R.id.btnMenu02_user_common_menu);
		Button btn_menu3 = (Button) findViewById(R.id.btnMenu03_user_common_menu);
		Button btn_menu4 = (Button) findViewById(R.id.btnMenu04_user_common_menu);
		Button btn_menu5 = (Button) findViewById(R.id.btnMenu05_user_common_menu);
		Button btn_menu6 = (Button) findViewById(R.id.btnMenu06_user_common_menu);
		ImageView img_back = (ImageView) findViewById(R.id.imgBack_user_common_menu);

		txt_title_bar.setText("電子鎖設定");
		btn_menu1.setText("一般模式使用者密碼");
		btn_menu2.setText("一般模式訪客密碼");
		btn_menu3.setText("一般模式一次性密碼");
		btn_menu4.setText("安全模式管理者密碼");
		btn_menu5.setText("安全模式使用者密碼");
		btn_menu6.setText("安全模式一次性密碼");

		// modeIndex of 0 shows buttons 1–3 and hides 4–6. Any other value does the reverse, so
		// exactly three buttons are ever visible.
		if (device.extInfo.modeIndex == 0)
		{
			btn_menu1.setVisibility(View.VISIBLE);
			btn_menu2.setVisibility(View.VISIBLE);
			btn_menu3.setVisibility(View.VISIBLE);
			btn_menu4.setVisibility(View.GONE);
			btn_menu5.setVisibility(View.GONE);
			btn_menu6.setVisibility(View.GONE);
		}
		else
		{
			btn_menu1.setVisibility(View.GONE);
			btn_menu2.setVisibility(View.GONE);
			btn_menu3.setVisibility(View.GONE);
			btn_menu4.setVisibility(View.VISIBLE);
			btn_menu5.setVisibility(View.VISIBLE);
			btn_menu6.setVisibility(View.VISIBLE);
		}

		// The negative button is tied to closing the screen from the start, before any alert
		// appears.
		dialog = new DialogManager(this);
		dialog.setNegativeListener(dismissListener);
		receiver = new Receive_Foreground(this);

		img_back.setClickable(true);
		img_back.setOnClickListener(dismiss_action);
		btn_menu1.setOnClickListener(dismiss_action);
		btn_menu2.setOnClickListener(dismiss_action);
		btn_menu3.setOnClickListener(dismiss_action);
		btn_menu4.setOnClickListener(dismiss_action);
		btn_menu5.setOnClickListener(dismiss_action);
		btn_menu6.setOnClickListener(dismiss_action);
	}

//===============================================================================================
	@Override
	protected void onPause()
	{
		super.onPause();

		// Undoes onResume. The connection is dropped only when kind is nonzero, matching the
		// condition under which it was opened, and the receiver is unregistered.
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
			// Every child started for a result delivers onActivityResult before this point, which
			// clears the flag. So this runs when the screen resumes without a child result, and
			// the screen closes with -77 so its parent closes as well.
			setResult(-77);
			finish();
		}
		else
		{
			resumedOnce = true;
			// Registration here is paired with the unregister in onPause.
			receiver.register();

			if (kind != 0)
			{
				// connect takes the device's macAddress wrapped in a one-element array.
				long[] timestamp = new long[1];
				// connect takes the device's macAddress wrapped in a one-element array.
				timestamp[0] = device.macAddress;
				// Opens a new connection on every first resume, including each return from a
				// child, because onPause always disconnected the previous one.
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
