/*
 * Collects a device name, an icon and optionally a phone number as the editing step before the end
 * screen. onCreate fills a DeviceRecord from the primary record of the settings pack that a flag
 * selects, then shows that record's name and icon. The icon screen's answer and the Next tap write
 * the choices back into the selected record of the same pack, which is then forwarded with node
 * and kind. The phone text travels in the pack's statusMessage. A NetClient connection is held
 * between onResume and onPause, and result codes at or below -77 from later screens close this one
 * too.
 */
package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.box.satrizon.iotshomeplus.utility.ConnectionState;
import com.box.satrizon.iotshomeplus.widget.DeviceIconLoader;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.GuardedConnection;
import com.box.satrizon.widget.EditTextByteLength;

import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;
import app.util.AppLogger;

import java.util.Arrays;

public class ActivitySetupSetDevice extends Activity {
    

    GuardedConnection.SessionData node;
	private int kind;
    ConnectionState settingPack;
	/**
	 * Working copy read from the pack in onCreate. Its count drives the shown icon, and its
	 * macAddress and deviceTypeCode are sent to the icon screen.
	 */
	DeviceRecord deviceConfig;

	private int lastOrientation = -1;
	private DialogHelper alertDialog;

	EditTextByteLength deviceNameEdit;
	ImageView deviceIcon;
    LinearLayout phoneLayout;
	EditText phoneEdit;
	/**
	 * Loads icon pictures that are not built in. Its cache is cleared on pause and on destroy, and
	 * its bitmap is released on destroy.
	 */
	private DeviceIconLoader iconPicker;

	// Request code
	private final static int SELECT_ICON = 41;

    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
		
		@Override
		public void onConnectFail(int timeElapsed, GuardedConnection.SessionData node, int stage) {
			
		}
		
		@Override
		public void onConnectComplete(GuardedConnection.SessionData node, int error) {
			// Any service state other than 1 shows a dialog whose OK finishes with -78, which
			// earlier screens pass upward.
			if( NetClient.getInstance().getServiceState() != 1 ) {
				alertDialog.setPositiveListener(exitListener);
				alertDialog.setNegativeListener(null);
				alertDialog.showDialog(true, getString(R.string.dialog_title_message), getString(R.string.dialog_content_errormode));
	    	}
		}

