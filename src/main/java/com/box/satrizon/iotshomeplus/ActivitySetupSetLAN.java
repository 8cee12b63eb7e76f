/*
 * Shows the LAN connection choices for a device (kit LAN, DHCP, PPPoE, static IP) and passes the
 * shared settings pack to the next setup screen. onCreate reads the node, kind and settings pack
 * from the launching Intent, then shows the MAC address and the kit LAN button according to the
 * device info. onResume resets the pack's primary parts from their secondary copies and opens the
 * NetClient connection, which onPause closes. Each choice button edits the pack as needed and
 * starts the next screen for a result. A result code of -77 or lower finishes this screen with the
 * same code, so the whole chain of setup screens unwinds.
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

import app.device.NetClient;
import app.util.AppLogger;

import com.box.satrizon.iotshomeplus.utility.ConnectionState;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection;

import java.math.BigInteger;

@SuppressWarnings("unused")
public class ActivitySetupSetLAN extends Activity {
	private DialogHelper dialogHelper;
	private int orientation = -1;
	GuardedConnection.SessionData node;
	private int kind;
	/**
	 * Settings pack taken from the Intent. The buttons change it before passing it on, and
	 * onResume resets its primary parts from the secondary ones.
	 */
	ConnectionState settingPack;
	TextView macAddressText;
	
	/**
	 * Registered with NetClient in onResume. When a connect completes with any service state other
	 * than 1, an alert is shown. Its positive listener is cleared and its negative button runs
	 * closeListener, which ends this screen with -78.
	 */
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int state) {
			if (NetClient.getInstance().getServiceState() != 1) {
				dialogHelper.setNegativeListener(closeListener);
				dialogHelper.setPositiveListener(null);
				dialogHelper.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			}
		}
		@Override
		public void onConnectFail(int requestCode, GuardedConnection.SessionData node, int state) {
		}
		@Override
		public void onLargeDataFail(String message, int state) {
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.btnKitLan_setup_set_lan:
				ConnectionState pack = settingPack;
				if (pack != null) {
					// Kit LAN sets the device settings minor to 2, but only when a primary timer
					// exists; otherwise the pack passes through unchanged.
					if (pack.primaryTimer != null) {
						pack.deviceSettings.minor = 2;
						pack.primaryTimer.trailer = 1;
					}
				}
				intent = new Intent(ActivitySetupSetLAN.this, ActivitySetupSetDevice.class);
				break;
			case R.id.btnDHCP_setup_set_lan:
				pack = settingPack;
				if (pack != null) {
					// DHCP turns the scene on with dhcp 1, static IP 0 and manual DNS 0, disables
					// the device part, and goes straight to SSID setup.
					if (pack.primaryScene != null) {
						pack.primaryScene.enabled = 1;
						pack.primaryScene.dhcp = 1;
						pack.primaryScene.staticIp = 0;
						pack.primaryScene.manualDns = 0;
					}
					if (pack.primaryDevice != null) {
						pack.primaryDevice.enabled = 0;
					}
				}
				intent = new Intent(ActivitySetupSetLAN.this, ActivitySetupSetSSID.class);
				break;
			case R.id.btnPPPOE_setup_set_lan:
				intent = new Intent(ActivitySetupSetLAN.this, ActivitySetupSetLANPPPOE.class);
				break;
			case R.id.btnStaticIP_setup_set_lan:
				intent = new Intent(ActivitySetupSetLAN.this, ActivitySetupSetLANStaticIP.class);
				break;
			case R.id.imgBack_setup_set_lan:
				onBackPressed();
				return;
			default:
				return;
			}
			// Reached only by the four navigation buttons; back and unknown ids return before this
			// point.
			intent.putExtra("NODE", node);
			intent.putExtra("KIND", kind);
			intent.putExtra("SETTINGPACK", settingPack);
			startActivityForResult(intent, 0);
		}
	};

	/**
	 * Formats the bytes as one unsigned number in lowercase hex with at least two digits. Signum 1
	 * makes (byte)0xFF read as 255, so it prints "ff" rather than a negative value, and {0x0A}
	 * prints "0a". Null gives an empty string.
	 */
	public String toHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		BigInteger bi = new BigInteger(1, bytes);
		return String.format("%02x", bi);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes of -77 or lower mean the setup flow must end, for example -78 from closeListener.
		// This screen passes the code up and finishes. Other codes, such as 0 after back, leave
		// this screen open.
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
		setContentView(R.layout.activity_setup_set_lan);

		AppLogger.logInfo("ActivitySetupSetLAN", "onCreate");
		dialogHelper = new DialogHelper(this);

		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		settingPack = (ConnectionState) getIntent().getSerializableExtra("SETTINGPACK");

		macAddressText = (TextView) findViewById(R.id.txtMacAddress_setup_set_lan);
		Button kitLan = (Button) findViewById(R.id.btnKitLan_setup_set_lan);
		Button dhcp = (Button) findViewById(R.id.btnDHCP_setup_set_lan);
		Button pppoe = (Button) findViewById(R.id.btnPPPOE_setup_set_lan);
		Button staticip = (Button) findViewById(R.id.btnStaticIP_setup_set_lan);
		ImageView back = (ImageView) findViewById(R.id.imgBack_setup_set_lan);

		ConnectionState pack = settingPack;
		// Kit LAN is offered only when the device reports a minor version above zero. INVISIBLE
		// keeps the button's layout space.
		if (pack != null && pack.deviceInfo != null && pack.deviceInfo.versionMinor > 0) {
			kitLan.setVisibility(View.VISIBLE);
		} else {
			kitLan.setVisibility(View.INVISIBLE);
		}

		//get mac
		pack = settingPack;
		// The MAC label is filled only when the major version is above zero. Each of the six bytes
		// is formatted on its own so every octet keeps two digits, for example a byte of 0x05
		// prints as "05" rather than "5".
		if (pack != null && pack.deviceInfo != null && pack.deviceInfo.versionMajor > 0) {
			byte mac1[] = new byte[1];
			byte mac2[] = new byte[1];
			byte mac3[] = new byte[1];
			byte mac4[] = new byte[1];
			byte mac5[] = new byte[1];
			byte mac6[] = new byte[1];
			mac1[0] = pack.deviceInfo.mac[0];
			mac2[0] = pack.deviceInfo.mac[1];
			mac3[0] = pack.deviceInfo.mac[2];
			mac4[0] = pack.deviceInfo.mac[3];
			mac5[0] = pack.deviceInfo.mac[4];
			mac6[0] = pack.deviceInfo.mac[5];
			macAddressText.setText("MAC " + toHex(mac1) + ":" + toHex(mac2) + ":" + toHex(mac3) + ":" + toHex(mac4) + ":" + toHex(mac5) + ":" + toHex(mac6));
		}

		kitLan.setOnClickListener(clickListener);
		dhcp.setOnClickListener(clickListener);
		pppoe.setOnClickListener(clickListener);
		staticip.setOnClickListener(clickListener);
		back.setClickable(true);
		back.setOnClickListener(clickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the device connection while this screen is hidden; onResume opens it again.
		NetClient.getInstance().disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ConnectionState pack = settingPack;
		if (pack != null) {
			// On every resume the primary timer, scene and device are replaced with copies of
			// their secondary versions. This discards changes the buttons made before a child
			// screen was opened.
			if (pack.secondaryTimer != null) {
				pack.primaryTimer = pack.secondaryTimer.copy();
			}
			if (pack.secondaryScene != null) {
				pack.primaryScene = pack.secondaryScene.copy();
			}
			if (pack.secondaryDevice != null) {
				pack.primaryDevice = pack.secondaryDevice.copy();
			}
		}
		if (pack != null) {
			// Minor becomes 1 when major is 0 and 3 otherwise, which replaces any 2 set earlier by
			// the kit LAN button.
			pack.deviceSettings.minor = (byte) (pack.deviceSettings.major == 0 ? 1 : 3);
		}
		NetClient.getInstance().connect(getApplicationContext(), node, kind, null, connectListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Ends the screen with -78. Each setup screen here that started it passes that code on in
	 * turn.
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-78);
			finish();
		}
	};
}
