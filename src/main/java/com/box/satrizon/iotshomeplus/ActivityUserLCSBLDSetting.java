/*
 * Shows and edits the settings of one device record: an alert toggle stored as bit 0x80 of
 * blindInfo.modeB, and three relay names that are edited on a child screen. When KIND is nonzero,
 * onResume connects through NetClient. A successful connect loads the matching record from the
 * session into device and also into the baseline copy savedDevice. Incoming item updates refresh
 * only savedDevice. On back, edits are compared with savedDevice; confirming a save starts a
 * polling thread that resends the edited record until a code 30 reply returns the device, or until
 * an error or an 8 s timeout.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;
import app.util.NetworkUtils;

import java.util.ArrayList;

/**
 * device holds the user's edits and savedDevice the last known state from the network. Back-press
 * change detection and update matching depend on keeping the two apart.
 */
public class ActivityUserLCSBLDSetting extends Activity {

	//device models accepted from item updates
	public static final short[] supportedModels = {309};

	/**
	 * Written on the UI thread and by callbacks, and read by the polling thread on each loop pass;
	 * set it true to end polling.
	 */
	private boolean stopped;
	/**
	 * Counts 60 ms polling passes and wraps after 40, so the save request goes out once every 41
	 * passes, roughly 2.5 s apart.
	 */
	private int pollCount;