		@Override
		public void onLargeDataFail(String string, int error) {
			
		}
    };
	

    
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Intent intent;

            switch (id) {
                case R.id.imgNext_setup_set_device:
                {
            		// The name is trimmed first, so a name of only spaces counts as empty. An
            		// empty name shows a message and keeps the user on this screen.
            		String deviceName = deviceNameEdit.getText().toString().trim();
            		
                    if(deviceName.equals("")) {
                    	alertDialog.setPositiveListener(cancelListener);
                    	alertDialog.showDialog(false, getString(R.string.dialog_title_message), getString(R.string.dialog_content_noDeviceName));
                    	break;
                    }
                    
                    deviceConfig.name = deviceName;

  		            // Only the first true flag receives the name, checked in the order connected,
  		            // paired, enabled, online and so on through confirmed. The string's bytes in
  		            // the platform default charset are zero-padded or cut to 32 bytes, or to 16
  		            // for the pending record, so "Lamp" becomes 4 bytes followed by 28 zeros.
  		            if( settingPack.connected == true )
                    	settingPack.primaryEndpoint.nameBytes = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.paired == true )
 		            	settingPack.primaryGroup.name = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.enabled == true )
                    	settingPack.primaryAlarm.nameBytes = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.online == true )
  		            	settingPack.primaryLog.nameBytes = Arrays.copyOf(deviceName.getBytes(),  32);
	                else if( settingPack.locked == true )
	                	settingPack.primaryNotice.name = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.visible == true )
                    	settingPack.primaryFilter.name = Arrays.copyOf(deviceName.getBytes(),  32);
  		            else if( settingPack.active == true )
 		            	settingPack.primaryOption.nameBytes = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.ready == true )
                    	settingPack.primaryRequest.name = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.updated == true )
  		            	settingPack.primaryResponse.name = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.syncing == true )
                    	settingPack.primaryHeader.name = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.retrying == true )
  		            	settingPack.primaryPayload.name = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.pending == true )
                    	settingPack.primaryToken.name = Arrays.copyOf(deviceName.getBytes(),  16);
                    else if( settingPack.failed == true )
                    	settingPack.primaryChannel.name = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.verified == true )
                    	settingPack.primaryCursor.name = Arrays.copyOf(deviceName.getBytes(),  32);
                    else if( settingPack.confirmed == true )
                    	settingPack.primaryBuffer.name = Arrays.copyOf(deviceName.getBytes(),  32);

		            // Only when nearbyEnabled is set does the edited phone text replace
		            // statusMessage. Otherwise the number loaded from SettingsStore in onCreate is
		            // forwarded as it is.
		            if(ApplicationIOTNoGroup.getInstance().nearbyEnabled == true) {
		            	settingPack.statusMessage = phoneEdit.getText().toString().trim();
		            }

                    intent = new Intent(ActivitySetupSetDevice.this,ActivitySetupEnd.class);
                    intent.putExtra("NODE", node);
                    intent.putExtra("KIND", kind);
                    intent.putExtra("SETTINGPACK", settingPack);
                    // onActivityResult handles the end screen's answer purely by result code, so
                    // this request code 0 only has to differ from SELECT_ICON.
                    startActivityForResult(intent, 0);

                    break;
                }
                case R.id.imgBack_setup_set_device:
                {
                    onBackPressed();
                    break;
                }
                // This case is last in the switch, so leaving it without a break has no
                // fall-through effect.
                case R.id.imgDeviceIcon_setup_set_device:
                {
                    Intent intent1 = new Intent(
                            ActivitySetupSetDevice.this,
                            ActivitySetupSelectIcon.class);
                    intent1.putExtra("NODE", node);
                    intent1.putExtra("KIND", kind);
                    // The icon screen gets the record's MAC and type code and returns the chosen
                    // index as "POS".
                    intent1.putExtra("MAC", deviceConfig.macAddress);
                    intent1.putExtra("DEVICE_TYPE", deviceConfig.deviceTypeCode);
                    startActivityForResult(intent1, SELECT_ICON);
                }
            }
        }
    };

    // no device name dialog
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
        }
    };

    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            setResult(-78);
            finish();
        }
    };

 
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
 
        // Tested before the request code, so a quit from either the icon screen or the end screen
        // finishes this one with the same code.
        if( resultCode <= -77 )
	    {
            setResult(resultCode);
            finish();
	    }
	    else if( requestCode == SELECT_ICON )
	    {
	        // A cancelled pick or a missing result intent changes nothing.
	        if (resultCode == Activity.RESULT_OK && data != null ) {
	            Bundle bundle = data.getExtras();
	            // The index is -1 when "POS" is absent. It is stored in deviceConfig.count before
	            // the range test, so loadPicture sees the new value.
	            int position = bundle.getInt("POS", -1);
	            deviceConfig.count = position;
                // An in-range index shows a built-in icon; for example, POS 3 with at least four
                // built-ins shows iconResIds[3]. POS -1 tries loadPicture instead and falls back
                // to iconResIds[0] when that returns false.
                if((position >= 0) && ( position < DeviceIconLoader.iconResIds.length)) {
                    deviceIcon.setImageResource(DeviceIconLoader.iconResIds[position]);
                } else {
                    if( iconPicker.loadPicture(this, deviceIcon, deviceConfig) == false ) {
                        deviceIcon.setImageResource(DeviceIconLoader.iconResIds[0]);
                    }
                }

                // Stores the index as a short into the record chosen by the same flag order used
                // for the name on Next. For the failed record it goes to primaryChannel.offsetA
                // rather than count.
                if( settingPack.connected == true )
                	settingPack.primaryEndpoint.count = (short)position;
                else if( settingPack.paired == true )
                		settingPack.primaryGroup.count = (short)position;
                else if( settingPack.enabled == true )
                	settingPack.primaryAlarm.count = (short)position;
                else if( settingPack.online == true )
                		settingPack.primaryLog.count = (short)position;
                else if( settingPack.locked == true )
                	settingPack.primaryNotice.count = (short)position;
                else if( settingPack.visible == true )
                	settingPack.primaryFilter.count = (short)position;
                else if( settingPack.active == true )
                		settingPack.primaryOption.count = (short)position;
                else if( settingPack.ready == true )
                	settingPack.primaryRequest.count = (short)position;
                else if( settingPack.updated == true )
                		settingPack.primaryResponse.count = (short)position;
                else if( settingPack.syncing == true )
                	settingPack.primaryHeader.count = (short)position;
                else if( settingPack.retrying == true )
	            		settingPack.primaryPayload.count = (short)position;
                else if( settingPack.pending == true )
                	settingPack.primaryToken.count = (short)position;
	            else if( settingPack.failed == true )
	            		settingPack.primaryChannel.offsetA = (short)position;
                else if( settingPack.verified == true )
                	settingPack.primaryCursor.count = (short)position;
	            else if( settingPack.confirmed == true )
                		settingPack.primaryBuffer.count = (short)position;
	       }
	    }
	}

	@Override
	public void onBackPressed() {
		// Leaves without calling setResult, so the previous screen gets RESULT_CANCELED (0). That
		// is above the -77 cutoff, so the previous screen stays open, and no confirmation is asked
		// here.
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (lastOrientation != newConfig.orientation) {
			lastOrientation = newConfig.orientation;
		}

	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_set_device);
        AppLogger.logInfo("ActivitySetupSetDevice", "onCreate");

        alertDialog = new DialogHelper(this);
	    iconPicker = new DeviceIconLoader();

	    Intent intent = this.getIntent();
	    node = (GuardedConnection.SessionData)intent.getSerializableExtra("NODE");
	    kind = intent.getIntExtra("KIND", 0);
	    settingPack = (ConnectionState)intent.getSerializableExtra("SETTINGPACK");
	    deviceConfig = new DeviceRecord((short)0);
	    
        // Here paired is tested first and connected last, while the Next and icon handlers test
        // connected first. The first true flag picks the record to load; if none is true, the
        // record stays as constructed above.
        if( settingPack.paired == true )
        	deviceConfig.loadFromExtendedStatus(settingPack.primaryGroup);
        else if( settingPack.enabled == true )
        	deviceConfig.loadMessage2(settingPack.primaryAlarm);
        else if( settingPack.online == true )
        	deviceConfig.loadMessage2(settingPack.primaryLog);
        else if( settingPack.locked == true )
        	deviceConfig.loadMessage(settingPack.primaryNotice);
        else if( settingPack.visible == true )
        	deviceConfig.loadFrom(settingPack.primaryFilter);
        else if( settingPack.active == true )
        	deviceConfig.loadFrom(settingPack.primaryOption);
        else if( settingPack.ready == true )
        	deviceConfig.readFrom(settingPack.primaryRequest);
        else if( settingPack.updated == true )
        	deviceConfig.loadFromPacket(settingPack.primaryResponse);
        else if( settingPack.syncing == true )
        	deviceConfig.readFrom(settingPack.primaryHeader);
        else if( settingPack.retrying == true )
        	deviceConfig.loadFromStatusPacket(settingPack.primaryPayload);
        else if( settingPack.pending == true )
        	deviceConfig.loadFrom(settingPack.primaryToken);
        else if( settingPack.failed == true )
        	deviceConfig.loadFrom(settingPack.primaryChannel);
        else if( settingPack.verified == true )
        	deviceConfig.loadFromPacket(settingPack.primaryCursor);
        else if( settingPack.confirmed == true )
        	deviceConfig.loadFromPacket(settingPack.primaryBuffer);
        else if( settingPack.connected == true )
        	deviceConfig.loadFromStatusRecord(settingPack.primaryEndpoint);
        	
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack_setup_set_device);
        ImageView imgNext = (ImageView) findViewById(R.id.imgNext_setup_set_device);
        deviceIcon = (ImageView) findViewById(R.id.imgDeviceIcon_setup_set_device);
        deviceNameEdit = (EditTextByteLength) findViewById(R.id.editDeviceName_setup_set_device);

        phoneLayout = (LinearLayout) findViewById(R.id.llayoutPhone_setup_set_device);
        phoneEdit = (EditText) findViewById(R.id.editPhone_setup_set_device);

        // These limits are one byte below the 16- and 32-byte name fields written on Next.
        if (settingPack.pending == true)
        	deviceNameEdit.setMaxByteLength(15);
        else
        	deviceNameEdit.setMaxByteLength(31);
                    
        SettingsStore controlStore = new SettingsStore(getApplicationContext());
        // statusMessage is overwritten with the stored phone number every time this screen is
        // created, whether or not the phone row is shown.
        settingPack.statusMessage = controlStore.getUserPhoneNumber();
        controlStore.close();

        // The phone row appears only when nearbyEnabled is set, and its text is read back on Next
        // under the same condition.
        if(ApplicationIOTNoGroup.getInstance().nearbyEnabled == true) {
            phoneLayout.setVisibility(View.VISIBLE);
            phoneEdit.setText(settingPack.statusMessage);
        }
        
        String deviceName = deviceConfig.name;

        // deviceConfig.name must be non-null here. An empty name leaves the editor blank.
        if (deviceName.equals("") == false)
            deviceNameEdit.setText(deviceName);

        int position =deviceConfig.count;
        // Same icon choice as after a pick: a built-in icon by index, otherwise loadPicture,
        // otherwise iconResIds[0].
        if((position >= 0) && ( position < DeviceIconLoader.iconResIds.length)) {
            deviceIcon.setImageResource(DeviceIconLoader.iconResIds[position]);
        } else {
            if( iconPicker.loadPicture(this, deviceIcon, deviceConfig) == false ) {
                deviceIcon.setImageResource(DeviceIconLoader.iconResIds[0]);
            }
        }

        imgBack.setClickable(true);
        imgBack.setOnClickListener(clickListener);

        imgNext.setClickable(true);
        imgNext.setOnClickListener(clickListener);

        deviceIcon.setClickable(true);
        deviceIcon.setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    	// The connection is held only while the screen is in the foreground. The picture cache is
    	// dropped on each pause, so a later loadPicture call may read the picture again.
    	NetClient.getInstance().disconnect();
    	iconPicker.clearCache();
    }

	@Override
	protected void onResume() {
		super.onResume();
    	NetClient.getInstance().connect(getApplicationContext(), node, kind, null, connectListener);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        iconPicker.clearCache();
        // The bitmap is released only here, while onPause only clears the cache.
        iconPicker.releaseBitmap();
    }
}
