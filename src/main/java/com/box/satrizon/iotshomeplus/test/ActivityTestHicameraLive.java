/*
 * Connects to a camera through the vendor SDK and plays its live stream into an on-screen monitor,
 * while optionally opening a NetClient session for the node, kind and device passed in the intent.
 * onCreate starts SDK init; its success callback posts handler message 2 after 500 ms, which
 * builds the HiCamera and connects. Session callbacks then either start the live show on login or,
 * on a wrong password, post message 3, which drops the camera and asks for a new password. onPause
 * tears down both the camera and NetClient. onResume uses resultPending to close the page with -77
 * when it is resumed without an activity result in between.
 */
package com.box.satrizon.iotshomeplus.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;
import com.velrevia.sdk.VelreViaSDK;
import com.velrevia.tools.Packet;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppLogger;

public class ActivityTestHicameraLive extends Activity {
	//變數--------------------------------------------------------------------------------------------------------------
	private HiCamera camera;
	private DialogManager timer;
	private Receive_Foreground foregroundReceiver;
	HiGLMonitor monitor;
	private String uid;
	private String user;
	private String password;
	DeviceRecord device;

	private boolean liveStarted;

	private boolean connected;

	private int orientation = -1;

	//Socket---------------------------------------------------------------------------
	GuardedConnection.SessionData node;
	private int kind;
	private boolean resultPending;

	NetClient.RecvListener dataListener = new NetClient.RecvListener() {
		@Override
		public void onLargeDataRecv(String identifier, int id, byte[] data) {
		}

		@Override
		public void onRecv(byte[] contents, GuardedConnection.SessionData node, int kind, int tag) {
			// Only packets for the connection kind stored at connect time are handled; kinds 1 and
			// 3 also need a node.
			if (kind != ActivityTestHicameraLive.this.kind) return;
			if (kind == 1 && node == null) return;
			if (kind == 3 && node == null) return;
			// contents must hold at least three bytes: index 1 is read as the major code and index
			// 2 as the minor code.
			int major = contents[1], minor = contents[2];
			if (major == 0x00) {
				if (minor == 0x7E) {
					if (ActivityTestHicameraLive.this.kind == 2) {
						NetMessage parser = new NetMessage(contents);
						NetMessage.LargeRecord body = new NetMessage.LargeRecord();
						body.fromBytes(parser.buffer);
						if (body.minor == 0x01) {
							long nodeTimestamp = ActivityTestHicameraLive.this.node.timestamp;
						}
					}
				} else if (minor == 0x76) {
					NetMessage parser = new NetMessage(contents);
					NetMessage.FlagBlock body = new NetMessage.FlagBlock();
					body.fromBytes(parser.buffer);
					if (body.flag == 0) {
						// The block is matched to this page only when its header session id equals
						// the device record's sequence.
						if (ActivityTestHicameraLive.this.device.sequence == body.header.sessionId) {
							long deviceEndTime = ActivityTestHicameraLive.this.device.macAddress;
							long headerTimestamp = body.header.timestamp;
						}
					}
				}
			}
		}
	};

