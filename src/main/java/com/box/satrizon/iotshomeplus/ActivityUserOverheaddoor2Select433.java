/*
 * Lists the accessories in the device's door info that suit the requested sensor slot, marks the
 * one whose id equals the incoming target id, and returns the tapped accessory's name, id and slot
 * with RESULT_OK. While the screen is in front and kind is nonzero, it keeps a NetClient
 * connection open. Connect results go to connectListener, which retries once through a
 * ConnectWaiter before showing an error. Packets go to recvListener, which turns matching
 * disconnect notices into an alert. Any alert's cancel button, and any child result of -77 or
 * lower, finishes the screen so the result travels back up the chain.
 */
package com.box.satrizon.iotshomeplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.NetworkUtils;

import java.util.ArrayList;

public class ActivityUserOverheaddoor2Select433 extends Activity {

	/**
	 * Starts at -1 so the first configuration change always records the new orientation; nothing
	 * else reads it here.
	 */
	private int orientation = -1;
	/**
	 * Set by onPause and by a connect failure, cleared by onResume and by a successful connect;
	 * while true, getView hands back rows without rebinding them.
	 */
	private boolean paused;
	/**
	 * Guards re-entry: the first onResume sets it, and only onActivityResult with a code above -77
	 * clears it, so coming back from the background without a child result finishes the screen
	 * with -77.
	 */
	private boolean resumed;

	private DialogManager progressDialog;
	/**
	 * Non-null while a retry waiter exists; its presence during a later failure adds 10000 to the
	 * error code, which makes that failure final.
	 */
	private ConnectWaiter connectTask;
	private Receive_Foreground foregroundReceiver;

	ListView listView;
	private SensorListAdapter adapter;

	DeviceRecord device;
	GuardedConnection.SessionData node;
	/**
	 * Connection level; 0 means no connection is made or dropped. It filters incoming packets and
	 * is replaced by the level reported on a successful connect.
	 */
	private int kind;

