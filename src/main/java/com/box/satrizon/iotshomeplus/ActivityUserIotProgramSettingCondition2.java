package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore.LegacySlotItem;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection.SessionData;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.NetClient.ConnectListener;
import app.device.NetClient.RecvListener;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Screen for the trigger condition of one program of ActivityUserIotProgramSetting2: which device,
 * which of its sensors or relays, and which state. It keeps the choice in info.detailA the way
 * ActivityUserIotProgramSetting2 shows it: mode 2 for a relay (off/on) and 1 for a sensor
 * (release/trigger), state the action row (0 or 1), mainKey the channel position as decimal text
 * and activeKey the channel's name.
 */
public class ActivityUserIotProgramSettingCondition2 extends Activity {
	SessionData node;
	private LegacyCameraSlotStore progList;
	private LegacySlotItem progUnit;
	ImageView conditionIcon;
	TextView conditionName;
	Spinner deviceSpinner, actionSpinner;

	private boolean resumed;
	private DeviceIconLoader iconHelper;
	private Receive_Foreground foregroundReceiver;
	/** The chosen device's channels in device spinner order, each {mode, position}. */
	private ArrayList<int[]> channels = new ArrayList<int[]>();
	ArrayAdapter<String> unknownAdapter, onOffAdapter, triggerAdapter;

	RecvListener recvListener = new RecvListener() {
		@Override
		public void onLargeDataRecv(String data, int factID, byte[] context) {
		}

		@Override
		public void onRecv(byte[] message, SessionData session, int factID, int msgType) {
		}
	};

	ConnectListener connectListener = new ConnectListener() {
		@Override
		public void onLargeDataFail(String data, int factID) {
		}

		@Override
		public void onConnectFail(int msgType, SessionData session, int factID) {
		}

		@Override
		public void onConnectComplete(SessionData session, int factID) {
		}
	};

