/*
 * Shows the total and free space of the camera's SD card and lets the user format it. onResume
 * sends a size query over the camera's IO-control channel, and sessionCallback parses the reply
 * into sdInfo and posts message 1 so handler fills the two text views. Tapping the format row
 * sends the format command and shows a timed message. The format reply posts message 2, which
 * shows a completion alert and queries the sizes again so the view reflects the formatted card.
 */
package com.box.satrizon.iotshomeplus.hicamplay;

import android.annotation.SuppressLint;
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

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

public class ActivityUserHicameraUseSettingSDCard extends Activity{
	private HiCamera camera;
	private DialogHelper loadingDialog;
	
	TextView totalSizeText,freeSizeText;
	
	/**
	 * Latest size reply, null until the first one arrives; handler reads it after the callback
	 * posts message 1.
	 */
	private VelreViaDefines.HI_P2P_S_SD_INFO sdInfo;
	
	private boolean isResume;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_hicamera_use_setting_sdcard);
		LinearLayout layoutFormat;
		ImageView btnBack;
		
		camera=HiCamManager.getInstance().camera;
		camera.registerIOSessionListener(sessionCallback);
		
		loadingDialog = new DialogHelper(this);
		totalSizeText = (TextView) findViewById(R.id.txtTotalSize_user_hicamera_use_setting_sdcard);
		freeSizeText  = (TextView) findViewById(R.id.txtFreeSize_user_hicamera_use_setting_sdcard);
		layoutFormat = (LinearLayout) findViewById(R.id.llayoutFormat_user_hicamera_use_setting_sdcard);
		btnBack      = (ImageView) findViewById(R.id.imgBack_user_hicamera_use_setting_sdcard);

		isResume = false;
		
		layoutFormat.setClickable(true);
		layoutFormat.setOnClickListener(clickListener);
		btnBack.setClickable(true);
		btnBack.setOnClickListener(clickListener);	
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		loadingDialog.dismissAlert();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The listener is dropped while paused, so replies arriving then are not handled; onResume
		// registers it again.
		loadingDialog.dismissProgress();
		if( camera != null )
			camera.unregisterIOSessionListener(sessionCallback);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A second resume without an intervening onActivityResult finishes with result -77; the
		// first one registers the listener and requests the sizes.
		if( isResume ){
			setResult(-77);
			this.finish();
		}else{
			isResume = true;
			camera.registerIOSessionListener(sessionCallback);
			camera.sendIOCtrl(0x00007112, new byte[0]);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isResume = false;
		// Codes of -77 or lower are forwarded to the caller and close this screen too.
		if( resultCode <= -77 ) {
			this.setResult(resultCode);
			this.finish();
		}
	}
	/**
	 * 按鈕事件監聽
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch( v.getId() ) {
			case R.id.imgBack_user_hicamera_use_setting_sdcard:
				onBackPressed();
				break;
			case R.id.llayoutFormat_user_hicamera_use_setting_sdcard:
				// The format request carries a null payload, unlike the size query's empty array;
				// the message is shown for up to 12000 ms.
				camera.sendIOCtrl(0x00007113, null);
				loadingDialog.showMessageTimed("格式化進行中", 12000L);
				break;
			}
		}	
	};
	
	/**
	 * Does nothing on click; it is used as the negative listener for the completion alert.
	 */
	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};
	
	ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback() {
		@Override
		public void receiveSessionState(HiCamera arg0, int arg1) {
			
		}
		@Override
		public void receiveIOCtrlData(HiCamera arg0, int type, byte[] data, int size) {
			switch(type) {
			case 0x00007112:
				sdInfo = new VelreViaDefines.HI_P2P_S_SD_INFO(data);
				handler.sendEmptyMessage(1);
				break;
			case 0x00007113:
				// The format reply's data is not parsed; only its arrival matters.
				handler.sendEmptyMessage(2);
				break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				if( sdInfo != null ) {
					// Integer division by 1024 before the MB suffix, so u32Space 30720 shows as 30
					// MB and anything under 1024 shows as 0 MB.
					totalSizeText.setText(String.valueOf(sdInfo.u32Space/1024)+" MB");
					freeSizeText .setText(String.valueOf(sdInfo.u32LeftSpace/1024)+" MB");
				}
				break;
			case 2:
				loadingDialog.dismissProgress();
				loadingDialog.setNegativeListener(dismissListener);
				loadingDialog.setNeutralListener(null);
				loadingDialog.setPositiveListener(null);
				loadingDialog.showAlert(false,getString(R.string.dialog_title_message),"SD卡格式化完成");
				// Queries the sizes again so the displayed free space updates after formatting.
				camera.sendIOCtrl(0x00007112, new byte[0]);
				break;
			}
		}
	};
	private int orientation = -1;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(orientation!=newConfig.orientation){
			orientation=newConfig.orientation;
		}
	}
}
