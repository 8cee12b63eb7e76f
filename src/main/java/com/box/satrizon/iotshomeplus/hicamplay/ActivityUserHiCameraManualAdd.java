/*
 * Lets the user enter a camera identifier, check it, and hand it on to
 * ActivityUserHiCameraManualAddC01 as part of a Camera2 record. The identifier can be a numeric
 * kit MAC or a dashed serial. It can also come back from a QR scan or a LAN search screen. Each
 * identifier is resolved through IotDeviceDatabase, and the local AppDatabase rejects serials that
 * are already saved. When notifications are off and the camera type is 2 or higher, a HiCamera
 * connection is opened first. The edit screen is then started from the session callback, which is
 * why onPause has to leave that camera connected. A result code of -77 or lower from any child is
 * passed up, and this activity finishes.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.ActivityQRScan;
import com.box.satrizon.iotshomeplus.ApplicationIOTNoGroup;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.hicam.ActivityUserHicameraAddLanSearch;
import com.box.satrizon.iotshomeplus.hicam.ActivityUserHicameraAddWifiSound;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogManager;
import com.box.satrizon.netservice.database.IotDeviceDatabase;
import com.box.satrizon.netservice.database.AvailableCamera;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;

import app.util.AppDatabase;
import app.util.AppLogger;
import app.util.NumericCodec;

import java.math.BigInteger;

public class ActivityUserHiCameraManualAdd extends Activity {
	
	/**
	 * Records the last orientation seen in onConfigurationChanged; starts at -1 so the first
	 * change is always stored.
	 */
	private int lastOrientation = -1;
	
	EditText hicamIdInput;
	
	/**
	 * wasResumed lets onResume tell a first resume from a later one; navigatingToEdit stops
	 * onPause from tearing down the camera that the edit screen will use.
	 */
	private boolean wasResumed, navigatingToEdit;
	  
	  /**
	   * Record that is filled in here and passed to the edit screen as DATA_CAM; comes from the
	   * launching intent, or is new when none was given.
	   */
	  private AppDatabase.Camera2 camData;
	  
	  private boolean editMode;
	  
	  /**
	   * Connection opened only for the probe path; it is also stored in HiCamManager so the next
	   * screen can reach it.
	   */
	  private HiCamera camera;
	  
	  private DialogManager loadingDialog;
	  
	  private AppDatabase localDb;
	  
	  private IotDeviceDatabase recordStore;
	  
	  /**
	   * Handles every button on this screen; ids it does not know are ignored.
	   */
	  View.OnClickListener clickListener = new View.OnClickListener() {
	    public void onClick(View v)
	    {
	      Intent intent = null;
	      
	    	
	      switch (v.getId())
	      {
	      default: 
	    	  return;
	      case R.id.imgBack_user_hicamera_manual_add:
	        ActivityUserHiCameraManualAdd.this.onBackPressed();
	        return;
	      case R.id.imgHome_user_hicamera_manual_add:
	        ActivityUserHiCameraManualAdd.this.setResult(-77);
	        ActivityUserHiCameraManualAdd.this.finish();
	        return;
	      // Confirm: turn the typed text into a hicamId, kitMac and cameraType, then go to the
	      // edit screen either directly or after a connection probe.
	      case R.id.imgSure_user_hicamera_manual_add:
		        String inputStr = ActivityUserHiCameraManualAdd.this.hicamIdInput.getText().toString().trim();
		        BigInteger bigIntV = null;
		        long kitMac = -1;
		        int cameraType = 0;
		        boolean isNum;
		        
		        try {
		        	bigIntV = new BigInteger(inputStr);
		        }
		        catch(NumberFormatException e) {
		        	e.printStackTrace();
		        	bigIntV = null;
		        }
		        
		        if(bigIntV != null) {
		        	// Only input that BigInteger accepts is decoded here. If the decoded value is
		        	// -1, or the value does not fit 64 bits, the input is still handled as a serial.
		        	try {
		        		kitMac = NumericCodec.parseWrappedLong(inputStr);
		        	}
		        	catch(NumberFormatException e) {
		        		e.printStackTrace();
		        	}
		        }
		        
		        // numeric input is looked up as a kit MAC, anything else as a serial
		        isNum = kitMac != -1;
		        
        	    // In edit mode the camData from the intent is kept as it is, and none of the
        	    // lookups below run.
        	    if(!editMode) {
        	        if (!isNum)
        	        {
        	          // A valid serial is 4+6+5 characters plus two dashes, 17 in all, so anything
        	          // shorter is rejected before splitting.
        	          if ((inputStr.equals("")) || (inputStr.length() < 17))
        	          {
        	            Toast.makeText(ActivityUserHiCameraManualAdd.this.getApplicationContext(), "請輸入有效序號", Toast.LENGTH_SHORT).show();
        	            return;
        	          }
        	          
        	          String[] idSplit = inputStr.split("-");
        	          boolean isMatch = (idSplit != null) && (idSplit.length == 3);
        	          // Example: "ABCD-123456-ABCDE" splits into parts of length 4, 6 and 5 and
        	          // passes; a 17-character string with the dashes in other places fails.
        	          isMatch = isMatch && (idSplit[0].length() == 4) && (idSplit[1].length() == 6) && (idSplit[2].length() == 5);
        	          if (!isMatch)
        	          {
        	            Toast.makeText(ActivityUserHiCameraManualAdd.this.getApplicationContext(), "請輸入合法序號", Toast.LENGTH_SHORT).show();
        	            return;
        	          }
        	          
        	          
        	          final AvailableCamera vt = ActivityUserHiCameraManualAdd.this.recordStore.getCameraByHiUid(inputStr);
        	          // An unknown serial is only accepted when the application's dialogShown flag
        	          // is set; it then goes on with kitMac -1 and cameraType 0.
        	          if (vt == null) {
                      if (!ApplicationIOTNoGroup.getInstance().dialogShown) {
                        Toast.makeText(ActivityUserHiCameraManualAdd.this.getApplicationContext(), "請輸入有效序號", Toast.LENGTH_SHORT).show();
                        return;
                      }
        	          } else {
                      
                      // A known serial takes its kit MAC and company id from the device record.
                      kitMac = vt.camId;
                      cameraType = vt.companyId;
        	          }
                      
        	        } else {
                    final AvailableCamera vt = ActivityUserHiCameraManualAdd.this.recordStore.getCameraByCamId(kitMac);
                    if (vt == null)
                    {
      	            Toast.makeText(getApplicationContext(), "請輸入有效序號", Toast.LENGTH_SHORT).show();
      	            return;
                    } else {
                        
                        // A numeric entry is replaced by the matching serial, so hicamId always
                        // holds a serial on this path and the duplicate check below compares
                        // serials.
                        inputStr = vt.hiUid;
                        cameraType = vt.companyId;
                    }	
        	        	
        	        }
        	        
	        	      AppDatabase.Camera2 existCam = localDb.findCameraByHicamId(inputStr);
	                  // A rowId of -1 means the record was never saved, so only stored rows count
	                  // as duplicates.
	                  if (existCam != null && existCam.rowId != -1)
	                  {
	                	  Toast.makeText(getApplicationContext(), "此序號已經存在於列表中", Toast.LENGTH_SHORT).show();
	                	  return;
	                  }
        	    }
              
	          if (!editMode){
	        	  camData.hicamId = inputStr;
		          camData.kitMac = kitMac;
		          camData.cameraType = cameraType;
		          camData.cameraAuth = 1;
	        	  // idSource 1 tells onCreate in edit mode to show the kit MAC instead of the
	        	  // serial.
	        	  if(isNum)
		        		  camData.idSource = 1;
		        	  else
		        		  camData.idSource = 0;
	          }

            // Types 2 and above are probed by connecting first while notifications are off; the
            // edit screen is then opened from sessionCallback, not here.
            if((!ApplicationIOTNoGroup.getInstance().notifyEnabled) && (camData.cameraType >= 2))
            {
              // A camera left from an earlier confirm is dropped first, so only one connection is
              // kept in HiCamManager.
              if (camera != null && camera.getConnectState() != 0) {
                camera.disconnect(1);
              }
              HiCamManager.getInstance().init(ActivityUserHiCameraManualAdd.this);
              camera = new HiCamera(getApplicationContext(), camData.hicamId, "admin", "admin");
              camera.registerIOSessionListener(sessionCallback);
              HiCamManager.getInstance().camera = camera;
              camera.connect();
              // If neither session state 3 nor 4 arrives within 8000 ms, timeoutListener swaps the
              // spinner for a timeout alert.
              loadingDialog.setTimeoutListener(timeoutListener);
              loadingDialog.showSpinnerTimed(8000L);
              return;
            }
            // Without a probe the next screen must not find a stale camera in HiCamManager.
            HiCamManager.getInstance().camera = null;
            intent = new Intent(ActivityUserHiCameraManualAdd.this, ActivityUserHiCameraManualAddC01.class);
            intent.putExtra("EDIT_MODE", editMode);
            intent.putExtra("DATA_CAM", camData);
            // Request 59 returns to onActivityResult, which finishes with the edited data on
            // success.
            ActivityUserHiCameraManualAdd.this.startActivityForResult(intent, 59);
        	return;
        // Request 61: the scanned text is written into the input box but not submitted.
        case R.id.btnQR_user_hicamera_manual_add:
        	intent = new Intent(ActivityUserHiCameraManualAdd.this, ActivityQRScan.class);
            intent.putExtra("USE_TYPE", 0);
            ActivityUserHiCameraManualAdd.this.startActivityForResult(intent, 61);
            return;
        	
        // Request 62: LIST_MODE asks the search screen to return a chosen camera id.
        case R.id.btnLanSearch_user_hicamera_manual_add:
	        intent = new Intent(ActivityUserHiCameraManualAdd.this, ActivityUserHicameraAddLanSearch.class);
	        intent.putExtra("LIST_MODE", true);
	        ActivityUserHiCameraManualAdd.this.startActivityForResult(intent, 62);
	      return;
	      
        // Request 63 has no case in onActivityResult, so only a result of -77 or lower has an
        // effect.
        case R.id.btnWifiSound_user_hicamera_manual_add:
    	    intent = new Intent(ActivityUserHiCameraManualAdd.this, ActivityUserHicameraAddWifiSound.class);
    	    ActivityUserHiCameraManualAdd.this.startActivityForResult(intent, 63);
    	    return;    	   
        	
	      }
	      
	    }
	  };
	  
	  /**
	   * Negative button for the alerts below; it does nothing beyond the dialog's own handling.
	   */
	  DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
	  {
	    public void onClick(DialogInterface dialog, int which) {}
	  };
	  
	  /**
	   * Closes this screen with RESULT_CANCELED when used as a dialog button.
	   */
	  DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener()
	  {
	    public void onClick(DialogInterface dialog, int which)
	    {
	      ActivityUserHiCameraManualAdd.this.setResult(RESULT_CANCELED);
	      ActivityUserHiCameraManualAdd.this.finish();
	    }
	  };
	  
	  /**
	   * Runs when the 8000 ms spinner expires before the camera has answered.
	   */
	  DialogManager.TimeoutListener timeoutListener = new DialogManager.TimeoutListener()
	  {
	    public void onTimeout()
	    {
	      ActivityUserHiCameraManualAdd.this.loadingDialog.dismissProgress();
	      ActivityUserHiCameraManualAdd.this.loadingDialog.setNegativeListener(ActivityUserHiCameraManualAdd.this.dismissListener);
	      ActivityUserHiCameraManualAdd.this.loadingDialog.setNeutralListener(null);
	      ActivityUserHiCameraManualAdd.this.loadingDialog.setPositiveListener(null);
	      ActivityUserHiCameraManualAdd.this.loadingDialog.showAlert(true, ActivityUserHiCameraManualAdd.this.getString(R.string.dialog_title_message), ActivityUserHiCameraManualAdd.this.getString(R.string.dialog_content_timeout));
	    }
	  };
	  
	  /**
	   * Only the session state matters here; IO control data is ignored.
	   */
	  ICameraIOSessionCallback sessionCallback = new ICameraIOSessionCallback()
	  {
	    public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data, int size) {}
	    
	    public void receiveSessionState(HiCamera hiCamera, int state)
	    {
	      switch (state)
	      {
	      default: 
	    	  return;
	      // State 3 means the camera has already been set up, so the probe stops with an alert
	      // shown through the handler.
	      case 3:
	        ActivityUserHiCameraManualAdd.this.handler.sendEmptyMessage(1);
	        return;
	      // State 4 lets the add go ahead; navigatingToEdit is set before the new screen starts so
	      // that the following onPause keeps the connection open for it.
	      case 4:
	        ActivityUserHiCameraManualAdd.this.handler.sendEmptyMessage(0);
	        ActivityUserHiCameraManualAdd.this.navigatingToEdit = true;
	        Intent intent = new Intent(ActivityUserHiCameraManualAdd.this, ActivityUserHiCameraManualAddC01.class);
	        intent.putExtra("EDIT_MODE", ActivityUserHiCameraManualAdd.this.editMode);
	        intent.putExtra("DATA_CAM", ActivityUserHiCameraManualAdd.this.camData);
	        ActivityUserHiCameraManualAdd.this.startActivityForResult(intent, 59);
	      }
	      
	    }
	  };
	  
	  /**
	   * Moves the session outcomes onto the thread that built this handler, where the dialogs are
	   * changed.
	   */
	  @SuppressLint("HandlerLeak")
	  Handler handler = new Handler()
	  {
	    public void handleMessage(Message msg)
	    {
	      switch (msg.what)
	      {
	      default: 
	    	  return;
	      case 1:
	        ActivityUserHiCameraManualAdd.this.loadingDialog.dismissProgress();
	        ActivityUserHiCameraManualAdd.this.loadingDialog.setNegativeListener(ActivityUserHiCameraManualAdd.this.dismissListener);
	        ActivityUserHiCameraManualAdd.this.loadingDialog.setNeutralListener(null);
	        ActivityUserHiCameraManualAdd.this.loadingDialog.setPositiveListener(null);
	        ActivityUserHiCameraManualAdd.this.loadingDialog.showAlert(true, ActivityUserHiCameraManualAdd.this.getString(R.string.dialog_title_message), "此攝影機已經被設定過");
	        return;
	      // Success only hides the spinner; the edit screen has already been started by the
	      // callback.
	      case 0:
	    	ActivityUserHiCameraManualAdd.this.loadingDialog.dismissProgress();
	      }
	      
	    }
	  };

	   @Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      // -77 is the home result; it and any lower code spread up through each screen in the
	      // chain until all have finished.
	      if(resultCode <= -77) {
	          setResult(resultCode);
	          finish();
	      }
	      else {
	          // Clearing wasResumed here, before onResume runs on the way back, keeps the return
	          // from a child from being taken as a resume from elsewhere.
	          wasResumed = false;
	          navigatingToEdit = false;
	          
		       switch(requestCode) {
		       
		       default: break;
		       case 62:
				    if ((resultCode == RESULT_OK) && (data != null))
				    {
				      String hicamID = data.getStringExtra("HICAM_ID");
				      String hicamUID = data.getStringExtra("HICAM_UID");
				      if ((hicamID != null) && (!hicamID.equals("")))
				      {
                if((ApplicationIOTNoGroup.getInstance().dialogShown))
                {
                  // Under the dialogShown flag, an id of "-1" from the search means there is no
                  // usable id, so the UID is shown instead.
                  if(hicamID.equals("") || hicamID.equals("-1"))
  				        this.hicamIdInput.setText(hicamUID);
                  else
              	    this.hicamIdInput.setText(hicamID);
                }
                else
    				      this.hicamIdInput.setText(hicamID);
				        ((ScrollView)findViewById(R.id.scrollContent_user_hicamera_manual_add)).fullScroll(33);
				      }
				    }
				    break;
		       case 59:
		              if((resultCode==RESULT_OK) && (data != null)){
				  		// The edit screen's result data is passed up as a new Intent built from
				  		// it.
				  		setResult(RESULT_OK, new Intent(data));
			  	  finish();
		               }
				  break;
		  	   	   
		       case 61:
				    if ((resultCode == RESULT_OK) && (data != null))
				    {
				    	final String result = data.getStringExtra("QR_RESULT_STRING");
	
				    	if ((result != null) && (!result.equals("")))
				   	    {
						        this.hicamIdInput.setText(result);
				   	     }
				    }
				    
				    break;
		       }
		      }
		  }

	  
	  public void onBackPressed()
	  {
	    // Cleared so that onPause releases any probe connection as the screen closes.
	    this.navigatingToEdit = false;
	    super.onBackPressed();
	  }
	  
	  public void onConfigurationChanged(Configuration newConfig)
	  {
	    super.onConfigurationChanged(newConfig);
	    // Only stores the orientation; the layout is not rebuilt here.
	    if (this.lastOrientation != newConfig.orientation) {
	      this.lastOrientation = newConfig.orientation;
	    }
	  }



  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_hicamera_manual_add);
    AppLogger.logInfo("ActivityUserHiCameraManualAdd", "onCreate");
 
    editMode = this.getIntent().getBooleanExtra("EDIT_MODE", false);
    
    camData = (AppDatabase.Camera2) this.getIntent().getSerializableExtra("DATA_CAM");
    if(camData == null)
        camData = new AppDatabase.Camera2();
    
    
    this.loadingDialog = new DialogManager(this);
    
    this.recordStore = new IotDeviceDatabase(this.getApplicationContext());
    
    this.localDb = new AppDatabase(this);
    
    wasResumed = false;
    navigatingToEdit = false;
    
    this.hicamIdInput = ((EditText)findViewById(R.id.editHicamID_user_hicamera_manual_add));
    ImageView imageButton1 = (ImageView)findViewById(R.id.imgBack_user_hicamera_manual_add);
    ImageView imageButton2 = (ImageView)findViewById(R.id.imgSure_user_hicamera_manual_add);
    ImageButton btnQR = (ImageButton)findViewById(R.id.btnQR_user_hicamera_manual_add);
    Button btnLanSear = (Button)findViewById(R.id.btnLanSearch_user_hicamera_manual_add);
    Button btnWifiSound = (Button)findViewById(R.id.btnWifiSound_user_hicamera_manual_add);
    
    
    // In edit mode the identifier is fixed: input and QR scan are disabled, while LAN search and
    // Wi-Fi sound stay usable.
    if(editMode)
    {
      // An idSource other than 1 means the camera was added by serial, so the serial is shown instead.
      if(camData.idSource == 1)
          hicamIdInput.setText(Long.toString(camData.kitMac));
      else
          this.hicamIdInput.setText(camData.hicamId);
      this.hicamIdInput.setEnabled(false);
      btnQR.setEnabled(false);
      btnQR.setVisibility(View.GONE);
    }
    

    imageButton1.setClickable(true);
    imageButton1.setOnClickListener(this.clickListener);
    imageButton2.setClickable(true);
    imageButton2.setOnClickListener(this.clickListener);
    btnQR.setOnClickListener(this.clickListener);
    
    btnLanSear.setOnClickListener(this.clickListener);
    btnWifiSound.setOnClickListener(this.clickListener);
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
    // Both databases were opened in onCreate and are closed only here.
    if (this.recordStore != null) {
      this.recordStore.close();
    }
    if (this.localDb != null) {
      this.localDb.close();
    }
  }
  
  protected void onPause()
  {
    super.onPause();
    // Any alert still showing is closed so it does not stay tied to a paused window.
    this.loadingDialog.dismissAlert();
    // The probe camera is kept only while moving to the edit screen; otherwise it is disconnected
    // and HiCamManager is shut down.
    if (!this.navigatingToEdit)
      if (this.camera != null)
      {
        if (this.camera.getConnectState() != 0) {
          this.camera.disconnect(1);
        }
        HiCamManager.getInstance().uninit();
      }
  }
  
  protected void onResume()
  {
    super.onResume();
    
    // A second resume that onActivityResult has not reset (for example, coming back from another
    // app) sends the home result and closes the screen.
    if(wasResumed) {
        this.setResult(-77);
        finish();
    }
    
    wasResumed = true;
  }
  


}