	/**
	 * The sensors and then the relays of device that DeviceLabels names, as names and
	 * {mode, position} pairs: mode 1 for a sensor, 2 for a relay.
	 */
	static void listChannels(Context context, DeviceRecord device, ArrayList<String> names, ArrayList<int[]> channels) {
		for (int mode = 1; mode <= 2; mode++) {
			for (int i = 0; i < 8; i++) {
				String name = DeviceLabels.getNicknameByIndex(context, device, mode == 2, i);
				// A wireless box names its sensors and relays in its accessory lists.
				if (name.equals("") && device.wirelessBoxInfo != null && mode == 1 && device.wirelessBoxInfo.accessories[i] != null)
					name = NetworkUtils.bytesToString(device.wirelessBoxInfo.accessories[i].name);
				if (name.equals("") && device.wirelessBoxInfo != null && mode == 2 && device.wirelessBoxInfo.camAccounts[i] != null)
					name = NetworkUtils.bytesToString(device.wirelessBoxInfo.camAccounts[i].name);
				if (name.equals(""))
					continue;
				names.add(name);
				channels.add(new int[]{mode, i});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_iotprogram_setting_condition);
		AppLogger.logInfo("ActivityUserIotProgramSettingCondition2", "onCreate");
		node = (SessionData) getIntent().getSerializableExtra("NODE");
		progList = (LegacyCameraSlotStore) getIntent().getSerializableExtra("PROG_LIST");
		progUnit = (LegacySlotItem) getIntent().getSerializableExtra("PROG_UNIT_ONE");
		if (progUnit == null)
			progUnit = new LegacySlotItem();
		resumed = false;
		iconHelper = new DeviceIconLoader();
		foregroundReceiver = new Receive_Foreground(this);

		conditionIcon = (ImageView) findViewById(R.id.imgConditionIcon_user_iotprogram_setting_condition);
		conditionName = (TextView) findViewById(R.id.txtConditionName_user_iotprogram_setting_condition);
		deviceSpinner = (Spinner) findViewById(R.id.spinCondDevice_user_iotprogram_setting_condition);
		actionSpinner = (Spinner) findViewById(R.id.spinCondAct_user_iotprogram_setting_condition);
		LinearLayout conditionLayout = (LinearLayout) findViewById(R.id.llayoutCondition_user_iotprogram_setting_condition);
		ImageView backIcon = (ImageView) findViewById(R.id.imgBack_user_iotprogram_setting_condition);
		ImageView homeIcon = (ImageView) findViewById(R.id.imgHome_user_iotprogram_setting_condition);
		ImageView setupIcon = (ImageView) findViewById(R.id.imgSetup_user_iotprogram_setting_condition);

		homeIcon.setVisibility(View.INVISIBLE);
		setupIcon.setImageResource(R.drawable.img_sure);

		unknownAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"未知"});
		onOffAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"關閉", "開啟"});
		triggerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, new String[]{"解除", "觸發"});
		unknownAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		onOffAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		triggerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		deviceSpinner.setOnItemSelectedListener(itemSelectedListener);
		actionSpinner.setAdapter(unknownAdapter);
		refreshView();

		setupIcon.setClickable(true);
		setupIcon.setOnClickListener(clickListener);
		backIcon.setClickable(true);
		backIcon.setOnClickListener(clickListener);
		conditionLayout.setClickable(true);
		conditionLayout.setOnClickListener(clickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes at or below -77 close every screen of the chain.
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
			return;
		}
		resumed = false;
		// 61: the device picker answers with a unit for the chosen device and an empty packet.
		if (requestCode == 61 && resultCode == RESULT_OK && data != null) {
			LegacySlotItem conditionUnit = (LegacySlotItem) data.getSerializableExtra("PROG_UNITONE");
			if (conditionUnit != null) {
				progUnit = conditionUnit;
				// The condition names its device, so the list can file the program under it.
				progUnit.key.key.storeStamp(progUnit.info.detailA.node);
				refreshView();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back without a child result closes this screen as well.
		if (resumed) {
			setResult(-77);
			finish();
			return;
		}
		resumed = true;
		if (node != null) {
			foregroundReceiver.register();
			NetClient.getInstance().connect(getApplicationContext(), new SessionData(), 0, recvListener, connectListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (node != null) {
			NetClient.getInstance().disconnect();
			foregroundReceiver.unregister();
		}
		iconHelper.clearCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		iconHelper.clearCache();
		iconHelper.releaseBitmap();
	}

	/**
	 * Shows the chosen device, lists its channels and selects the stored channel and state.
	 */
	private void refreshView() {
		channels.clear();
		if (progUnit.key == null || progUnit.info == null) {
			conditionIcon.setImageResource(R.drawable.img_select_icon00);
			conditionName.setText("未選定裝置");
			deviceSpinner.setAdapter(unknownAdapter);
			return;
		}
		DeviceRecord device = progUnit.key.key;
		iconHelper.loadIcon(this, conditionIcon, device);
		String name = device.name;
		if (name.equals(""))
			name = DeviceLabels.getDeviceTypeName(getApplicationContext(), device.deviceTypeCode);
		conditionName.setText(name);

		ArrayList<String> names = new ArrayList<String>();
		listChannels(getApplicationContext(), device, names, channels);
		if (names.isEmpty()) {
			deviceSpinner.setAdapter(unknownAdapter);
			return;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_fix, names);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		deviceSpinner.setAdapter(adapter);
		String key = NetworkUtils.bytesToString(progUnit.info.detailA.mainKey);
		int row = 0;
		for (int i = 0; i < channels.size(); i++) {
			if (channels.get(i)[0] == progUnit.info.detailA.mode && Integer.toString(channels.get(i)[1]).equals(key))
				row = i;
		}
		deviceSpinner.setSelection(row);
		itemSelectedListener.onItemSelected(null, deviceSpinner, row, deviceSpinner.getId());
	}

	/**
	 * Relay rows get the off/on list and sensor rows the release/trigger list; the stored state is
	 * selected again because setAdapter resets it.
	 */
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position < 0 || position >= channels.size())
				return;
			actionSpinner.setAdapter(channels.get(position)[0] == 2 ? onOffAdapter : triggerAdapter);
			actionSpinner.setSelection(progUnit.info.detailA.state > 0 ? 1 : 0);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.imgSetup_user_iotprogram_setting_condition) {
				int row = deviceSpinner.getSelectedItemPosition();
				if (progUnit.key == null || progUnit.info == null || row < 0 || row >= channels.size()) {
					Toast.makeText(getApplicationContext(), "請先選定目標", Toast.LENGTH_SHORT).show();
					return;
				}
				int[] channel = channels.get(row);
				progUnit.info.detailA.mode = (byte) channel[0];
				progUnit.info.detailA.state = (byte) actionSpinner.getSelectedItemPosition();
				progUnit.info.detailA.mainKey = Arrays.copyOf(Integer.toString(channel[1]).getBytes(), 11);
				progUnit.info.detailA.activeKey = Arrays.copyOf(((String) deviceSpinner.getSelectedItem()).getBytes(), 32);

				Intent back = new Intent();
				back.putExtra("PROG_UNITONE", progUnit);
				setResult(RESULT_OK, back);
				finish();
			} else if (id == R.id.imgBack_user_iotprogram_setting_condition) {
				onBackPressed();
			} else if (id == R.id.llayoutCondition_user_iotprogram_setting_condition) {
				Intent intent = new Intent(ActivityUserIotProgramSettingCondition2.this, ActivityUserIotProgramSettingSelectDevice2.class);
				intent.putExtra("NODE", node);
				intent.putExtra("PROG_LIST", progList);
				startActivityForResult(intent, 61);
			}
		}
	};
}
