/*
 * Drives a connected device through a fixed series of setup stages and then sends a final
 * completion message. A worker thread runs pollingTask, which looks at step every 65 ms and sends
 * that stage's message over NetClient. recvListener handles the device's replies: it sets the
 * matching acknowledgement flag, clears retryCount and moves step on, so both threads share step,
 * retryCount and the flags. onResume sets the stage to 12 and connects, and onConnectComplete
 * starts the worker only when the service state is 1. A timeout, a failed connection, a reply with
 * code 48 or the error-mode check stop the worker and show an alert whose button finishes the
 * activity with result -78.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.ConnectionState;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;

import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;

import java.util.Arrays;

public class ActivitySetupEnd extends Activity {
	/**
	 * Connection kind read from the "KIND" extra, defaulting to 0; the network callbacks ignore
	 * any event whose conn differs from it.
	 */
	private int kind;

	/**
	 * Current stage of pollingTask. Stages used are 12 to 18, 22 and 23. The worker thread and the
	 * network callbacks both write it, which is why it is volatile.
	 */
	private volatile int step;
	/**
	 * Counts 65 ms ticks since the current stage was last sent. At 0 the stage is sent and the
	 * counter becomes 1, and it rises each tick until 31 > 30 resets it to 0. So an unacknowledged
	 * message is resent about every 31 ticks, roughly 2 seconds.
	 */
	private volatile int retryCount;

	private Thread workerThread;
	/**
	 * Ends the polling loop. It is checked alongside the interrupt status because the swallowed
	 * InterruptedException from sleep clears that status.
	 */
	private volatile boolean stopped;

	/**
	 * Session taken from the "NODE" extra and replaced by the node passed to onConnectComplete.
	 */
	GuardedConnection.SessionData node;
	/**
	 * Taken from the "SETTINGPACK" extra. It supplies every payload and decides which stages run.
	 */
	private ConnectionState settingPack;

	/**
	 * Set only once the reset alert is shown. onConnectFail and onTimeout then return early, so
	 * that alert is not replaced.
	 */
	private boolean dialogShown=false;
	private DialogHelper waitView;
	private int lastOrientation = -1;

	/**
	 * Set by recvListener when the device confirms a stage and cleared only in onCreate. Because
	 * onResume restarts at stage 12 without clearing them, stages confirmed before a pause are
	 * passed over rather than resent.
	 */
	private boolean workingModeAcked;
	private boolean managerNumberAcked;
	private boolean kitAcked;
	private boolean deviceSettingAcked;
	private boolean pppoeAcked;
	private boolean wifiAcked;
	private boolean lanAcked;
	private boolean ssidAcked;

	/**
	 * Builds the dialog listeners and the polling loop. exitListener, resetListener and
	 * pollingTask are assigned here rather than where they are declared further down.
	 */
	public ActivitySetupEnd() {
		DialogInterface.OnClickListener postProcessListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(-78);
				finish();
			}
		};

		DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		// Finishes the activity with result -78 for the caller.
		exitListener=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(-78);
				finish();
			}
		};

		// Turns off NetClient's service before finishing with result -78.
		resetListener=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NetClient.getInstance().setServiceEnabled(false);
				setResult(-78);
				finish();
			}
		};

		pollingTask = new Runnable() {
			@Override
			public void run() {
				while(!Thread.interrupted()&&!stopped)
				{
					// Each stage works the same way: while unacknowledged it sends when retryCount
					// is 0 and otherwise counts up. Once acknowledged it moves step on,
					// duplicating the move recvListener already makes, so either thread can
					// advance the stage.
					switch(step)
					{
						case 12://Working mode
							if(!workingModeAcked)
							{
								if(retryCount==0)
								{
									NetMessage msg=new NetMessage();
									msg.flags=0;
									msg.flags2=110;
									// The serialized deviceSettings block is the payload. A reply
									// with data[1]==0 and data[2]==111 marks it acknowledged.
									msg.buffer=settingPack.deviceSettings.toBytes();
									msg.subtype=26;
									NetClient.getInstance().sendData(msg.toBytes());
									AppLogger.logInfo("ActivitySetupEnd", "Set WorkingMode Setting");
									++retryCount;
								}
								else
								{
									++retryCount;
									if(retryCount>30)
										retryCount=0;
								}
							}
							else
							{
								step=13;
							}
							break;

						case 13://Manager number
							// Type 2 skips this stage entirely. Once it is done, type 1 goes to
							// PPPOE (16), type 2 to kit (14) and type 3 to device settings (15).
							// Any other type leaves step at 13, and the loop then idles without
							// sending.
							if(!managerNumberAcked && settingPack.deviceSettings.type!=2)
							{
								if(retryCount==0)
								{
									NetMessage msg=new NetMessage();
									msg.flags=4;
									msg.flags2=9;

									// statusMessage is used as the manager number. When it is
									// empty, the phone number from SettingsStore is used instead,
									// opening and closing the store on each send.
									String mngmin=settingPack.statusMessage;
									if(mngmin.equals("")) {
										SettingsStore ss = new SettingsStore(getApplicationContext());
										mngmin = ss.getUserPhoneNumber();
										ss.close();
									}

									NetMessage.ExtHeader extHeader=new NetMessage.ExtHeader();
									// Padded with zero bytes or truncated to exactly 20 bytes to
									// match msg.subtype. The text is encoded with the platform
									// default charset.
									extHeader.data= Arrays.copyOf(mngmin.getBytes(),20);
									msg.buffer=extHeader.toBytes();
									msg.subtype=20;
									NetClient.getInstance().sendData(msg.toBytes());
									AppLogger.logInfo("ActivitySetupEnd", "Set ManagerNumber Setting");
									++retryCount;
								}
								else
								{
									++retryCount;
									if(retryCount>30)
										retryCount=0;
								}
							}
							else
							{
								if(settingPack.deviceSettings.type==1)
									step=16;
								else if(settingPack.deviceSettings.type==2)
									step=14;
								else if(settingPack.deviceSettings.type==3)
									step=15;
							}
							break;

						case 14://Kit settings
							// Reached only for device type 2, through the routing of stage 13.
							if(!kitAcked)
							{
								if(retryCount==0)
								{
									NetMessage msg=new NetMessage();
									msg.flags=0;
									msg.flags2=25;
									msg.buffer=settingPack.primaryTimer.toBytes();
									msg.subtype=95;
									NetClient.getInstance().sendData(msg.toBytes());
									AppLogger.logInfo("ActivitySetupEnd", "Set Kit Setting");
									++retryCount;
								}
								else
								{
									++retryCount;
									if(retryCount>30)
										retryCount=0;
								}
							}
							else
							{
								// If any device flag is set, the device-settings stage runs next;
								// with none set, the loop goes straight to completion.
								// recvListener applies the same test when the kit reply arrives.
								if(settingPack.connected || settingPack.paired
										|| settingPack.enabled || settingPack.online
										|| settingPack.visible || settingPack.active
										|| settingPack.ready || settingPack.updated
										|| settingPack.syncing || settingPack.retrying
										|| settingPack.pending || settingPack.failed
										|| settingPack.verified || settingPack.confirmed
										|| settingPack.locked)
									step=15;
								else
									step=23;
							}
							break;

						case 15://Device settings
							if(!deviceSettingAcked)
							{
								if(retryCount==0)
								{
									NetMessage msg=new NetMessage();
									msg.flags2=29;

									// Only the first selected device's setting block is sent
									if(settingPack.connected)
									{
										settingPack.primaryEndpoint.type=12;
										msg.buffer=settingPack.primaryEndpoint.toBytes();
										msg.subtype=88;
									}
									else if(settingPack.paired)
									{
										settingPack.primaryGroup.type=12;
										msg.buffer=settingPack.primaryGroup.toBytes();
										msg.subtype=96;
									}
									else if(settingPack.enabled)
									{
										settingPack.primaryAlarm.kind=12;
										msg.buffer=settingPack.primaryAlarm.toBytes();
										msg.subtype=(byte)176;
									}
									else if(settingPack.online)
									{
										settingPack.primaryLog.mask=12;
										msg.buffer=settingPack.primaryLog.toBytes();
										msg.subtype=(byte)230;
									}
									else if(settingPack.visible)
									{
										settingPack.primaryFilter.type=12;
										msg.buffer=settingPack.primaryFilter.toBytes();
										msg.subtype=96;
									}
									else if(settingPack.active)
									{
										settingPack.primaryOption.id=12;
										msg.buffer=settingPack.primaryOption.toBytes();
										msg.subtype=(byte)254;
									}
									else if(settingPack.ready)
									{
										settingPack.primaryRequest.sequence=12;
										msg.buffer=settingPack.primaryRequest.toBytes();
										msg.subtype=(byte)214;
									}
									else if(settingPack.updated)
									{
										settingPack.primaryResponse.level=12;
										msg.buffer=settingPack.primaryResponse.toBytes();
										msg.subtype=(byte)190;
									}
									else if(settingPack.syncing)
									{
										settingPack.primaryHeader.level=12;
										msg.buffer=settingPack.primaryHeader.toBytes();
										msg.subtype=(byte)190;
									}
									else if(settingPack.retrying)
									{
										settingPack.primaryPayload.code=6;
										msg.buffer=settingPack.primaryPayload.toBytes();
										msg.subtype=(byte)241;
									}
									else if(settingPack.pending)
									{
										settingPack.primaryToken.sequence=6;
										msg.buffer=settingPack.primaryToken.toBytes();
										msg.subtype=(byte)221;
									}
									else if(settingPack.failed)
									{
										settingPack.primaryChannel.sequence=12;
										msg.buffer=settingPack.primaryChannel.toBytes();
										msg.subtype=(byte)223;
									}
									else if(settingPack.verified)
									{
										settingPack.primaryCursor.type=6;
										msg.buffer=settingPack.primaryCursor.toBytes();
										msg.subtype=(byte)247;
									}
									else if(settingPack.confirmed)
									{
										settingPack.primaryBuffer.flags=6;
										msg.buffer=settingPack.primaryBuffer.toBytes();
										msg.subtype=(byte)254;
									}
									else if(settingPack.locked)
									{
										settingPack.primaryNotice.type=(byte)255;
										msg.buffer=settingPack.primaryNotice.toBytes();
										msg.subtype=113;
									}
									NetClient.getInstance().sendData(msg.toBytes());
									AppLogger.logInfo("ActivitySetupEnd", "Set DeviceSetting");
									++retryCount;
								}
								else
								{
									++retryCount;
									if(retryCount>30)
										retryCount=0;
								}
							}
							else
							{
								// Type 2 finishes after this stage; the other types continue with
								// PPPOE.
								if(settingPack.deviceSettings.type==2)
									step=23;
								else
									step=16;
							}
							break;

						case 16://PPPOE
							if(!pppoeAcked)
							{
								if(retryCount==0)
								{
									NetMessage msg=new NetMessage();
									msg.flags2=21;

									NetMessage.ByteBlock sb=new NetMessage.ByteBlock();
									// Block kinds 1, 2, 4 and 16 are the values the reply handler
									// matches in ids[0] to mark PPPOE, Wifi, LAN and SSID as
									// acknowledged.
									sb.kind=1;
									// This reads settingPack's own retryCount, not this activity's
									// counter. The cast keeps only its low 8 bits.
									sb.flag=(byte)settingPack.retryCount;
									// Writes primaryDevice into the block body starting at offset
									// 0.
									settingPack.primaryDevice.writeTo(sb.body,0);
									msg.subtype=(byte)252;
									msg.buffer=sb.toBytes();
									NetClient.getInstance().sendData(msg.toBytes());
									AppLogger.logInfo("ActivitySetupEnd", "Set PPPOE");
									++retryCount;
								}
								else
								{
									++retryCount;
									if(retryCount>30)
										retryCount=0;
								}
							}
							else
							{
								step=17;
							}
							break;

						case 17://Wifi info
							if(!wifiAcked)
							{
								if(retryCount==0)
								{
									NetMessage msg=new NetMessage();
									msg.flags2=21;

									NetMessage.ByteBlock sb=new NetMessage.ByteBlock();
									sb.kind=2;
									sb.flag=(byte)settingPack.retryCount;
									// Same block layout as PPPOE, with kind 2 and the
									// primaryCredential data.
									settingPack.primaryCredential.writeTo(sb.body,0);
									msg.subtype=(byte)252;
									msg.buffer=sb.toBytes();
									NetClient.getInstance().sendData(msg.toBytes());
									AppLogger.logInfo("ActivitySetupEnd", "Set Wifi");
									++retryCount;
								}
								else
								{
									++retryCount;
									if(retryCount>30)
										retryCount=0;
								}
							}
							else
							{
								step=18;
							}
							break;

						case 18://LAN
							if(!lanAcked)
							{
								if(retryCount==0)
								{
									NetMessage msg=new NetMessage();
									msg.flags2=21;

									NetMessage.ByteBlock sb=new NetMessage.ByteBlock();
									sb.kind=4;
									sb.flag=(byte)settingPack.retryCount;
									// Kind 4 with primaryScene. Once acknowledged, the loop jumps
									// to stage 22, skipping 19 to 21.
									settingPack.primaryScene.writeTo(sb.body,0);
									msg.subtype=(byte)252;
									msg.buffer=sb.toBytes();
									NetClient.getInstance().sendData(msg.toBytes());
									AppLogger.logInfo("ActivitySetupEnd", "Set LAN");
									++retryCount;
								}
								else
								{
									++retryCount;
									if(retryCount>30)
										retryCount=0;
								}
							}
							else
							{
								step=22;
							}
							break;

						case 22://SSID
							if(!ssidAcked)
							{
								if(retryCount==0)
								{
									NetMessage msg=new NetMessage();
									msg.flags2=21;

									NetMessage.ByteBlock sb=new NetMessage.ByteBlock();
									sb.kind=16;
									sb.flag=(byte)settingPack.retryCount;
									// Kind 16 with primaryRule; after it comes completion.
									settingPack.primaryRule.writeTo(sb.body,0);
									msg.subtype=(byte)252;
									msg.buffer=sb.toBytes();
									NetClient.getInstance().sendData(msg.toBytes());
									AppLogger.logInfo("ActivitySetupEnd", "Set SSID");
									++retryCount;
								}
								else
								{
									++retryCount;
									if(retryCount>30)
										retryCount=0;
								}
							}
							else
							{
								step=23;
							}
							break;

						case 23://Setup complete
							// This stage has no acknowledgement flag, so the completion message is
							// resent about every 31 ticks until something sets stopped.
							if(retryCount==0)
							{
								NetMessage msg=new NetMessage();
								msg.flags=0;
								msg.flags2=47;
								msg.subtype=0;

								NetClient.getInstance().sendData(msg.toBytes());
								AppLogger.logInfo("ActivitySetupEnd", "Set Complete");
								++retryCount;
							}
							else
							{
								++retryCount;
								if(retryCount>30)
									retryCount=0;
							}
							break;

						default:
							break;
					}

					// The pause between ticks sets the send and retry timing. The interrupt is
					// swallowed here, so stopped is what reliably ends the loop.
					try{Thread.sleep(65);}catch (InterruptedException e){}
				}
			}
		};
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (lastOrientation!=newConfig.orientation)
			this.lastOrientation = newConfig.orientation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_init);
		AppLogger.logInfo("ActivitySetupEnd","onCreate");

		// Resets the worker and every acknowledgement flag. A missing extra leaves node or
		// settingPack null and kind 0.
		workerThread=null;
		stopped = false;
		retryCount=0;

		workingModeAcked=false;
		managerNumberAcked=false;
		kitAcked=false;
		deviceSettingAcked=false;
		pppoeAcked=false;
		wifiAcked=false;
		lanAcked=false;
		ssidAcked=false;

		node=(GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind=getIntent().getIntExtra("KIND",0);
		settingPack=(ConnectionState) getIntent().getSerializableExtra("SETTINGPACK");

		TextView txtTitle =(TextView)findViewById(R.id.txtTitle_setinit);
		txtTitle.setText(getString(R.string.act_setup_end_title));

		// The timeout listener is attached here, before onStart shows the timed spinner.
		waitView=new DialogHelper(this);
		waitView.setTimeoutListener(timeoutListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stops the worker and drops the connection. The flags are kept, so a later resume does not
	 * resend stages that were already confirmed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		waitView.dismissProgress();
		stopped = true;
		if(workerThread!=null && workerThread.isAlive())
			workerThread.interrupt();
		NetClient.getInstance().disconnect();
	}

	/**
	 * Restarts at stage 12 and reconnects. The worker itself is started only from
	 * onConnectComplete.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		stopped = false;
		retryCount=0;
		step=12;

		NetClient.getInstance().connect(getApplicationContext(),node,kind, recvListener,connectListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If 45 seconds pass before the reset alert appears, timeoutListener replaces the spinner
		// with a timeout alert.
		waitView.showSpinnerTimed(45000L);
	}

	NetClient.RecvListener recvListener =new NetClient.RecvListener() {
		@Override
		public void onRecv(byte[] data, GuardedConnection.SessionData node, int conn, int error) {
			// Events for another connection kind are dropped, and kind 1 also needs a non-null
			// node.
			if(conn!=kind) return;
			if(conn==1 && node==null) return;

			// data[1] and data[2] select the reply type. Each confirmation sets its flag, clears
			// retryCount so the next stage is sent on the very next tick, and sets step.
			if(data[1]==0) {
				if(data[2]==111) {
					workingModeAcked =true;
					retryCount = 0;
					step = 13;
				}
				else if(data[2]==26) {
					kitAcked =true;
					retryCount=0;
					if(settingPack.connected || settingPack.paired
							|| settingPack.enabled || settingPack.online
							|| settingPack.visible || settingPack.active || settingPack.ready
							|| settingPack.updated || settingPack.syncing
							|| settingPack.retrying || settingPack.pending
							|| settingPack.failed || settingPack.verified
							|| settingPack.confirmed || settingPack.locked)
						step=15;
					else
						step=23;
				}
				else if(data[2]==30) {
					deviceSettingAcked =true;
					retryCount=0;
					// A late or duplicate reply is ignored once the loop has moved past stage 15,
					// so the stage is never pulled back.
					if(step>15)
						return;
					if(settingPack.deviceSettings.type==2)
						step=23;
					else
						step=16;
				}
				else if(data[2]==22)//Data block set reply
				{
					NetMessage reply=new NetMessage(data);
					NetMessage.BlockReply blockReply=new NetMessage.BlockReply();
					blockReply.parse(reply.buffer);
					AppLogger.logInfo("ActivitySetupEnd", "Set BoxSetting Back:Result=" + (int)blockReply.result + ",id=" + (int)blockReply.ids[0]);
					// The id values match the block kinds sent in stages 16, 17, 18 and 22. Any
					// other id sets no flag, but retryCount and step are still recomputed below.
					switch((int)blockReply.ids[0])
					{
						case 1:
							pppoeAcked=true;
							break;
						case 2:
							wifiAcked=true;
							break;
						case 4:
							lanAcked=true;
							break;
						case 16:
							ssidAcked=true;
							break;
					}
					retryCount=0;
					// Picks the first unconfirmed block in PPPOE, Wifi, LAN, SSID order. For
					// example, with PPPOE and Wifi confirmed and LAN not, step becomes 18; with
					// all four confirmed it becomes 23.
					if(!pppoeAcked) {
						step = 16;
					}
					else {
						if (!wifiAcked) {
							step = 17;
						}
						else {
							if (!lanAcked) {
								step = 18;
							}
							else {
								if (ssidAcked)
									step = 23;
								else
									step = 22;
							}
						}
					}
				}
				else if(data[2]==48)
				{
					// Stops the worker and shows the reset alert. Its only button is
					// resetListener, and dialogShown then keeps failure and timeout alerts from
					// covering it.
					stopped=true;
					if(workerThread!=null && workerThread.isAlive())
						workerThread.interrupt();

					waitView.dismissProgress();
					waitView.setNegativeListener(resetListener);
					waitView.setNeutralListener(null);
					waitView.setPositiveListener(null);
					waitView.showAlert(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_reset));
					dialogShown=true;
				}
			}
			else if(data[1]==4) {
				if(data[2]==10)
				{
					// Manager-number confirmation; it routes by device type exactly as stage 13
					// does.
					managerNumberAcked =true;
					retryCount=0;
					if(settingPack.deviceSettings.type==1)
						step=16;
					else if(settingPack.deviceSettings.type==2)
						step=14;
					else if(settingPack.deviceSettings.type==3)
						step=15;
				}
			}
		}

		@Override
		public void onLargeDataRecv(String id, int conn, byte[] data) {

		}
	};

	NetClient.ConnectListener connectListener =new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int conn) {
			if(conn!=kind) return;
			// A completion without a node is ignored, whatever the kind.
			if(node==null) return;

			ActivitySetupEnd.this.node=node;
			// Service state 1 is the only state that starts the worker; any other state shows the
			// error-mode alert with the exit button.
			if(NetClient.getInstance().getServiceState()==1)
			{
				if(workerThread!=null && workerThread.isAlive())
				{
					// Any old worker is interrupted and busy-waited on until it ends, so that two
					// loops never run at once. stopped is cleared only after that, or the old loop
					// could keep going.
					workerThread.interrupt();
					stopped=true;
					while(workerThread.isAlive());
				}
				stopped=false;
				workerThread=null;
				workerThread=new Thread(pollingTask);
				workerThread.start();
			}
			else
			{
				stopped=true;
				if(workerThread!=null && workerThread.isAlive())
					workerThread.interrupt();

				waitView.dismissProgress();
				waitView.setNegativeListener(exitListener);
				waitView.setNeutralListener(null);
				waitView.setPositiveListener(null);
				waitView.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
			}
		}

		@Override
		public void onConnectFail(int errno, GuardedConnection.SessionData node, int conn) {
			if(conn!=kind) return;
			if(dialogShown) return;

			stopped=true;
			if(workerThread!=null && workerThread.isAlive())
				workerThread.interrupt();

			waitView.dismissProgress();
			waitView.setNegativeListener(exitListener);
			waitView.setNeutralListener(null);
			waitView.setPositiveListener(null);
			waitView.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_disconnect)+"("+errno+")");
		}

		@Override
		public void onLargeDataFail(String id, int conn) {

		}
	};

	DialogInterface.OnClickListener exitListener;
	DialogInterface.OnClickListener resetListener;
	Runnable pollingTask;

	DialogHelper.TimeoutListener timeoutListener =new DialogHelper.TimeoutListener() {
		@Override
		public void onTimeout() {
			// Does nothing once the reset alert is up. Otherwise it stops the worker and swaps the
			// spinner for a timeout alert with the exit button.
			if(dialogShown) return;

			stopped=true;
			if(workerThread!=null && workerThread.isAlive())
				workerThread.interrupt();

			waitView.dismissProgress();
			waitView.setNegativeListener(exitListener);
			waitView.setNeutralListener(null);
			waitView.setPositiveListener(null);
			waitView.showAlert(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_timeout));
		}
	};
}
