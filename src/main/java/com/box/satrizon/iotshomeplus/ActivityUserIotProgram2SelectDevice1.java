/*
 * Lets the user pick one device from the network client's cached task list, for an IoT program
 * setting, and hands the choice on to a second selection screen. Resuming connects through
 * NetClient with the session node, kind and the DEVICE mac address. The connect callback rebuilds
 * the adapter's list by filtering cache entries on visibility, supported type code, user right,
 * the ONLY_SELF flag and a type table chosen by IS_CONDITION and IOT_TYPE. A tap starts the next
 * screen with request 60. Its result, or the -77 cascade from onResume, decides whether this
 * screen finishes and what result it passes back.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;

import java.util.ArrayList;

/**
 * Holds the intent extras read in onCreate as the shared state that the connect filter and the
 * item click both use.
 */
public class ActivityUserIotProgram2SelectDevice1 extends Activity {

	/**
	 * Backing list for the ListView; the connect callback clears and refills its devices, and the
	 * item click indexes into it.
	 */
	private DeviceAdapter adaDevice;
	ListView listviewDevice;
	/**
	 * Session node from the NODE extra; replaced by the node that onConnectComplete reports.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Connection kind from the KIND extra, default 0; zero skips both connect in onResume and
	 * disconnect in onPause.
	 */
	private int kind;
	DeviceRecord device;

	private boolean isCondition;
	/**
	 * Selects which type table filters the list; the extra defaults to 10, under which every
	 * supported type passes.
	 */
	private byte iotType;
	/**
	 * Starts at -1 so the first configuration change always records the new orientation.
	 */
	private int orientation = -1;

	/**
	 * Read from the intent and only passed on to the next screen; they play no part in this
	 * screen's filter.
	 */
	private boolean noRelay;
	private boolean noSensor;
	private boolean onlySelf;

	// device type codes that can be listed for selection
	public static final short[] supportedCodes = {
			301, 307, 340, 346, 347, 17, 302, 305, 342, 338, 308, 310, 319, 320, 341, 321, 322,
			351, 328, 339, 329, 316, 335, 336, 337, 349, 350};