	//監聽Socket------------------------------------------------------------------------------
	NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
			// A null node is ignored, so node and kind keep their values from the intent.
			if (node == null) return;
			ActivityTestHicameraLive.this.node = node;
			ActivityTestHicameraLive.this.kind = kind;
		}

		@Override
		public void onConnectFail(int id, GuardedConnection.SessionData node, int kind) {

		}

		@Override
		public void onLargeDataFail(String identifier, int kind) {

		}
	};

	//Override Method---------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tset_hicamera_live);
		// Init completes through initCallback, and the camera is created only after its onSuccess,
		// not here.
		VelreViaSDK.init(this, initCallback);

		node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

		uid = getIntent().getStringExtra("HICAM_UID");
		user = getIntent().getStringExtra("HICAM_USER");
		password = getIntent().getStringExtra("HICAM_PASSWORD");
		// Missing extras become empty strings; handler case 2 skips camera creation while uid is
		// empty.
		if (uid == null) uid = "";
		if (user == null) user = "";
		if (password == null) password = "";
		// Substitutes a record so onResume always has a device to take macAddress from.
		if (device == null) device = new DeviceRecord((short) 19);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.llayoutRoot_test_hicamera_live);
		TextView txtBack = (TextView) findViewById(R.id.txtBack_test_hicamera_live);

		monitor = (HiGLMonitor) findViewById(R.id.himonitorMedia_test_hicamera_live);

		//--變數
		resultPending = false;
		connected = false;

		//--Settings
		this.timer = new DialogManager(this);
		this.foregroundReceiver = new Receive_Foreground(this);

		if (node != null) {
			switch (kind) {
				case 1:
					byte nodeKind = node.kind;
					break;
				case 2:
					byte nodeFlags = node.flags;
					break;
				case 3:
					byte nodeLevel = node.level;
					break;
				default:
					break;
			}
		}

		//--View Settings
		txtBack.setClickable(true);
		txtBack.setOnClickListener(backClickListener);

		// Shows the connecting message for 15 s (15 * 1000 ms).
		timer.showMessageTimed("連線中", 15 * 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending connect message so a camera is not created after the page is
		// destroyed.
		handler.removeMessages(2);
		AppLogger.logInfo("ActivityTestHicameraLive", "onDestroy");
		timer.dismissAlert();
		// Waits 0.5 s after a login and 1 s otherwise before VelreViaSDK.uninit(); the wait blocks
		// the main thread.
		long sleeptime = 500;
		if (connected == false) sleeptime = 1000;
		try {
			Thread.sleep(sleeptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		VelreViaSDK.uninit();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The callbacks that post these messages may run off the main thread; the handler does
			// the dialog and camera work on the thread that created it.
			switch (msg.what) {
				case 0:
					if (timer.isProgressShowing() == false) timer.showSpinnerTimed(15 * 1000);
					break;
				case 1:
					timer.dismissProgress();
					break;
				case 2:
					// The null check keeps a repeated message 2 from opening a second camera over
					// the first.
					if (camera == null && uid.equals("") == false) {
						camera = new HiCamera(getApplicationContext(), uid, user, password);
						camera.registerIOSessionListener(sessionCallback);
						camera.connect();
						showToast("send camera connect");
					}
					break;
				case 3:
					timer.dismissProgress();
                    // The failed camera is disconnected and cleared before the dialog, so
                    // confirming the dialog builds a fresh one.
                    if (camera != null) camera.disconnect(1);
                    camera = null;
					showAuthDialog();
					break;
			}
		}
	};

	View dialogView = null;

	@SuppressLint("InflateParams")
	private void showAuthDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LittleDialogTheme);
		dialogView = getLayoutInflater().inflate(R.layout.dialog_onvif_auth2, null);
		builder.setTitle(getString(R.string.dialog_title_editBoxAuth))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(dialogView)
				.setNegativeButton(getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Entered only after showAuthDialog has inflated dialogView; the null
						// check leaves the button with nothing to do otherwise.
						if (dialogView == null) return;

						//--password
						EditText editPassword = (EditText) dialogView.findViewById(R.id.editPassword_dialog_onvif_auth);
						String password = editPassword.getText().toString();
						// An empty password only shows a toast; the builder buttons dismiss the
						// dialog either way, so no camera is retried.
						if (password.equals("") == false) {
							// The retry always uses user "admin" with the typed password,
							// replacing any user from the intent.
							user = "admin";
							ActivityTestHicameraLive.this.password = editPassword.getText().toString();

							camera = new HiCamera(getApplicationContext(), uid, user, ActivityTestHicameraLive.this.password);
							camera.registerIOSessionListener(sessionCallback);
							camera.connect();

							// The spinner runs for 15 * 1000 - 1500 = 13500 ms.
							timer.showSpinnerTimed(15 * 1000 - 1500);
						} else {
							Toast.makeText(getApplicationContext(), "密碼請勿留空", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setPositiveButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel returns -77 to the caller, the same code onActivityResult and
						// onResume use to close the chain of pages.
						setResult(-77);
						finish();
					}
				})
				.show();
	}

	//-------------------------------------------------------------------------------------------------------------------
	private void showToast(final String message) {
		// The runnable shows the message it was given; the field keeps the message stored last.
		lastMessage = message;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	String lastMessage = "";

	VelreViaSDK.VelreViaInitCallback initCallback = new VelreViaSDK.VelreViaInitCallback() {

		@Override
		public void onFali(int code, int detail) {
			showToast("init Fail");
		}

		@Override
		public void onSuccess(int code, int detail) {
			showToast("init onSuccess");
			// Connecting waits 500 ms after init succeeds, through message 2.
			handler.sendEmptyMessageDelayed(2, 500);
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clearing the flag lets the onResume that follows a child page's result go on normally
		// instead of finishing.
		resultPending = false;
		//activity回傳
		if (resultCode <= -77) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//Override Method---------------------------------------------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
        timer.dismissProgress();

        // Teardown goes in this order: stop the live show, detach the session listener, then
        // disconnect; clearing connected makes onDestroy wait the longer 1 s.
        if (camera != null) {
            camera.stopLiveShow();
            liveStarted = false;
            camera.unregisterIOSessionListener();
            camera.disconnect(1);
            connected = false;
        }
        // A kind of 0 never opened a NetClient connection in onResume, so there is nothing to
        // close.
        if (kind != 0) NetClient.getInstance().disconnect();
        foregroundReceiver.unregister();
	}

	@Override
	protected void onResume() {
		super.onResume();

        liveStarted = false;

        // resultPending is still true when the page resumes again without an onActivityResult in
        // between, for example after returning from the background, and the page then closes with
        // -77.
        if (resultPending == true) {
            setResult(-77);
            finish();
            return;
        }
        resultPending = true;

        foregroundReceiver.register();
        // The device's macAddress goes to NetClient as the only element of a one-item long array.
        if (node != null && kind != 0 && device != null) {
            long[] data = new long[1];
            data[0] = device.macAddress;
            NetClient.getInstance().connect(getApplicationContext(), node, kind, data, dataListener, connectListener);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	//Listener----------------------------------------------------------------------------------------------------------
	//按鈕監聽
	View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int btnID = v.getId();
			switch (btnID) {
				case R.id.txtBack_test_hicamera_live:
					onBackPressed();
					break;
			}
		}
	};

	//--ICameraIOSessionCallback
	ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {

		@Override
		public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int size) {
			switch (type) {
				case 4097:
					// Reads two little-endian ints at byte offsets 4 and 8 of the payload.
					int mobileChannelId = Packet.byteArrayToInt_Little(data, 4);
					int nEncodeing = Packet.byteArrayToInt_Little(data, 8);

					// Marks the stream as running and hides the spinner through handler message 1.
					liveStarted = true;
					handler.sendEmptyMessage(1);
					break;

				case 4098:
					liveStarted = false;
					break;
			}
		}

		@Override
		public void receiveSessionState(HiCamera hiCamera, int state) {
			switch (state) {
				case 1:
					//连接中
					showToast("receiveSessionState" + state + "(連線中)");
					break;

				case 0:
					//断开连接
					showToast("receiveSessionState" + state + "(斷線)");
					break;

				case -8:
					//UID错误
					showToast("receiveSessionState" + state + "(UID錯誤)");
					break;

				case 3:
					//密码错误
					showToast("receiveSessionState" + state + "(密碼錯誤)");
					// Clearing connected gives onDestroy the 1 s wait, and message 3 moves the
					// password prompt onto the handler thread.
					connected = false;
					handler.sendEmptyMessage(3);
					break;

				case 4:
					// 登入成功
					showToast("receiveSessionState" + state + "(登入成功)");
					// connected selects the shorter 0.5 s wait in onDestroy.
					connected = true;

					camera.sendIOCtrl(0x3105, null);

					// The liveStarted guard keeps a repeated login state from starting a second
					// live show on the same monitor.
					if (!liveStarted)
					{
						camera.startLiveShow(1, monitor);
						liveStarted = true;
					}
					break;
				default:
					showToast("receiveSessionState" + state);
					break;
			}
		}
	};

}