	/**
	 * Slot 2 keeps only accessory types 3 and 13; any other value keeps every type except 1, 7, 8
	 * and 12.
	 */
	private int sensorNo;
	/**
	 * Compared with each accessory's decoded id to decide which row shows the checked box.
	 */
	private String targetAccountId;

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);

		// A child returning -77 or lower means the whole chain should close, so the same code is
		// passed up. For example, a child cancel gives -77 here too. Any other code clears resumed
		// so the coming onResume reconnects instead of finishing.
		if (arg1 <= -77) {

			setResult(arg1);
			finish();
		} else {

			resumed = false;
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

		setContentView(R.layout.activity_user_overheaddoor2_vsrc_local);

		progressDialog = new DialogManager(this);
		foregroundReceiver = new Receive_Foreground(this);

		Intent intent = getIntent();
		node = (GuardedConnection.SessionData) intent
				.getSerializableExtra("NODE");
		kind = intent.getIntExtra("KIND", 0);
		// DEVICE is required, since its doorInfo is read unconditionally below.
		device = (DeviceRecord) intent.getSerializableExtra("DEVICE");
		sensorNo = intent.getIntExtra("SENSOR_NO", 0);
		targetAccountId = intent.getStringExtra("TARGET_ACC_ID_ORG");

		paused = false;
		resumed = false;

		listView = (ListView) findViewById(R.id.listCamera_user_overheaddoor2_vsrc_local);
		TextView textHeader = (TextView) findViewById(R.id.txtTitle_user_overheaddoor2_vsrc_local);
		ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_overheaddoor2_vsrc_local);

		ImageView imgSure = (ImageView) findViewById(R.id.imgSure_user_overheaddoor2_vsrc_local);
		// The confirm button is hidden because a choice is made by tapping a row.
		imgSure.setVisibility(View.INVISIBLE);

		// Header
		textHeader.setText(getString(R.string.act_user_iotprogram2_condition_selcetsensor));

		// 감지기목록을 얻는다
		ArrayList<NetMessage.AccessoryInfo> items = new ArrayList<NetMessage.AccessoryInfo>();

		if (device.doorInfo != null && device.doorInfo.accessories != null) {
			for (NetMessage.AccessoryInfo info : device.doorInfo.accessories) {

				if (info == null) {
					continue;
				}

				// Worked example: for slot 2 a type-13 accessory is kept and a type-5 one is
				// dropped; for slot 1 the type-5 one is kept and a type-7 one is dropped. Null
				// entries are skipped in both cases.
				if (sensorNo == 2) {

					// 종류 3, 13만 처리한다
					if (info.type != 3 && info.type != 13) {
						continue;
					}

				} else {

					// 종류 1, 7, 8, 12는 처리하지 않는다
					if (info.type == 1 || info.type == 7 || info.type == 8
							|| info.type == 12) {
						continue;
					}
				}

				items.add(info);
			}
		}

		// 어댑터, 리스트 뷰 연결하기
		adapter = new SensorListAdapter(this.getApplicationContext(), items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		// 버튼
		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
		paused = true;

		// 접속을 종료한다
		if (kind != 0) {
			NetClient.getInstance().disconnect();
		}

		// 퍼그라운드 리시버 중지
		foregroundReceiver.unregister();

		// 접속대기 중지
		if (connectTask != null) {
			// Stopping the waiter keeps a pending retry from reconnecting after the screen has
			// left the front.
			connectTask.stop();
			connectTask = null;
		}

		progressDialog.dismissAlert();
	}

	@Override
	protected void onResume() {

		super.onResume();

		paused = false;

		// 이미 복원되였으면 처리하지 않는다
		if (resumed) {
			setResult(-77);
			finish();
			return;
		}

		resumed = true;

		// 포그라운드 복원
		foregroundReceiver.register();

		// 잔부에 접속한다
		if (kind != 0) {
			// The device macAddress is the only level sent. It is also what packet type 118 is
			// matched against.
			long[] levels = { device.macAddress };
			// The connect outcome arrives at connectListener and later packets at recvListener,
			// which is why both must exist before this call.
			NetClient.getInstance().connect(getApplicationContext(), node,
					kind, levels, recvListener, connectListener);
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	// 목록 항목 뷰 보관
	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		ImageView checkView;
	}

	/**
	 * Turns a timeout into an alert whose only button cancels the screen with -77.
	 */
	DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener() {
		@Override
		public void onTimeout() {
			progressDialog.dismissProgress();
			progressDialog.setNegativeListener(cancelListener);
			progressDialog.setNeutralListener(null);
			progressDialog.setPositiveListener(null);
			progressDialog.showAlert(true,
					getString(R.string.dialog_title_message),
					getString(R.string.dialog_content_timeout));
		}
	};

	NetClient.RecvListener recvListener = new NetClient.RecvListener() {

		@Override
		public void onLargeDataRecv(String hostName, int portNo,
				byte[] largedata_manage) {
		}

		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node,
				int level, int errorCode) {
			// Packets for another level are dropped, and levels 1 and 3 also need a session node.
			if (level != kind) {
				return;
			}

			if (kind == 1 && node == null) {
				return;
			}

			if (kind == 3 && node == null) {
				return;
			}

			// Only packets whose second byte is zero are handled; the third byte selects the
			// packet type.
			if (data[1] != 0) {
				return;
			}

			if (data[2] == 118) {

				NetMessage message = new NetMessage(data);

				NetMessage.FlagBlock body = new NetMessage.FlagBlock();
				body.fromBytes(message.buffer);

				// A notice with a nonzero flag is ignored.
				if (body.flag != 0) {
					return;
				}

				// The notice must carry this device's sequence and macAddress, otherwise it belongs
				// to another device and is ignored.
				if (device.sequence != body.header.sessionId
						|| device.macAddress != body.header.timestamp) {
					return;
				}

				// The alert reports the disconnect with the fixed suffix "(4)", and its negative
				// button finishes with -77.
				progressDialog.dismissProgress();
				progressDialog.setNegativeListener(cancelListener);
				progressDialog.setPositiveListener(null);
				progressDialog
						.showAlert(
								true,
								getString(R.string.dialog_title_message),
								getString(R.string.dialog_content_disconnect)
										+ "("
										+ 4
										+ ")");

				return;
			}

			else if (data[2] == 126
					&& kind == 2) {

				NetMessage message = new NetMessage(data);

				NetMessage.LargeRecord body = new NetMessage.LargeRecord();
				body.fromBytes(message.buffer);

				if (body.minor != 1) {
					return;
				}

				if (body.id != ActivityUserOverheaddoor2Select433.this.node.timestamp) {
					return;
				}

				progressDialog.dismissProgress();
				progressDialog.setNegativeListener(cancelListener);
				progressDialog.setPositiveListener(null);
				progressDialog
						.showAlert(
								true,
								getString(R.string.dialog_title_message),
								getString(R.string.dialog_content_disconnect)
										+ "("
										+ 4
										+ ")");
			}
		}
	};

	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {

		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int level) {

			// A completion without a node is ignored and leaves any spinner showing.
			if (node == null) {
				return;
			}

			// 접속성공을 기다리는 프로그레스를 닫는다
			connectTask = null;
			progressDialog.dismissProgress();

			// 일부에 접속성공하였다
			ActivityUserOverheaddoor2Select433.this.node = node;
			ActivityUserOverheaddoor2Select433.this.kind = level;

			// 현재 서비스진행중인가?
			int serviceState = NetClient.getInstance().getServiceState();
			// Only service states 2 and 3 let the screen keep working; any other state shows the
			// error-mode alert.
			if (serviceState != 2
					&& serviceState != 3) {

				progressDialog.setNegativeListener(cancelListener);
				progressDialog.setPositiveListener(null);
				progressDialog.showAlert(true,
						getString(R.string.dialog_title_message),
						getString(R.string.dialog_content_errormode));

				return;
			}

			// 활동성 반영이 됨
			paused = false;
		}

		@Override
		public void onConnectFail(int errorCode, GuardedConnection.SessionData node, int level) {
			// Failures for another node or level are ignored.
			if (node != null
					&& node.timestamp == ActivityUserOverheaddoor2Select433.this.node.timestamp
					&& ActivityUserOverheaddoor2Select433.this.kind == level) {
				paused = true;

				// Worked example: error 5 while a waiter exists becomes 10005, so the alert shows
				// the text for code 5. A code that already arrives at 10000 or more is also final.
				if (connectTask != null) {
					errorCode += 10000;
				}

				if (errorCode >= 10000) {
					progressDialog.dismissProgress();
					progressDialog.setNegativeListener(cancelListener);
					progressDialog.setPositiveListener(null);

					progressDialog
							.showAlert(
									true,
									getString(R.string.dialog_title_message),
									ConnectFailText
											.getConnectFailText(
													ActivityUserOverheaddoor2Select433.this
															.getApplicationContext(),
													errorCode
															- 10000));
				} else {
					// A first failure starts one waiter with the same node, level and listeners,
					// and shows the spinner if it is not already up. A failure while the waiter is
					// still running changes nothing.
					if (connectTask != null && connectTask.isRunning()) {
						return;
					}
					if (!progressDialog.isProgressShowing()) {
						progressDialog.showSpinner();
					}

					// 잔부에 접속한다
					long[] levels = { device.macAddress };
					connectTask = new ConnectWaiter(
							ActivityUserOverheaddoor2Select433.this,
							errorCode,
							ActivityUserOverheaddoor2Select433.this.node,
							ActivityUserOverheaddoor2Select433.this.kind,
							levels, recvListener, connectListener);
					connectTask.start();
				}
			}
		}

		@Override
		public void onLargeDataFail(String arg0, int arg1) {
		}
	};

	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int arg1) {

			// Uses -77, the code that onActivityResult treats as "close the chain".
			setResult(-77);
			finish();
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.imgBack_user_overheaddoor2_vsrc_local:
				onBackPressed();
				break;

			case R.id.imgHome_user_overheaddoor2_vsrc_local:

				setResult(-77);
				finish();

				break;
			}
		}
	};

	/**
	 * Message 0 redraws the list from the adapter's current items.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	// 접속장치 리스트 어댑터
	public class SensorListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * Public so the item click listener reads the same filtered list that the rows show.
		 */
		public ArrayList<NetMessage.AccessoryInfo> items;

		// 초기화생성자
		public SensorListAdapter(Context context,
				ArrayList<NetMessage.AccessoryInfo> items) {

			super();
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			// A null list becomes empty, so getCount returns 0 and no rows appear.
			if (this.items == null) {
				this.items = new ArrayList<NetMessage.AccessoryInfo>();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, because the list has no stable keys.
			return position;
		}

		// getView
		@SuppressLint({ "InflateParams", "ViewHolder" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView = null;
			ViewHolder holder = null;
			NetMessage.AccessoryInfo item = items.get(position);

			// A new row stores its holder in its tag, so recycled rows skip the findViewById
			// lookups.
			if (convertView == null) {
				itemView = inflater.inflate(R.layout.item_overheaddoor2_vsrc_local,
						parent, false);

				holder = new ViewHolder();

				LinearLayout llayoutIcon = (LinearLayout) itemView
						.findViewById(R.id.llayoutIcon_item_overheaddoor2_vsrc_local);
				holder.iconView = (ImageView) itemView
						.findViewById(R.id.imgIcon_item_overheaddoor2_vsrc_local);
				holder.nameView = (TextView) itemView
						.findViewById(R.id.txtName_item_overheaddoor2_vsrc_local);
				holder.checkView = (ImageView) itemView
						.findViewById(R.id.imgCheck_item_overheaddoor2_vsrc_local);

				itemView.setTag(holder);

			} else {
				itemView = convertView;
				holder = (ViewHolder) itemView.getTag();
			}

			// While paused, a recycled row keeps its old content and a newly inflated row stays
			// empty.
			if (paused) {
				return itemView;
			}
			// 닉네임과 디비식별자값 얻기
			String accName = NetworkUtils.bytesToString(item.name);
			String accId = NetworkUtils.bytesToString(item.id);

			// 게시자료 설정
			holder.nameView.setText(accName);
			holder.iconView.setImageResource(R.drawable.img_hgbox_sensor);

			// 선택자식별
			if (accId.equals(targetAccountId)) {
				holder.checkView.setImageResource(R.drawable.img_checkbox2_c);
			} else {
				holder.checkView.setImageResource(R.drawable.img_checkbox1_u);
			}

			return itemView;
		}

	}

	// 목록 항목 클릭이 있다면
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Looks up the adapter's filtered list, so the position matches the row that was
			// shown.
			NetMessage.AccessoryInfo item = adapter.items.get(position);
			if (item == null) {
				return;
			}

			// 감지기 접점정보
			String accName = NetworkUtils.bytesToString(item.name);
			String accId = NetworkUtils.bytesToString(item.id);

			// 응답결과첨부
			Intent data = new Intent();
			data.putExtra("ACC_NAME", accName);
			data.putExtra("ACC_ID", accId);
			// The slot number is sent back so the caller can tell which sensor position this
			// choice fills.
			data.putExtra("SENSOR_NO", sensorNo);

			// OutputData설정

			setResult(Activity.RESULT_OK, data);
			finish();
		}
	};
}
