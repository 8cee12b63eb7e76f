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

/**
 * SSID screen of the setup: the name and password of the box's own wireless network, kept in
 * primaryRule (the block ActivitySetupEnd sends as block 16) the way ActivityUserMidwaySetup keeps
 * them: the name with its SK- prefix in 32 bytes, the password of at least 8 characters in 26.
 * It continues to device setup.
 */
public class ActivitySetupSetSSID extends Activity {
	private DialogHelper dialogHelper;
	private int orientation = -1;
	GuardedConnection.SessionData node;
	private int kind;
	ConnectionState settingPack;
	EditTextByteLength ssidText, passwordText;
	CheckBox passwordCheckBox;

	/**
	 * If the service state is not 1 after connecting, the alert's close button ends this screen
	 * with -78. The previous screen propagates that code.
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
				case R.id.imgNext_setup_set_ssid:
					String ssid = ssidText.getText().toString().trim();
					String password = passwordText.getText().toString();
					if (ssid.equals("") || password.equals("")) {
						dialogHelper.setNegativeListener(dismissListener);
						dialogHelper.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_emptyCommon));
						return;
					}
					if (password.length() < 8) {
						dialogHelper.setNegativeListener(dismissListener);
						dialogHelper.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.act_setup_set_ssid_passwordShort));
						return;
					}

					settingPack.primaryRule.ssid = Arrays.copyOf(("SK-" + ssid).getBytes(), 32);
					settingPack.primaryRule.password = Arrays.copyOf(password.getBytes(), 26);
					Intent intent = new Intent(ActivitySetupSetSSID.this, ActivitySetupSetDevice.class);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("SETTINGPACK", settingPack);
					startActivityForResult(intent, 0);
					break;
				case R.id.imgBack_setup_set_ssid:
					onBackPressed();
					break;
			}
		}
	};

	CompoundButton.OnCheckedChangeListener passwordToggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int start = passwordText.getSelectionEnd();
			// 145 is visible-password text, 129 hidden-password text.
			passwordText.setInputType(isChecked ? 145 : 129);
			passwordText.setSelection(start);
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes at or below -77 are passed up so the previous screens close too.
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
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
		setContentView(R.layout.activity_setup_set_ssid);

		AppLogger.logInfo("ActivitySetupSetSSID", "onCreate");
		dialogHelper = new DialogHelper(this);

		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		settingPack = (ConnectionState) getIntent().getSerializableExtra("SETTINGPACK");

		ssidText = (EditTextByteLength) findViewById(R.id.editSSID_setup_set_ssid);
		passwordText = (EditTextByteLength) findViewById(R.id.editPassword_setup_set_ssid);
		passwordCheckBox = (CheckBox) findViewById(R.id.chkPassword_setup_set_ssid);
		ImageView back = (ImageView) findViewById(R.id.imgBack_setup_set_ssid);
		ImageView next = (ImageView) findViewById(R.id.imgNext_setup_set_ssid);

		// 28 bytes after the 3-byte SK- prefix leave one zero byte of the 32; a 25-byte password
		// leaves one of the 26.
		ssidText.setMaxByteLength(28);
		passwordText.setMaxByteLength(25);
		// The box's current name (without SK-) and password, as read by ActivitySetupInit.
		String ssid = NetworkUtils.bytesToString(settingPack.primaryRule.ssid);
		if (ssid.startsWith("SK-")) {
			ssid = ssid.substring(3);
		}
		ssidText.setText(ssid);
		passwordText.setText(NetworkUtils.bytesToString(settingPack.primaryRule.password));

		back.setClickable(true);
		back.setOnClickListener(clickListener);
		next.setClickable(true);
		next.setOnClickListener(clickListener);
		passwordCheckBox.setOnCheckedChangeListener(passwordToggleListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NetClient.getInstance().disconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NetClient.getInstance().connect(getApplicationContext(), node, kind, null, connectListener);
	}

	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-78);
			finish();
		}
	};
}
