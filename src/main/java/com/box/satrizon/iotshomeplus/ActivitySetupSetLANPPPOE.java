/*
 * Collects the PPPoE user name and password for the device and stores them in the settings pack
 * before moving on to SSID setup. onCreate takes the node, kind and pack from the Intent and fills
 * both fields from the pack's primary device. onResume and onPause open and close the NetClient
 * connection; its completion callback raises an error alert when the service state is not 1.
 * Pressing next checks the fields, writes them as fixed-size byte arrays and starts the SSID
 * screen for a result. A returned code of -77 or lower finishes this screen with that code.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
public class ActivitySetupSetLANPPPOE extends Activity {
	private DialogHelper dialogHelper;
	private int orientation = -1;
	GuardedConnection.SessionData node;
	private int kind;
	ConnectionState settingPack;
	EditTextByteLength userText, passwordText;
	CheckBox passwordCheckBox;

	/**
	 * After a connect completes with a service state other than 1, this shows an alert whose
	 * negative button runs closeListener and which has no positive action.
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
				case R.id.imgNext_setup_set_lan_pppoe:
					// The user name is trimmed but the password is used as typed, so spaces in a
					// password are kept. A user of only spaces counts as empty. Either field being
					// empty shows an alert, and nothing is written to the pack.
					String user = userText.getText().toString().trim();
					String password = passwordText.getText().toString();
					if (user.equals("") || password.equals("")) {
						dialogHelper.setNegativeListener(dismissListener);
						dialogHelper.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_emptyCommon));
						return;
					}

					// Enables the device part. Each value is stored zero-padded or cut to 48
					// bytes, for example "ab" becomes 2 bytes followed by 46 zeros. getBytes uses
					// the platform default charset.
					settingPack.primaryDevice.enabled = (byte) 1;
					settingPack.primaryDevice.pppoeUser = Arrays.copyOf(user.getBytes(), 48);
					settingPack.primaryDevice.pppoePassword = Arrays.copyOf(password.getBytes(), 48);
					Intent intent = new Intent(ActivitySetupSetLANPPPOE.this, ActivitySetupSetSSID.class);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("SETTINGPACK", settingPack);
					startActivityForResult(intent, 0);
					break;
				case R.id.imgBack_setup_set_lan_pppoe:
					onBackPressed();
					break;
			}
		}
	};

	CompoundButton.OnCheckedChangeListener passwordToggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.chkPassword_setup_set_lan_pppoe:
					// The selection end is saved before the input type changes and set again
					// afterwards, so the cursor stays where it was. isChecked picks between the
					// two input types.
					int start = passwordText.getSelectionEnd();
					passwordText.setInputType(isChecked ? 145 : 129);
					passwordText.setSelection(start);
					break;
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes of -77 or lower, such as -78 from a closing alert, are passed up and this screen
		// finishes. Ordinary results leave it open so the fields can be edited again.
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
		setContentView(R.layout.activity_setup_set_lan_pppoe);

		AppLogger.logInfo("ActivitySetupSetLANPPPOE", "onCreate");
		dialogHelper = new DialogHelper(this);

		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		settingPack = (ConnectionState) getIntent().getSerializableExtra("SETTINGPACK");

		//get control
		userText = (EditTextByteLength) findViewById(R.id.editUser_setup_set_lan_pppoe);
		passwordText = (EditTextByteLength) findViewById(R.id.editPassword_setup_set_lan_pppoe);
		passwordCheckBox = (CheckBox) findViewById(R.id.chkPassword_setup_set_lan_pppoe);
		ImageView back = (ImageView) findViewById(R.id.imgBack_setup_set_lan_pppoe);
		ImageView next = (ImageView) findViewById(R.id.imgNext_setup_set_lan_pppoe);

		//set text
		userText.setMaxByteLength(47);
		// A limit of 47 bytes per field leaves at least one zero byte at the end of each 48-byte
		// array written on next.
		passwordText.setMaxByteLength(47);
		ConnectionState pack = settingPack;
		// Fills the fields from the stored byte arrays when the pack has a primary device;
		// otherwise both fields start empty.
		if (pack != null && pack.primaryDevice != null) {
			String user = NetworkUtils.bytesToString(pack.primaryDevice.pppoeUser);
			String password = NetworkUtils.bytesToString(settingPack.primaryDevice.pppoePassword);

			userText.setText(user);
			passwordText.setText(password);
		}

		back.setClickable(true);
		back.setOnClickListener(clickListener);
		next.setClickable(true);
		next.setOnClickListener(clickListener);
		passwordCheckBox.setOnCheckedChangeListener(passwordToggleListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the device connection while hidden; onResume connects again with the same node
		// and kind.
		NetClient.getInstance().disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NetClient.getInstance().connect(getApplicationContext(), node, kind, null, connectListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Used for the empty-field alert. It does nothing, so the user stays here to complete the
	 * fields.
	 */
	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	/**
	 * Finishes with -78. The onActivityResult of the screen that started this one treats that code
	 * as a signal to finish as well.
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-78);
			finish();
		}
	};
}