	/**
	 * Dispatches replies by data[1] (0 means success) and data[2] (message code); every other
	 * combination falls through and is ignored.
	 */
	NetClient.RecvListener recvListener = new NetClient.RecvListener()
	{
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData session, int runKind, int id) {

			// Messages from a connection of another runKind are ignored.
			if( runKind != kind)
			{
				return;
			}
			// Kinds 1 and 3 need a session object, while kind 2 messages are accepted without one.
			if( runKind == 1 && session == null)
			{
				return;
			}
			if( runKind == 3 && session == null)
			{
				return;
			}
			if( data[1] == 0)
			{	//success
				if( data[2] == 30)
				{	//saved; return the device
					dialog.dismissProgress();
					// The result is delivered only while the polling thread is alive, that is,
					// while a save is pending; otherwise a code 30 reply only closes the progress
					// view.
					if( worker != null && worker.isAlive())
					{
						worker.interrupt();
						stopped = true;
						Intent intent = new Intent();
						intent.putExtra("DEVICE", device);
						setResult(RESULT_OK, intent);
						finish();
					}
					return;
				}
				if (data[2] == 28
						|| data[2] == 66)
				{	//item update
					NetMessage newMsg = new NetMessage(data);

					NetMessage.ItemState recv = new NetMessage.ItemState();
					recv.parse(newMsg.buffer);

					//must be the same device
					if( recv.header.sessionId != savedDevice.sequence || recv.header.timestamp != savedDevice.macAddress
							|| recv.header.flags != savedDevice.kind)
					{	//not the same, not related
						return;
					}
					boolean matchModel = false;
					for( int i=0;i<supportedModels.length;i++)
					{
						if( recv.header.port == supportedModels[i])
						{
							matchModel = true;
							break;
						}
					}
					if( !matchModel)
					{	//unsupported model
						return;
					}
					// The update is decoded into a scratch record so that savedDevice is reloaded
					// only when it differs by code; device keeps the user's edits either way.
					DeviceRecord dc = new DeviceRecord((short) 0);
					dc.loadFromPacket(recv);
					if( !dc.matchesByCode(savedDevice, recv.header.port) )
					{	//update the saved copy
						savedDevice.loadFromPacket(recv);
					}
					return;
				}
				if (data[2] == 126)
				{
					// Code 126 matters only on kind 2 connections, and only with minor 1 and an id
					// equal to the node's timestamp; it ends polling and shows failure text 4 with
					// a close button.
					if( kind != 2)
					{
						return;
					}
					NetMessage newMsg = new NetMessage(data);

					NetMessage.LargeRecord recv = new NetMessage.LargeRecord();
					recv.fromBytes(newMsg.buffer);
					if( recv.minor != 1 )
					{
						return;
					}
					if( recv.id != node.timestamp )
					{
						return;
					}
					stopped = true;
					if( worker != null && worker.isAlive())
					{
						worker.interrupt();
					}
					dialog.dismissProgress();
					dialog.setNegativeListener(closeListener);
					dialog.setPositiveListener(null);
					dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4) );

					return;
				}
				if( data[2] == 118)
				{
					NetMessage newMsg = new NetMessage(data);

					NetMessage.FlagBlock recv = new NetMessage.FlagBlock();
					recv.fromBytes(newMsg.buffer);
					// Unlike item updates, this reply is matched against the edited device rather
					// than savedDevice.
					if( recv.flag != 0 || device.sequence != recv.header.sessionId || device.macAddress != recv.header.timestamp)
					{	//not for this device
						return;
					}

					stopped = true;
					if( worker != null && worker.isAlive())
					{
						worker.interrupt();
					}
					dialog.dismissProgress();
					dialog.setNegativeListener(closeListener);
					dialog.setPositiveListener(null);
					dialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4 ) );
					return;
				}
			}
			return;
		}

		@Override
		public void onLargeDataRecv(String localPath, int id, byte[] cs) {

		}

	};
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener()
	{

		@Override
		public void onConnectComplete(GuardedConnection.SessionData data, int type) {
			if( data == null)
			{	//invalid
				return;
			}
			// Clearing retryTask marks the reconnect as finished, so a later failure starts a new
			// retry instead of being shown as a warning.
			retryTask = null;
			dialog.dismissProgress();
			node = data;
			kind = type;

			//find this device and assign
			if( !skipRefresh)
			{
				ArrayList<DeviceRecord> items;
				// The session list searched depends on kind: 1 uses lineItems, 3 uses frames, 2
				// uses history.
				if (kind == 1)
				{
					items = node.lineItems;
				}
				else if (kind == 3)
				{
					items = node.frames;
				}
				else if (kind == 2)
				{
					items = node.history;
				}
				else
				{
					items = null;
				}
				if (items != null)
				{
					//search
					for (DeviceRecord r : items
							)
					{
						if (r.sequence == device.sequence && r.macAddress == device.macAddress && r.kind == device.kind)
						{
							device.assign(r);
							savedDevice = device.copy();

							refreshViews();
							break;
						}
					}
				}
			}
			else
			{
				skipRefresh = false;

			}

			// Service states other than 2 or 3 end polling and show the error-mode alert with only
			// a close button.
			int status = NetClient.getInstance().getServiceState();
			if( status != 2 && status != 3)
			{
				stopped = true;
				if (worker != null && worker.isAlive())
				{
					worker.interrupt();
				}
				dialog.dismissProgress();
				dialog.setNegativeListener(closeListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			}
			else if( kind == 2)
			{
				// On kind 2 connections the address request is sent only while the node is not
				// marked dirty.
				if( !node.dirty)
				{
					sendAddressRequest(node);
				}
			}

		}

		@Override
		public void onConnectFail(int errcode, GuardedConnection.SessionData data, int type) {
			if( data == null)
			{	//invalid
				return;
			}
			// Failures for another session or connection kind are ignored. node must already be
			// set, either from the intent or from an earlier connect.
			if( data.timestamp != node.timestamp || kind != type)
			{	//incorrect or invalid
				return;
			}
			//close poll
			stopped = true;
			if( worker != null && worker.isAlive())
			{
				worker.interrupt();
			}
			// A failure while a retry task exists is raised by 10000 and becomes a final warning;
			// for example, errcode 3 becomes 10003, and the alert shows the text for 3.
			if( retryTask != null)
			{
				errcode += 10000;
			}
			if( errcode >= 10000)
			{	//warning
				dialog.dismissProgress();
				dialog.setNegativeListener(closeListener);
				dialog.setPositiveListener(null);
				dialog.showAlert(true, getString(R.string.dialog_title_message),
						ConnectFailText
								.getConnectFailText(getApplicationContext(),  errcode - 10000) );
			}
			else
			{
				// Plain codes start a ConnectWaiter with this activity's listeners unless one is
				// already running, and reuse any spinner already showing.
				if( retryTask != null && retryTask.isRunning())
				{
					return;
				}
				else
				{
					if( !dialog.isProgressShowing())
					{
						dialog.showSpinner();
					}
					retryTask = new ConnectWaiter(ActivityUserLCSBLDSetting.this, errcode, node, kind, new long[]{device.macAddress}, recvListener, connectListener);
					retryTask.start();
				}
			}


			return;
		}

		@Override
		public void onLargeDataFail(String localPath, int errcode) {

		}

	};


	/**
	 * Back runs the change check, Home returns -77 to close the whole chain, and each relay row
	 * opens the relay screen with DEVICE_NO 3, 4 or 5 under request code 62.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
				case R.id.imgBack_user_lcsbld_setting:
				{
					onBackPressed();
					return;
				}
				case R.id.imgHome_user_lcsbld_setting: {
					setResult(-77);
					finish();
					return;
				}
				case R.id.llayoutRelay3_user_lcsbld_setting:
				{
					intent = new Intent(ActivityUserLCSBLDSetting.this, ActivityUserLCSBLDSettingRelay.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("DEVICE_NO", 3);
					break;
				}
				case R.id.llayoutRelay4_user_lcsbld_setting:
				{
					intent = new Intent(ActivityUserLCSBLDSetting.this, ActivityUserLCSBLDSettingRelay.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("DEVICE_NO", 4);
					break;
				}
				case R.id.llayoutRelay5_user_lcsbld_setting:
				{
					intent = new Intent(ActivityUserLCSBLDSetting.this, ActivityUserLCSBLDSettingRelay.class);
					intent.putExtra("DEVICE", device);
					intent.putExtra("NODE", node);
					intent.putExtra("KIND", kind);
					intent.putExtra("DEVICE_NO", 5);
					break;
				}
				default:
				{
					return;
				}
			}
			startActivityForResult(intent, 62 );
		}
	};


	/**
	 * Result -77 asks callers up the chain to close as well.
	 */
	DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(-77);
			finish();
		}
	};

	/**
	 * Despite its name, this is the "save" button of the change dialog. It waits for any old
	 * poller to exit so that two pollers never run at once, starts a fresh one from pollCount 0,
	 * and arms an 8000 ms timed spinner.
	 */
	DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			if( worker != null && worker.isAlive())
			{
				worker.interrupt();
				stopped = true;
				while( worker.isAlive())
				{
				}
			}
			worker = null;
			stopped = false;

			//request
			pollCount = 0;
			worker = new Thread(pollRunnable);
			worker.start();

			dialog.setTimeoutListener(timeoutListener);
			dialog.showSpinnerTimed(8000);
		}
	};

	/**
	 * Leaves with RESULT_CANCELED, which discards the edits.
	 */
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	/**
	 * Fires when the 8 s save spinner expires without a code 30 or error reply.
	 */
	DialogHelper.TimeoutListener timeoutListener = new DialogHelper.TimeoutListener() {
		@Override
		public void onTimeout() {
			dialog.dismissProgress();
			dialog.setNegativeListener(closeListener);
			dialog.setNeutralListener(null);
			dialog.setPositiveListener(null);
			dialog.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout) );
		}
	};
	/**
	 * Sleeps 60 ms per pass and rechecks stopped after the sleep so that a stop during the sleep
	 * sends nothing. The first request goes out after about 60 ms.
	 */
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			while (!Thread.interrupted() && !stopped)
			{
				try
				{
					Thread.sleep(60);
				}
				catch (InterruptedException e)
				{
				}
				if( stopped)
				{
					break;
				}
				if( pollCount == 0)
				{
					NetMessage msg = new NetMessage();
					msg.flags = 0;
					msg.flags2 = 29;

					// The request carries the edited device with level 162, inside a message with
					// flags 0, flags2 29 and subtype 190.
					NetMessage.ItemState request = new NetMessage.ItemState();
					device.fillPacket(request);
					request.level = 162;

					msg.buffer = request.serialize();
					msg.subtype = (byte) 190;
					NetClient.getInstance().sendData(msg.toBytes() );

				}
				pollCount++;
				if( pollCount > 40)
				{
					pollCount = 0;
				}

			}
		}
	};



	/**
	 * Baseline for change detection; it is replaced on connect and by item updates.
	 */
	private DeviceRecord savedDevice;
	private DeviceRecord device;
	private int kind;
	GuardedConnection.SessionData node;
	ToggleButton alertToggle;
	TextView relay3Text;
	TextView relay4Text;
	TextView relay5Text;
	/**
	 * Only recorded; nothing else reads it.
	 */
	private int orientation =  -1;
	private boolean skipRefresh;
	/**
	 * A second onResume finishes the screen with -77 unless onActivityResult cleared this flag, so
	 * returning from the relay screen continues while other returns close.
	 */
	private boolean resumedOnce;
	private DialogHelper dialog;
	private Receive_Foreground foregroundReceiver;
	private ConnectWaiter retryTask;

	private Thread worker;

	public ActivityUserLCSBLDSetting()
	{
		new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what)
				{
					default:
					{
						break;
					}
				}
			}
		};
	}

	/**
	 * The toggle reflects bit 0x80 of modeB; device is the only source, so savedDevice never
	 * shows.
	 */
	private void refreshViews()
	{
		if( device == null)
		{
			return;
		}

		//set item
		alertToggle.setChecked(  ( device.blindInfo.modeB & 0x80 ) > 0);
		relay3Text.setText(device.blindInfo.relay3Name);
		relay4Text.setText(device.blindInfo.relay4Name);
		relay5Text.setText(device.blindInfo.relay5Name);

	}

	/**
	 * Packs node.timestamp little-endian into the first 8 buffer bytes; for example, 0x0102 gives
	 * buffer[0]=0x02, buffer[1]=0x01 and zeros after.
	 */
	private void sendAddressRequest(GuardedConnection.SessionData node)
	{
		if( node == null)
		{
			return;
		}

		NetMessage msg = new NetMessage();
		msg.flags2 = 122;
		msg.subtype = (byte) 8;

		//timestamp, little endian
		long timeStamp = node.timestamp;
		byte[] buffer = msg.buffer;
		buffer[0] = (byte) (timeStamp & 0xff);
		buffer[1] = (byte) ((timeStamp >> 8) & 0xff);
		buffer[2] = (byte) ((timeStamp >> 16) & 0xff);
		buffer[3] = (byte) ((timeStamp >> 24) & 0xff);
		buffer[4] = (byte) ((timeStamp >> 32) & 0xff);
		buffer[5] = (byte) ((timeStamp >> 40) & 0xff);
		buffer[6] = (byte) ((timeStamp >> 48) & 0xff);
		buffer[7] = (byte) ((timeStamp >> 56) & 0xff);

		NetClient.getInstance().sendData(msg.toBytes(), node, 2, node.mode);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// -77 from a child propagates upward so that the whole chain closes.
		if( resultCode == -77)
		{
			setResult(-77);
			finish();
		}
		else
		{
			// Cleared so the onResume that follows does not treat the return as a second resume.
			resumedOnce = false;

			switch (requestCode)
			{
				case 62:
				{
					if( resultCode == RESULT_OK && data != null)
					{
						DeviceRecord resultDC = (DeviceRecord) data
								.getSerializableExtra("DEVICE");
						// Only device takes the child's edits; savedDevice stays as it was, so
						// relay-name changes count as changes on back.
						device.assign(resultDC);
					}
					// Keeps the reconnect in onResume from reloading device from the session list.
					skipRefresh = true;
					refreshViews();

					break;
				}
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Kind 0 has no connection, so back leaves without any change check.
		if( kind == 0)
		{
			super.onBackPressed();
			return;
		}
		//check change
		if( device == null)
		{
			return;
		}
		boolean changed = false;

		// The toggle is written into modeB before the comparison so that it counts as an edit.
		if( alertToggle.isChecked())
		{
			device.blindInfo.modeB |= 0x80;
		}
		else
		{
			device.blindInfo.modeB &= ~0x80;
		}

		//G2
		if( device.blindInfo.modeB != savedDevice.blindInfo.modeB)
		{
			changed = true;
		}
		else if( !device.blindInfo.relay3Name
				.equals( savedDevice.blindInfo.relay3Name) )
		{
			changed = true;
		}
		else if( !device.blindInfo.relay4Name
				.equals( savedDevice.blindInfo.relay4Name) )
		{
			changed = true;
		}
		else if( !device.blindInfo.relay5Name
				.equals( savedDevice.blindInfo.relay5Name) )
		{
			changed = true;
		}

		if( !changed)
		{
			super.onBackPressed();
			return;
		}
		//changed; ask
		dialog.setNegativeListener(retryListener);
		dialog.setPositiveListener(cancelListener);
		dialog.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_changeDevice));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if( orientation != newConfig.orientation )
		{
			this.orientation = newConfig.orientation;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_lcsbld_setting);
		AppLogger.logInfo("ActivityUserLCSBLDSetting", "onCreate");
		dialog = new DialogHelper(this);
		dialog.setNegativeListener(closeListener);

		foregroundReceiver = new Receive_Foreground(this);

		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		// KIND defaults to 0, which skips connecting in onResume and skips the check on back.
		kind = getIntent().getIntExtra("KIND", 0);

		ImageView imgBack = (ImageView) findViewById(R.id.imgBack_user_lcsbld_setting);

		LinearLayout llayoutRelay3 = (LinearLayout) findViewById(R.id.llayoutRelay3_user_lcsbld_setting);
		LinearLayout llayoutRelay4 = (LinearLayout) findViewById(R.id.llayoutRelay4_user_lcsbld_setting);
		LinearLayout llayoutRelay5 = (LinearLayout) findViewById(R.id.llayoutRelay5_user_lcsbld_setting);

		alertToggle = (ToggleButton) findViewById(R.id.togglebtnAlert_user_lcsbld_setting);
		relay3Text = (TextView) findViewById(R.id.txtRelay3_user_lcsbld_setting);
		relay4Text = (TextView) findViewById(R.id.txtRelay4_user_lcsbld_setting);
		relay5Text = (TextView) findViewById(R.id.txtRelay5_user_lcsbld_setting);
		TextView txtVersion = (TextView) findViewById(R.id.txtVersion_user_lcsbld_setting);

		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");
		if( device == null)
		{
			// Without a DEVICE extra, a blank record of model 309 is used.
			device = new DeviceRecord( (short) 309	);
		}

		skipRefresh = false;
		savedDevice = device.copy();

		resumedOnce = false;


		refreshViews();
		// The version text is built from the device payload bytes.
		txtVersion.setText(getString(R.string.act_user_version_ver)  + "\t" + NetworkUtils.bytesToString( device.payload) );

		//events
		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);

		llayoutRelay3.setClickable(true);
		llayoutRelay3.setOnClickListener(clickListener);
		llayoutRelay4.setClickable(true);
		llayoutRelay4.setOnClickListener(clickListener);
		llayoutRelay5.setClickable(true);
		llayoutRelay5.setOnClickListener(clickListener);


	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		dialog.dismissProgress();


		// Polling, the connection, the receiver and any retry task are all stopped here; onResume
		// reconnects.
		stopped = true;
		if( worker != null && worker.isAlive())
		{
			worker.interrupt();
		}
		if (kind != 0)
		{
			NetClient.getInstance().disconnect();
		}
		foregroundReceiver.unregister();
		if( retryTask != null)
		{
			retryTask.stop();
			retryTask = null;
		}
		dialog.dismissAlert();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-arms polling state before connecting again.
		stopped = false;
		if( resumedOnce)
		{
			setResult(-77);
			finish();
			return;
		}
		else
		{
			resumedOnce = true;
		}

		foregroundReceiver.register();

		//start connect
		if (kind != 0)
		{
			// The device's macAddress is passed as the only entry of the address list given to
			// connect.
			NetClient.getInstance().connect(getApplicationContext(), node, kind, new long[]{device.macAddress}, recvListener, connectListener);

		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}


}