	private DialogManager timer;
	private DialogInterface.OnClickListener amInterruptClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
		}
	};

	/**
	 * Cancels this screen's result and closes it.
	 */
	private DialogInterface.OnClickListener amInterruptLogOutClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	/**
	 * Hides the progress dialog when the DialogManager reports a timeout.
	 */
	private DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			timer.dismissProgress();
		}
	};

	/**
	 * Message code 0 hides the progress dialog.
	 */
	private Handler threadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				timer.dismissProgress();
			}
		}
	};

	private Receive_Foreground foregroundReceiver;

	/**
	 * Set true by the first onResume; a second onResume without an onActivityResult in between
	 * makes the screen finish with -77.
	 */
	private boolean resumed;

	/**
	 * Propagates the next screen's outcome; any path that reaches the finish() at the end closes
	 * this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Codes of -77 and below are passed straight up and this screen finishes, so a cascade
		// closes the whole chain of screens.
		if(resultCode <= -77){
			setResult(resultCode);
		} else {
			// Cleared so the following onResume reconnects and reloads the list instead of
			// finishing.
			resumed = false;

			switch (requestCode){
				case 60:
					if(data != null){
						if(resultCode == Activity.RESULT_OK){

							// The child's result intent is copied into the result this screen
							// returns when it finishes.
							Intent intent = new Intent(data);

							setResult(Activity.RESULT_OK, intent);
							break;
						}
					}
					// Request 60 with no data or a non-OK result (such as back) returns here, so
					// this screen stays open and reloads.
					return;
				default:
					return;
			}
		}

		finish();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}

	}

	/**
	 * Reads all extras, builds the helpers and wires the list with an empty adapter; the list is
	 * only filled after a connection completes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_list);

		node = (GuardedConnection.SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");

		noRelay = getIntent().getBooleanExtra("NO_RELAY", false);
		noSensor = getIntent().getBooleanExtra("NO_SENSOR", false);
		onlySelf = getIntent().getBooleanExtra("ONLY_SELF", false);
		isCondition = getIntent().getBooleanExtra("IS_CONDITION", false);
		iotType = getIntent().getByteExtra("IOT_TYPE", (byte) 10);

		iconLoader = new DeviceIconLoader();

		timer = new DialogManager(this);

		foregroundReceiver = new Receive_Foreground(this);
		resumed = false;

		RelativeLayout viewRlayoutTitle = (RelativeLayout) findViewById(R.id.rlayoutTitle_user_common_list);
		TextView viewTxtTitle = (TextView) findViewById(R.id.txtTitle_user_common_list);
		ImageView viewImgBack = (ImageView) findViewById(R.id.imgBack_user_common_list);
		ImageView viewImgTool2 = (ImageView) findViewById(R.id.imgTool2_user_common_list);
		ImageView viewImgTool3 = (ImageView) findViewById(R.id.imgTool3_user_common_list);
		listviewDevice = (ListView)findViewById(R.id.listviewMain_user_common_list);

		viewRlayoutTitle.setBackgroundResource(R.drawable.img_background_top);
		viewTxtTitle.setText(getString(R.string.act_user_iotprogram_setting_select_device_title));
		viewImgTool2.setVisibility(View.INVISIBLE);
		viewImgTool3.setVisibility(View.INVISIBLE);


		// A null array makes the adapter create its own empty list.
		adaDevice = new DeviceAdapter(getApplicationContext(), null);
		listviewDevice.setAdapter(adaDevice);
		listviewDevice.setOnItemClickListener(itemClickListener);
		listviewDevice.setDivider(new ColorDrawable(Color.BLACK));
		listviewDevice.setDividerHeight(5);

		viewImgBack.setClickable(true);
		viewImgBack.setOnClickListener(clickListener);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		iconLoader.clearCache();
	}

	/**
	 * Disconnects only when a kind was given, matching the connect in onResume, and drops cached
	 * icons.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if(kind!=0) {
			NetClient.getInstance().disconnect();
		}
		foregroundReceiver.unregister();
		timer.dismissAlert();
		iconLoader.clearCache();

	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	/**
	 * The first call registers the foreground receiver and connects; a later call with resumed
	 * still true means the user returned without a result, so -77 is set and the screen closes.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(resumed){
			setResult(-77);
			finish();
		} else {
			resumed = true;

			if(node != null){
				foregroundReceiver.register();

				// A nonzero kind requires the DEVICE extra, because its macAddress is read here.
				if(kind!=0) {
					// The connection is limited to a one-element list holding the DEVICE mac
					// address.
					long[] sub = new long[1];
					sub[0] = device.macAddress;
					NetClient.getInstance().connect(getApplicationContext(), node, kind, sub, dataListener, connectListener);
				}

			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	NetClient.RecvListener dataListener = new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] buffer, GuardedConnection.SessionData node, int strLen, int dataReceive) {
			// Reads the second byte of each received buffer as its topic.
			byte topic = buffer[1];
		}

		@Override
		public void onLargeDataRecv(String id, int pid, byte[] data) {

		}
	};

	/**
	 * Rebuilds the list from the whole task cache each time a connection completes.
	 */
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			ActivityUserIotProgram2SelectDevice1.this.node = node;
			ActivityUserIotProgram2SelectDevice1.this.kind = kind;

			// Cleared first so reconnecting after a cancelled child screen does not add
			// duplicates.
			adaDevice.devices.clear();

			boolean checker = false;

			for(CacheItem item : NetClient.getInstance().getTasks()) {

				if(item != null) {
					if(item.key != null) {

						// An entry is considered only if nearby mode is on, the node is enabled,
						// or the key's sequence equals the node timestamp.
						if(ApplicationIOTNoGroup.getInstance().nearbyEnabled || node.enabled || item.key.sequence == node.timestamp){

							// Reset per entry so one entry's result cannot carry over to the next.
							checker = false;

							// Linear scan of supportedCodes; a type code absent from it is never
							// listed, whatever the tables below name.
							for(int i=0; i<supportedCodes.length; i++){
								if(item.key.deviceTypeCode == supportedCodes[i]){
									checker = true;
									break;
								}
							}

							if(checker){

								// When mainActive is set, this marks every supported item with
								// userRight 1, so the userRight check below always passes. It also sets
								// node fields from the node's own flags.
								if(ApplicationIOTNoGroup.getInstance().mainActive) {

									if(node.active) {
										node.kind = 1;
									}

									if(node.selected) {
										node.level = 1;
									}

									if(node.enabled) {
										node.flags = 1;
									}

									item.key.userRight = 0x1;
								}

								// Only entries with userRight 1 are listed; any other value drops
								// the entry.
								if(item.key.userRight == 1){

									// With ONLY_SELF set, any key that does not equal the DEVICE
									// extra is dropped before the type tables are checked.
									if(onlySelf && !item.key.equals(device)) {
										checker = false;
									} else {

										// Condition and non-condition selection use different
										// tables. For example, type 305 with iotType 3 is kept
										// when IS_CONDITION is set, but dropped when it is not,
										// because the 1 to 4 table below omits 305.
										if(isCondition){

											switch (iotType){
												case 1:
												case 2:
												case 3:
												case 4:
												case 5:
													switch (item.key.deviceTypeCode){
														case 310:
														case 319:
														case 320:
														case 341:
														case 322:
														case 351:
														case 308:
														case 302:
														case 305:
														case 342:
														case 338:
														case 336:
														case 337:
														case 335:
														case 349:
														case 350:
														case 328:
														case 339:
														case 329:
															break;
														default:
															checker = false;
													}
													break;
												case 6:
													switch (item.key.deviceTypeCode){
														case 319:
														case 310:
														case 320:
														case 341:
														case 322:
														case 351:
														case 302:
														case 337:
														case 350:
														case 330:
														case 301:
															break;
														default:
															checker = false;
													}
													break;
												case 7:
												case 8:
												case 9:
												case 11:
													switch (item.key.deviceTypeCode){
														case 319:
														case 310:
														case 320:
														case 341:
														case 322:
														case 351:
														case 336:
														case 337:
														case 350:
															break;
														default:
															checker = false;
													}
													break;
												case 10:
													// every supported device qualifies
													break;
												// An iotType outside the listed cases leaves the
												// list empty.
												default:
													checker = false;
											}

										} else {

											// In this branch iotType 5 shares the table of 6,
											// unlike in the condition branch, where 5 sits with 1
											// to 4.
											switch (iotType){
												case 1:
												case 2:
												case 3:
												case 4:
													switch (item.key.deviceTypeCode){
														case 310:
														case 320:
														case 341:
														case 322:
														case 351:
														case 308:
														case 302:
														case 336:
														case 337:
														case 307:
														case 340:
														case 346:
														case 347:
														case 328:
														case 339:
														case 329:
														case 301:
															break;
														default:
															checker = false;
													}
													break;
												case 5:
												case 6:
													switch (item.key.deviceTypeCode){
														case 319:
														case 310:
														case 320:
														case 341:
														case 322:
														case 351:
														case 308:
														case 302:
														case 336:
														case 337:
														case 307:
														case 340:
														case 346:
														case 347:
														case 328:
														case 339:
														case 329:
														case 301:
															break;
														default:
															checker = false;
													}
													break;
												case 7:
												case 8:
												case 9:
													switch (item.key.deviceTypeCode){
														case 319:
														case 310:
														case 320:
														case 341:
														case 322:
														case 351:
														case 308:
														case 302:
														case 305:
														case 342:
														case 338:
														case 336:
														case 337:
														case 335:
														case 349:
														case 350:
														case 307:
														case 340:
														case 346:
														case 347:
														case 328:
														case 339:
														case 329:
														case 301:
														case 316:
															break;
														default:
															checker = false;
													}
													break;
												case 10:
													// every supported device qualifies
													break;
												// Here as well, an unlisted iotType drops every
												// entry.
												default:
													checker = false;
											}

										}

									}

									// False here if the type table or the ONLY_SELF check rejected
									// the entry.
									if(checker){
										adaDevice.devices.add(item.key);
									}

								}

							}

						}

					}
				}

			}

			// The ListView redraws only after all entries have been filtered.
			adaDevice.notifyDataSetChanged();
		}

		@Override
		public void onConnectFail(int i, GuardedConnection.SessionData node, int kind) {
		}

		@Override
		public void onLargeDataFail(String s, int i) {
		}
	};

	/**
	 * Shows each DeviceRecord as an icon plus a name; position doubles as the item id.
	 */
	public class DeviceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ArrayList<DeviceRecord> devices;

		public DeviceAdapter(Context context, ArrayList<DeviceRecord> parray){
			mInflater = LayoutInflater.from(context);

			// The given list is used as is when one is passed.
			if(parray==null) {
				devices = new ArrayList<>();
			}
			else {
				devices = parray;
			}
		}

		public int getCount() {
			return devices.size();
		}

		public Object getItem(int position) {
			return devices.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through the ViewHolder tag and inflates a new row only when none is
		 * passed in.
		 */
		@SuppressLint({"InflateParams", "ViewHolder"})
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_iotprogram_device, null);
				holder = new ViewHolder();

				holder.pic = (ImageView)convertView.findViewById(R.id.imgIcon_item_iotprogram_device);
				holder.name = (TextView)convertView.findViewById(R.id.txtName_item_iotprogram_device);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			DeviceRecord adapterProgram = devices.get(position);
			// A null record shows the no-selection label instead of a name.
			if(adapterProgram != null){

				String name = adapterProgram.name;

				// A record with an empty name is labelled with its type name, looked up from
				// deviceTypeCode.
				if(name.equals("")){
					name = DeviceLabels.getDeviceTypeName(getApplicationContext(), adapterProgram.deviceTypeCode);
				}

				holder.name.setText(name);
			} else {
				holder.name.setText(getString(R.string.act_user_iotprogram2_selcetdevice_noselect));
			}

			// Called for every row, including one whose record is null.
			iconLoader.loadIcon(ActivityUserIotProgram2SelectDevice1.this, holder.pic, adapterProgram);

			return convertView;
		}

		class ViewHolder {
			ImageView pic;
			TextView name;
		}
	}

	/**
	 * Starts the second selection screen with the chosen record as SELECT_DEVICE, along with the
	 * DEVICE, NODE, KIND and filter extras; ONLY_SELF is not passed on.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

			DeviceRecord stDevice = adaDevice.devices.get(position);

			Intent setting;
			setting = new Intent(ActivityUserIotProgram2SelectDevice1.this, ActivityUserIotProgram2SelectDevice2.class);
			setting.putExtra("DEVICE", device);
			setting.putExtra("NODE", node);
			setting.putExtra("KIND", kind);
			setting.putExtra("SELECT_DEVICE", stDevice);
			setting.putExtra("NO_RELAY", noRelay);
			setting.putExtra("NO_SENSOR", noSensor);
			setting.putExtra("IS_CONDITION", isCondition);
			setting.putExtra("IOT_TYPE", iotType);

			// Request code 60 is the only code onActivityResult acts on.
			startActivityForResult(setting, 60);
		}
	};

	/**
	 * The back image behaves the same as the system back button.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.imgBack_user_common_list) {
				onBackPressed();
			}
		}
	};

	/**
	 * Created in onCreate and cleared in both onPause and onDestroy.
	 */
	private DeviceIconLoader iconLoader;

}
