/*
 * An Android screen for editing six schedule tables of 24*7 bytes each, with an index called the
 * script. It receives them through the Intent, shows one at a time in a ViewSmartplugScheduleTime,
 * and returns all six plus the chosen index when the user goes back. Two spinners pick the 24-byte
 * block (the week) and the table; before the table changes, the view's array is written back into
 * scheduleTables. While in the foreground with a nonzero kind, it connects through the NetClient
 * singleton and disconnects on pause; failed connections are retried through ConnectWaiter. A
 * validated server notice or a final failure shows an alert whose dismissal closes the screen with
 * result -77.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.device.DeviceRecord;
import app.device.NetClient;
import com.box.satrizon.iotshomeplus.utility.ConnectFailText;
import com.box.satrizon.iotshomeplus.utility.ConnectWaiter;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.view.ViewSmartplugScheduleTime;

public class ActivityUserSmartplugScheduleTime extends Activity
{
    private int                 lastOrientation = -1;

	/**
	 * Session and channel kind taken from the Intent and replaced by onConnectComplete; kind 0
	 * means no connection is opened or closed, and incoming data is ignored unless its sub equals
	 * kind.
	 */
	GuardedConnection.SessionData node;
	private int            kind;

	/**
	 * Optional; when present its macAddress is passed to connect as a one-element tag, and
	 * code-118 messages must match its sequence and macAddress.
	 */
	DeviceRecord device = null;

    private String[]    scriptNames     = null;

	/**
	 * Indexed by script; onCreate fills all six with non-null arrays. The entry for the current
	 * script is re-read from the view before it is returned or replaced, so the view holds the
	 * edits in progress.
	 */
	private byte[][]    scheduleTables   = null;
	private int         script           = 0;
    /**
     * Index from the week spinner; it also selects the 24-byte block the broom button clears,
     * starting at week*24.
     */
    private int         week             = 0;

    ViewSmartplugScheduleTime scheduleView    = null;

    private DialogHelper        loadingDialog    = null;

    private ConnectWaiter   connectTask      = null;

    private boolean resumedOnce = false;        // true after the first resume; reset by onActivityResult()

	private Receive_Foreground foregroundReceiver = null;

	protected void onDestroy()
    {
		super.onDestroy();
	}
	protected void onPause()
    {
		super.onPause();
        // Teardown mirrors onResume: disconnect only when a connection was opened (kind != 0).
        loadingDialog.dismissProgress();

		if(kind != 0) {
			NetClient.getInstance().disconnect();
		}

		// detach foreground receiver
		foregroundReceiver.detach();

		// Stopping and nulling a pending retry keeps it from reconnecting after pause, and lets
		// onConnectFail treat the next failure as a fresh one rather than final.
		if (connectTask != null) {
			connectTask.stop();
			connectTask = null;
		}

        loadingDialog.dismissAlert();
	}
	protected void onResume()
    {
		super.onResume();

        // A second resume with no onActivityResult in between, e.g. after the app went to the
        // background and onPause disconnected, closes the screen with -77 instead of reconnecting.
        if(resumedOnce) {
            setResult(-77);
            finish();
            return;
        } else {
            resumedOnce = true;
        }

		foregroundReceiver.attach();

		if(kind != 0) {
			long[] tag = null;
			if (device != null) {
				tag = new long[1];
				tag[0] = device.macAddress;
			}
			NetClient.getInstance().connect(getApplicationContext(), node, kind, tag, dataListener, connectListener);
		}
	}
	protected void onStart()
    {
		super.onStart();
	}


	//
	// 서비스를 통해 수신한 데이터를 처리한다.
	//
	NetClient.RecvListener dataListener = new NetClient.RecvListener()
    {
        @Override
        public void onRecv(byte[] data, GuardedConnection.SessionData n, int sub, int sts)
        {
            // Only messages for this channel kind count; kinds 1 and 3 also need a session object.
            if (sub != kind) {
                return;
            }
            if (sub == 1 && n == null) {
                return;
            }
            if (sub == 3 && n == null) {
                return;
            }

            boolean noerr = false;
            // data[1] == 0 marks the messages checked here and data[2] picks the type; at least
            // three bytes are read without a length check.
            if (data[1] == 0) {
                // Type 126 is accepted only on kind 2, as a LargeRecord with minor 1 whose id
                // equals the current node's timestamp.
                if (data[2] == 126) {
                    if (kind != 2) {
                        return;
                    }
                    NetMessage m = new NetMessage(data);
                    NetMessage.LargeRecord msg = new NetMessage.LargeRecord();
                    msg.fromBytes(m.buffer);
                    if (msg.minor != 1) {
                        return;
                    }
                    if (msg.id != node.timestamp) {
                        return;
                    }

                    noerr = true;       // validated
                } else if (data[2] == 118) {
                    NetMessage m = new NetMessage(data);
                    NetMessage.FlagBlock msg = new NetMessage.FlagBlock();
                    msg.fromBytes(m.buffer);
                    // Type 118 is accepted only as a FlagBlock with flag 0 whose header sessionId
                    // and timestamp equal the device's sequence and macAddress; a null device
                    // rejects it.
                    if (msg.flag != 0) {
                        return;
                    }
                    // check session info
                    if (device == null || device.sequence != msg.header.sessionId || device.macAddress != msg.header.timestamp) {
                        return;
                    }

                    noerr = true;       // validated
                }

                // Either validated message replaces any spinner with an alert using text code 4;
                // its only button runs dismissListener, which finishes with -77.
                if (noerr) {
                    loadingDialog.dismissProgress();
                    loadingDialog.setNegativeListener(dismissListener);
                    loadingDialog.setPositiveListener(null);
                    loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), 4));
                }
            }
        }
        @Override
        public void onLargeDataRecv(String id, int sub, byte[] data) {}
    };
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData n, int sub) {
            if (n == null) return;

            // Clearing connectTask ends the retry cycle, so a later failure starts a new retry
            // instead of counting as final.
            connectTask = null;

            loadingDialog.dismissProgress();

            node = n; kind = sub;

            int svduty = NetClient.getInstance().getServiceState();
            // With service state 2 or 3 on kind 2, a node request is sent unless the session is
            // flagged dirty.
            if ((svduty == 2 || svduty == 3) && kind == 2) {
                if (!node.dirty) sendNodeRequest(node);
            }
        }
        @Override
        public void onConnectFail(int what, GuardedConnection.SessionData n, int sub) {
            if (n == null) return;

            // Failures for another session or channel kind are not this screen's.
            if (n.timestamp != node.timestamp || kind != sub) {
                return;
            }

            int code = what;
            // A failure while a retry task exists is final: what 5 becomes 10005 and the alert
            // shows text for 5. A what already at 10000 or more is final too.
            if (connectTask != null) code += 10000;

            if (code >= 10000) { // 최종 실패
                loadingDialog.dismissProgress();
                loadingDialog.setNegativeListener(dismissListener);
                loadingDialog.setPositiveListener(null);
                loadingDialog.showAlert(true, getString(R.string.dialog_title_message), ConnectFailText.getConnectFailText(getApplicationContext(), code - 10000));
            } else {
                // First failure: keep the spinner up and start a ConnectWaiter carrying the same
                // code, session, kind and tag, with these listeners, so its outcome comes back
                // here.
                if (connectTask != null && connectTask.isRunning()) {
                    return;     // a retry is already running
                }

                if (!loadingDialog.isProgressShowing()) loadingDialog.showSpinner();           // start progress

                long[] tag = null;
                if (device != null) {
                    tag = new long[1];
                    tag[0] = device.macAddress;
                }
                connectTask = new ConnectWaiter(ActivityUserSmartplugScheduleTime.this, code, node, kind, tag, dataListener, connectListener);
                connectTask.start();
            }
        }
        @Override
        public void onLargeDataFail(String s, int i) {}
    };

    /**
     * Builds a request with flags2 122 and subtype 8 whose buffer[0..7] hold the node timestamp
     * lowest byte first, then sends it on kind 2 in the session's mode. For timestamp 0x0102,
     * buffer[0] is 0x02, buffer[1] 0x01 and buffer[2] 0x00.
     */
    private void sendNodeRequest(GuardedConnection.SessionData n) {
        if (n == null) return;

        NetMessage msg = new NetMessage();
        msg.flags2 = 122;
        msg.subtype = 8;
        // node timestamp, little-endian
        msg.buffer[0] = (byte) (n.timestamp & 0x00ff);
        msg.buffer[1] = (byte) ((n.timestamp >> 8) & 0x00ff);
        msg.buffer[2] = (byte) ((n.timestamp >> 16) & 0x00ff);
        msg.buffer[3] = (byte) ((n.timestamp >> 24) & 0x00ff);
        msg.buffer[4] = (byte) ((n.timestamp >> 32) & 0x00ff);
        msg.buffer[5] = (byte) ((n.timestamp >> 40) & 0x00ff);
        msg.buffer[6] = (byte) ((n.timestamp >> 48) & 0x00ff);
        msg.buffer[7] = (byte) ((n.timestamp >> 56) & 0x00ff);

        NetClient.getInstance().sendData(msg.toBytes(), n, 2, n.mode);
    }





    // oncreate 시에는 들어오지 않고, onActivityResult 가 끝난 후
    // onresume 으로 진행된다. 결국 두개의 이벤트는 순서가 반대이다.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Clearing the flag lets the onResume that follows reconnect instead of finishing the
        // screen.
        resumedOnce = false;
    }

    @Override
    public void onBackPressed()
    {
        // capture the schedule of the current script.
        scheduleTables[script] = scheduleView.getScheduleArray();

        // 변경된 스케줄표 전체를 부모 스레드에 결과로 전달한다.
        Intent intent = new Intent();

        // The result holds the selected script index and all six tables under TABLE0 to TABLE5,
        // the same keys onCreate reads, so the caller can feed them straight back in.
        intent.putExtra("SCRIPT", script);

        intent.putExtra("TABLE0", scheduleTables[0]);
        intent.putExtra("TABLE1", scheduleTables[1]);
        intent.putExtra("TABLE2", scheduleTables[2]);
        intent.putExtra("TABLE3", scheduleTables[3]);
        intent.putExtra("TABLE4", scheduleTables[4]);
        intent.putExtra("TABLE5", scheduleTables[5]);

        // RESULT_OK separates a normal return from the -77 used whenever the screen closes after
        // an alert or a repeated resume.
        setResult(RESULT_OK, intent);
        finish();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The orientation is only recorded here; the layout is not rebuilt.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_smartplug_scheduletime);


        node = (GuardedConnection.SessionData) getIntent().getSerializableExtra("NODE");
        // A missing KIND defaults to 0, which keeps the screen offline.
        kind = getIntent().getIntExtra("KIND", 0);

        device = (DeviceRecord) getIntent().getSerializableExtra("DEVICE");

        script = getIntent().getIntExtra("SCRIPT", 0);
        week = getIntent().getIntExtra("WEEK", 0);
        scriptNames = getIntent().getStringArrayExtra("NAME_ARRAY");

        scheduleTables = new byte[6][];
        scheduleTables[0] = getIntent().getByteArrayExtra("TABLE0");
        scheduleTables[1] = getIntent().getByteArrayExtra("TABLE1");
        scheduleTables[2] = getIntent().getByteArrayExtra("TABLE2");
        scheduleTables[3] = getIntent().getByteArrayExtra("TABLE3");
        scheduleTables[4] = getIntent().getByteArrayExtra("TABLE4");
        scheduleTables[5] = getIntent().getByteArrayExtra("TABLE5");

        // Missing extras get defaults: a single placeholder script name, and zeroed 168-byte
        // tables, so later code never meets a null table.
        if(scriptNames == null) {
            scriptNames = new String[1];
            scriptNames[0] = "未知";
        }
        if(scheduleTables[0] == null) scheduleTables[0] = new byte[24*7];
        if(scheduleTables[1] == null) scheduleTables[1] = new byte[24*7];
        if(scheduleTables[2] == null) scheduleTables[2] = new byte[24*7];
        if(scheduleTables[3] == null) scheduleTables[3] = new byte[24*7];
        if(scheduleTables[4] == null) scheduleTables[4] = new byte[24*7];
        if(scheduleTables[5] == null) scheduleTables[5] = new byte[24*7];

        resumedOnce = false;


        // get handles
        LinearLayout    llschedule      = findViewById(R.id.llayout_user_smartplug_scheduletime);
        ImageView imgBack         = findViewById(R.id.imgBack_user_smartplug_scheduletime);
        ImageView imgRefresh      = findViewById(R.id.imgRefresh_user_smartplug_scheduletime);
        ImageView imgBroom        = findViewById(R.id.imgBroom_user_smartplug_scheduletime);
        Spinner         spinnerWeek     = findViewById(R.id.spinnerWeek_user_smartplug_scheduletime);
        Spinner         spinnerScript   = findViewById(R.id.spinnerScript_user_smartplug_scheduletime);

        // apply
        llschedule.addView(scheduleView = new ViewSmartplugScheduleTime(getApplicationContext(), null));

        // Listeners are set before setSelection, and the first callbacks carry the same week and
        // script indexes, so they change no state.
        spinnerWeek.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.act_user_smartplug_scheduletabletime_weekarray)));
        spinnerWeek.setOnItemSelectedListener(spinnerListener);
        spinnerWeek.setSelection(week);
        spinnerScript.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                scriptNames));
        spinnerScript.setOnItemSelectedListener(spinnerListener);
        spinnerScript.setSelection(script);
        // The view gets the script, the week block and that script's table before it is first
        // drawn.
        scheduleView.setScript(script);
        scheduleView.setWeek(week);
        scheduleView.setScheduleArray(scheduleTables[script]);

        // Until a handler replaces it, the dialog's negative button finishes the screen with -77.
        loadingDialog = new DialogHelper(this);
        loadingDialog.setNegativeListener(dismissListener);

        foregroundReceiver = new Receive_Foreground(this);

        // setup events
        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);
        imgRefresh.setClickable(true);
        imgRefresh.setOnClickListener(clickListener);
        imgBroom.setClickable(true);
        imgBroom.setOnClickListener(clickListener);

        // The schedule view is its own click listener and handles taps inside itself.
        scheduleView.setOnClickListener(scheduleView);
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch(v.getId()) {
                case R.id.imgBack_user_smartplug_scheduletime:
                    onBackPressed();
                    break;

                case R.id.imgRefresh_user_smartplug_scheduletime:
                    // Refresh only shows the spinner for 1000 ms; it sends no request.
                    loadingDialog.showSpinnerTimed(1000);
                    break;

                // this will clear only selected week.
                case R.id.imgBroom_user_smartplug_scheduletime:
                    // Zeroes only the selected week's 24 bytes of the view's current table; for
                    // week 2 that is indexes 48 to 71. The result is stored as the current
                    // script's table and pushed back to the view so it redraws.
                    byte[] table = scheduleView.getScheduleArray();
                    int spos = week * 24;
                    int epos = spos + 24;
                    while(spos < epos) table[spos++] = 0;
                    scheduleTables[script] = table;
                    table = scheduleTables[script];
                    scheduleView.setScheduleArray(table);
                    break;
            }
        }
    };
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch(parent.getId()) {
                case R.id.spinnerWeek_user_smartplug_scheduletime:
                    // Changing the week only moves the view to another block; no table is touched.
                    week = position;
                    scheduleView.setWeek(week);
                    break;

                case R.id.spinnerScript_user_smartplug_scheduletime:
                    // Picking the same script again is ignored, so edits held in the view are not
                    // overwritten by the stored copy.
                    if(script != position) {
                        // capture current schedule before script is changed.
                        scheduleTables[script] = scheduleView.getScheduleArray();

                        script = position;
                        scheduleView.setScript(script);

                        byte[] table = scheduleTables[script];
                        scheduleView.setScheduleArray(table);
                    }
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Used for every forced close; it returns -77 with no data, so the caller keeps its
            // old tables.
            setResult(-77);
            finish();
        }
    };
}
