/*
 * Lets the user pick the days of the week for a smart plug schedule as a bit mask. The mask starts
 * from the WEEKDAY extra and goes back under the same key with RESULT_OK, or the screen returns
 * RESULT_CANCELED on cancel. onCreate reads the NODE, KIND, WEEKDAY and DEVICE extras and wires
 * every row to one click listener, which flips a bit and redraws all checkboxes through
 * updateCheckboxes. On its first onResume with a non-zero KIND the screen connects NetClient with
 * receiveListener, and onPause disconnects it. Certain incoming messages that match this device
 * raise a disconnect alert whose button ends the screen with result -77, the same code used when
 * the screen is resumed a second time.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.netservice.NetMessage.FlagBlock;
import com.box.satrizon.netservice.NetMessage.LargeRecord;
import com.box.satrizon.netservice.GuardedConnection.SessionData;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.NetClient.RecvListener;
import app.util.AppLogger;

public class ActivityUserSmartplugSchedule2SelectWeek extends Activity {
	/**
	 * Tag passed to AppLogger for this screen's log lines.
	 */
	private static final String pName = "ActivityUserSmartplugSchedule2SelectWeek";
	
	private Receive_Foreground foregroundReceiver;
    private int orientation = -1;
	private DialogHelper progressDialog;
	/**
	 * Set true on the first onResume; any later onResume sees it and finishes the screen instead
	 * of reconnecting.
	 */
	private boolean resumed;
	SessionData node;
	/**
	 * Connection kind from the KIND extra; 0 means no connection is made, and any other value is
	 * also used to filter onRecv callbacks.
	 */
	private int kind;
	// bit mask of the selected days
	private byte weekday;
    private DeviceRecord device;
	
	ImageView  dayCheckbox0, dayCheckbox1, dayCheckbox2, dayCheckbox3, dayCheckbox4, dayCheckbox5, dayCheckbox6;
	
    /**
     * Handed to NetClient.connect in onResume. It drops callbacks for another kind, and for kind 1
     * or 3 any callback without a session node; of the rest, only those with status byte buff[1]
     * equal to 0 are examined, using buff[2] as the message type.
     */
    RecvListener receiveListener = new RecvListener() {
    	@Override
    	public void onRecv(byte[] buff, SessionData node, int kind, int index) {
    		// The parameters kind and node shadow the fields; once this check passes the two kinds
    		// are equal, so later reads of the field kind see the same value.
    		if (kind != ActivityUserSmartplugSchedule2SelectWeek.this.kind) return;
    		
    		if (kind == 1) {
    			if (node == null) return;
    		} else if (kind == 3) {
    			if (node == null) return;
    		}
    		
    		byte stat = buff[1];
    		
    		if (stat == 0) {
    			// Type 126 counts only for kind 2 and a LargeRecord whose minor is 1 and whose id
    			// equals the kind of the field node from the NODE extra, not of the node argument.
    			if (buff[2] == 126) {
	    			if (ActivityUserSmartplugSchedule2SelectWeek.this.kind != 2) return;

    				NetMessage message = new NetMessage(buff);
    				LargeRecord large = new LargeRecord();
    				large.fromBytes(message.buffer);

    				if (large.minor != 1) return;
    				if (large.id != ActivityUserSmartplugSchedule2SelectWeek.this.node.kind) return;
    				
    			    // Any pending progress is replaced by an alert whose negative button runs
    			    // errorDialogListener, which ends the screen with -77.
    			    progressDialog.dismissProgress();
    	            progressDialog.setNegativeListener(errorDialogListener);
    	            progressDialog.setPositiveListener(null);

    				progressDialog.showAlert(true, getString(R.string.dialog_title_message), 
    						getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
    				
    				return;
    			}
    			
    			// With status 0, every message type other than 126 and 118 is ignored.
    			if (buff[2] != 118) return;

    			NetMessage message = new NetMessage(buff);
    			FlagBlock flag = new FlagBlock();
    			
    			flag.fromBytes(message.buffer);
    			
    			if (flag.flag != 0) return;
    			// Type 118 only counts when its flag is 0 and its header matches this device's
    			// sequence and macAddress. macAddress is the same value sent as the model in onResume.
    			if (device.sequence != flag.header.sessionId) return;
    			if (device.macAddress != flag.header.timestamp) return;
    			
    			progressDialog.dismissProgress();
                progressDialog.setNegativeListener(errorDialogListener);
                progressDialog.setPositiveListener(null);
                
    			progressDialog.showAlert(true, getString(R.string.dialog_title_message), 
    					getString(R.string.dialog_content_disconnect) + "(" + 4 + ")");
    			
    			return;
    		}    		
    	}
    	@Override
    	public void onLargeDataRecv(String dataKey, int dataFull, byte[] dataBytes) {}
    };

	/**
	 * One listener serves every row and the OK and Cancel buttons, switching on the view id. Rows
	 * 0 to 5 toggle bits 0x02 to 0x40 in order, while row 6 and its second view rlayout6_2 share
	 * bit 0x01. Example: weekday 0x03 with a tap on row 0 clears 0x02, leaving 0x01, and
	 * updateCheckboxes then shows only row 6 checked.
	 */
	View.OnClickListener dayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.rlayoutOK_user_smartplug_schedule2_selectweek:
				Intent resultIntent = new Intent();
				// The mask returns as a byte extra under the same key it arrived with; bit 0x80 is
				// never toggled here, so if set in the incoming extra it comes back unchanged.
				resultIntent.putExtra("WEEKDAY", weekday);
				setResult(RESULT_OK, resultIntent);
				finish();
				break;
			case R.id.rlayoutCancel_user_smartplug_schedule2_selectweek:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.rlayout0_user_smartplug_schedule2_selectweek:
				// The compound assignment narrows the int result back to byte implicitly, so no
				// cast is needed.
				if ((weekday & 0x02) > 0)
					weekday &= ~0x02;
				else
					weekday |= 0x02;
				updateCheckboxes();
				break;
			case R.id.rlayout1_user_smartplug_schedule2_selectweek:
				if ((weekday & 0x04) > 0)
					weekday &= ~0x04;
				else
					weekday |= 0x04;
				updateCheckboxes();
				break;
			case R.id.rlayout2_user_smartplug_schedule2_selectweek:
				if ((weekday & 0x08) > 0)
					weekday &= ~0x08;
				else
					weekday |= 0x08;
				updateCheckboxes();
				break;
			case R.id.rlayout3_user_smartplug_schedule2_selectweek:
				if ((weekday & 0x10) > 0)
					weekday &= ~0x10;
				else
					weekday |= 0x10;
				updateCheckboxes();
				break;
			case R.id.rlayout4_user_smartplug_schedule2_selectweek:
				if ((weekday & 0x20) > 0)
					weekday &= ~0x20;
				else
					weekday |= 0x20;
				updateCheckboxes();
				break;
			case R.id.rlayout5_user_smartplug_schedule2_selectweek:
				if ((weekday & 0x40) > 0)
					weekday &= ~0x40;
				else
					weekday |= 0x40;
				updateCheckboxes();
				break;
			case R.id.rlayout6_user_smartplug_schedule2_selectweek:
			case R.id.rlayout6_2_user_smartplug_schedule2_selectweek:
				if ((weekday & 0x01) > 0)
					weekday &= ~0x01;
				else
					weekday |= 0x01;
				updateCheckboxes();
				break;
			default:
				break;
			}
		
		}
	};
	
	/**
	 * Redraws all seven checkbox images from weekday with the same bit order as the click
	 * listener: dayCheckbox0 to dayCheckbox5 follow 0x02 to 0x40 and dayCheckbox6 follows 0x01. It
	 * dereferences every ImageView field, so it must run after onCreate has looked them up.
	 */
	private void updateCheckboxes() {
		if ((weekday & 0x02) > 0) {
			dayCheckbox0.setImageResource(R.drawable.img_checkbox2_c);
		} else {
			dayCheckbox0.setImageResource(R.drawable.img_checkbox1_u);
		}
		if ((weekday & 0x04) > 0) {
			dayCheckbox1.setImageResource(R.drawable.img_checkbox2_c);
		} else {
			dayCheckbox1.setImageResource(R.drawable.img_checkbox1_u);
		}
		if ((weekday & 0x08) > 0) {
			dayCheckbox2.setImageResource(R.drawable.img_checkbox2_c);
		} else {
			dayCheckbox2.setImageResource(R.drawable.img_checkbox1_u);
		}
		if ((weekday & 0x10) > 0) {
			dayCheckbox3.setImageResource(R.drawable.img_checkbox2_c);
		} else {
			dayCheckbox3.setImageResource(R.drawable.img_checkbox1_u);
		}
		if ((weekday & 0x20) > 0) {
			dayCheckbox4.setImageResource(R.drawable.img_checkbox2_c);
		} else {
			dayCheckbox4.setImageResource(R.drawable.img_checkbox1_u);
		}
		if ((weekday & 0x40) > 0) {
			dayCheckbox5.setImageResource(R.drawable.img_checkbox2_c);
		} else {
			dayCheckbox5.setImageResource(R.drawable.img_checkbox1_u);
		}
		if ((weekday & 0x01) > 0) {
			dayCheckbox6.setImageResource(R.drawable.img_checkbox2_c);
		} else {
			dayCheckbox6.setImageResource(R.drawable.img_checkbox1_u);
		}
	}
	
	@Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if( orientation != newConfig.orientation ){
            orientation = newConfig.orientation;
        }
    }
	
    /**
     * Used by both alert paths in receiveListener; -77 is also the result onResume sets when the
     * screen is shown again, so the caller sees both cases as one outcome.
     */
    DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityUserSmartplugSchedule2SelectWeek.this.setResult(-77);
			finish();
		}
    };

	@Override
	protected void onCreate(Bundle saveInstance) {
		super.onCreate(saveInstance);
		
		setContentView(R.layout.activity_user_smartplug_schedule2_selectweek);

		AppLogger.logInfo(pName, "onCreate");
		
		progressDialog = new DialogHelper(this);
		foregroundReceiver = new Receive_Foreground(this);
		
		// device is dereferenced in onResume and onRecv whenever kind is non-zero, so a caller
		// passing a non-zero KIND must also pass DEVICE.
		node = (SessionData)getIntent().getSerializableExtra("NODE");
		kind = getIntent().getIntExtra("KIND", 0);
		// A missing WEEKDAY extra gives 0, so no day starts checked.
		weekday = getIntent().getByteExtra("WEEKDAY", (byte)0);
		device = (DeviceRecord)getIntent().getSerializableExtra("DEVICE");
		
		resumed = false;

		dayCheckbox0 = (ImageView)findViewById(R.id.img0_user_smartplug_schedule2_selectweek);
		dayCheckbox1 = (ImageView)findViewById(R.id.img1_user_smartplug_schedule2_selectweek);
		dayCheckbox2 = (ImageView)findViewById(R.id.img2_user_smartplug_schedule2_selectweek);
		dayCheckbox3 = (ImageView)findViewById(R.id.img3_user_smartplug_schedule2_selectweek);
		dayCheckbox4 = (ImageView)findViewById(R.id.img4_user_smartplug_schedule2_selectweek);
		dayCheckbox5 = (ImageView)findViewById(R.id.img5_user_smartplug_schedule2_selectweek);
		dayCheckbox6 = (ImageView)findViewById(R.id.img6_user_smartplug_schedule2_selectweek);

		RelativeLayout rLayout0 = (RelativeLayout)findViewById(R.id.rlayout0_user_smartplug_schedule2_selectweek);
		RelativeLayout rLayout1 = (RelativeLayout)findViewById(R.id.rlayout1_user_smartplug_schedule2_selectweek);
		RelativeLayout rLayout2 = (RelativeLayout)findViewById(R.id.rlayout2_user_smartplug_schedule2_selectweek);
		RelativeLayout rLayout3 = (RelativeLayout)findViewById(R.id.rlayout3_user_smartplug_schedule2_selectweek);
		RelativeLayout rLayout4 = (RelativeLayout)findViewById(R.id.rlayout4_user_smartplug_schedule2_selectweek);
		RelativeLayout rLayout5 = (RelativeLayout)findViewById(R.id.rlayout5_user_smartplug_schedule2_selectweek);
		RelativeLayout rLayout6 = (RelativeLayout)findViewById(R.id.rlayout6_user_smartplug_schedule2_selectweek);
		RelativeLayout rLayout6_2 = (RelativeLayout)findViewById(R.id.rlayout6_2_user_smartplug_schedule2_selectweek);
		RelativeLayout rLayoutOK = (RelativeLayout)findViewById(R.id.rlayoutOK_user_smartplug_schedule2_selectweek);
		RelativeLayout rLayoutCancel = (RelativeLayout)findViewById(R.id.rlayoutCancel_user_smartplug_schedule2_selectweek);
		
		// Runs only after all seven ImageViews are found, since it touches each one.
		updateCheckboxes();
		rLayout0.setClickable(true);
		rLayout0.setOnClickListener(dayClickListener);
		rLayout1.setClickable(true);
		rLayout1.setOnClickListener(dayClickListener);
		rLayout2.setClickable(true);
		rLayout2.setOnClickListener(dayClickListener);
		rLayout3.setClickable(true);
		rLayout3.setOnClickListener(dayClickListener);
		rLayout4.setClickable(true);
		rLayout4.setOnClickListener(dayClickListener);
		rLayout5.setClickable(true);
		rLayout5.setOnClickListener(dayClickListener);
		rLayout6.setClickable(true);
		rLayout6.setOnClickListener(dayClickListener);
		rLayout6_2.setClickable(true);
		rLayout6_2.setOnClickListener(dayClickListener);
		rLayoutOK.setClickable(true);
		rLayoutOK.setOnClickListener(dayClickListener);
		rLayoutCancel.setClickable(true);
		rLayoutCancel.setOnClickListener(dayClickListener);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// coming back to this screen after it was left closes it
		if (resumed == true) {
			setResult(-77);
			finish();
			
			return;
		}
		resumed = true;
		
		foregroundReceiver.register();
		
		// With kind 0 the screen works offline: no connection is made here and onPause makes no
		// disconnect call.
		if (kind != 0) {
			long[] models = new long[1];
			
			// A single model is sent, so only this device's messages are requested.
			models[0] = device.macAddress;
			
			NetClient.getInstance().connect(getApplicationContext(), node, kind, models, receiveListener, null);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Guarded by the same kind check as the connect call in onResume.
		if (kind != 0)
			NetClient.getInstance().disconnect();
		
		foregroundReceiver.unregister();
		
		// Any disconnect alert still showing is dismissed when the screen leaves the foreground.
		progressDialog.dismissAlert();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
