/*
 * Collects a static IP address, subnet mask, gateway and optional DNS server and stores them in
 * the settings pack's primary scene before moving on to SSID setup. onCreate reads the node, kind
 * and pack from the Intent and fills the four fields from the stored scene. onResume and onPause
 * open and close the NetClient connection; its completion callback shows an error alert when the
 * service state is not 1. Next checks the required fields, writes each address as text in a fixed
 * 16-byte array and starts the SSID screen for a result. A returned code of -77 or lower finishes
 * this screen with that code.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import com.box.satrizon.iotshomeplus.utility.ConnectionState;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.EditTextByteLength;

import java.util.Arrays;

@SuppressWarnings("unused")
public class ActivitySetupSetLANStaticIP extends Activity {
	private DialogHelper dialogHelper;
	private int orientation = -1;
	GuardedConnection.SessionData node;
	private int kind;
	ConnectionState settingPack;
	EditTextByteLength ipText, subnetMaskText, gatewayText, dnsText;

	/**
	 * When a completed connect leaves a service state other than 1, an alert is shown whose
	 * negative button runs closeListener and ends the screen.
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
			switch (v.getId()) {
				case R.id.imgNext_setup_set_lan_staticip:
					// Only the IP address and subnet mask are required; gateway and DNS may be
					// left empty. The text is not checked for address format here.
					String ip = ipText.getText().toString().trim();
					String subnetMask = subnetMaskText.getText().toString().trim();
					String gateway = gatewayText.getText().toString().trim();
					String dns = dnsText.getText().toString().trim();
					if (ip.equals("") || subnetMask.equals("")) {
						dialogHelper.setNegativeListener(dismissListener);
						dialogHelper.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_emptyCommon));
						return;
					}

					settingPack.primaryScene.enabled = (byte) 1;
					settingPack.primaryScene.dhcp = (byte) 0;
					settingPack.primaryScene.staticIp = (byte) 1;
					settingPack.primaryScene.ipAddress = Arrays.copyOf(ip.getBytes(), 16);
					settingPack.primaryScene.subnetMask = Arrays.copyOf(subnetMask.getBytes(), 16);
					settingPack.primaryScene.gateway = Arrays.copyOf(gateway.getBytes(), 16);
					// Manual DNS is set only when DNS text was entered. If the field is empty,
					// manualDns and dnsAddress keep the values the pack already held.
					if (!dns.equals("")) {
						settingPack.primaryScene.manualDns = (byte) 1;
						settingPack.primaryScene.dnsAddress = Arrays.copyOf(dns.getBytes(), 16);
					}

					Intent intent = new Intent(ActivitySetupSetLANStaticIP.this, ActivitySetupSetSSID.class);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("SETTINGPACK", settingPack);
					startActivityForResult(intent, 0);
					break;
				case R.id.imgBack_setup_set_lan_staticip:
					onBackPressed();
					break;
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes of -77 or lower are passed up and this screen finishes, so the whole setup chain
		// closes. Any other result keeps this screen open.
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
		setContentView(R.layout.activity_setup_set_lan_staticip);

		AppLogger.logInfo("ActivitySetupSetLANStaticIP", "onCreate");
		dialogHelper = new DialogHelper(this);

		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		settingPack = (ConnectionState) getIntent().getSerializableExtra("SETTINGPACK");

		//get control
		ipText = (EditTextByteLength) findViewById(R.id.editIP_setup_set_lan_staticip);
		subnetMaskText = (EditTextByteLength) findViewById(R.id.editSubmask_setup_set_lan_staticip);
		gatewayText = (EditTextByteLength) findViewById(R.id.editGateway_setup_set_lan_staticip);
		dnsText = (EditTextByteLength) findViewById(R.id.editDNS_setup_set_lan_staticip);
		ImageView back = (ImageView) findViewById(R.id.imgBack_setup_set_lan_staticip);
		ImageView next = (ImageView) findViewById(R.id.imgNext_setup_set_lan_staticip);

		//set text
		ipText.setMaxByteLength(15);
		subnetMaskText.setMaxByteLength(15);
		gatewayText.setMaxByteLength(15);
		dnsText.setMaxByteLength(15);
		ConnectionState pack = settingPack;
		// Fills the fields only when the pack has a primary scene. The stored byte arrays are
		// turned back into text for editing.
		if (pack != null && pack.primaryScene != null) {
			String ip = NetworkUtils.bytesToString(pack.primaryScene.ipAddress);
			String subnetMask = NetworkUtils.bytesToString(settingPack.primaryScene.subnetMask);
			String gateway = NetworkUtils.bytesToString(settingPack.primaryScene.gateway);
			String dns = NetworkUtils.bytesToString(settingPack.primaryScene.dnsAddress);

			ipText.setText(ip);
			subnetMaskText.setText(subnetMask);
			gatewayText.setText(gateway);
			dnsText.setText(dns);
		}

		back.setClickable(true);
		back.setOnClickListener(clickListener);
		next.setClickable(true);
		next.setOnClickListener(clickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the device connection while this screen is not in front.
		NetClient.getInstance().disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reconnects on every resume, including the return from SSID setup.
		NetClient.getInstance().connect(getApplicationContext(), node, kind, null, connectListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Used for the missing-field alert. It does nothing, so the user stays on this screen.
	 */
	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	/**
	 * Finishes with -78, which the earlier setup screen's onActivityResult passes on because it is
	 * no greater than -77.
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-78);
			finish();
		}
	};
}
