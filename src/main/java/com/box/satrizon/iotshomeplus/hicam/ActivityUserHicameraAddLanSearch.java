/*
 * Lists cameras found by a LAN search through HiSearchSDK and lets the user pick one, either
 * returning it to the caller or opening a setting screen. onCreate starts the search. Each device
 * reported to searchResultListener is looked up by its HI UID in the local camera database and
 * appended, on the UI thread, to three parallel lists: uids, ids and labels. These lists must keep
 * the same length and order, because labels backs the adapter and a clicked position indexes all
 * three. The refresh button clears the lists and searches again, and result code -77 closes this
 * screen along with its child screens.
 */
package com.box.satrizon.iotshomeplus.hicam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.ApplicationIOTNoGroup;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.box.satrizon.iotshomeplus.widget.DialogHelper;
import com.box.satrizon.netservice.database.IotDeviceDatabase;
import com.box.satrizon.netservice.database.AvailableCamera;
import com.velrevia.tools.HiSearchSDK;

import app.util.AppLogger;
import app.util.NumericCodec;

import java.util.ArrayList;
import java.util.List;

public class ActivityUserHicameraAddLanSearch extends Activity {

	/**
	 * Set on the first onResume; onActivityResult clears it so that returning from a child screen
	 * does not close this one.
	 */
	private boolean wasResumed;
	private ImageView imgBack, imgTool2, imgTool3;
	private TextView txtTitle;
	private ListView listView;
	private DialogHelper progressIndicator;
	private int orientation = -1;
	private IotDeviceDatabase cameraDatabase;
	private HiSearchSDK searchSdk;
	private ArrayList<String> uids;		// 用來存所有搜尋到的 HI UID，其順序和 ids 一致，用來做防重複的動作
    /**
     * Camera id strings, one per entry in uids; "-1" marks a device with no database record.
     */
    private ArrayList<String> ids;
	/**
	 * Display text for each entry and also the adapter's backing list, so it is only changed on
	 * the UI thread and followed by notifyDataSetChanged.
	 */
	private ArrayList<String> labels;
    private ArrayAdapter<String> listAdapter;
	/**
	 * Held only on Android Q and later, from onCreate until onDestroy.
	 */
	private WifiManager.MulticastLock multicastLock;
    /**
     * Read from the LIST_MODE extra; when true, a click returns the chosen camera to the caller
     * instead of opening the setting screen.
     */
    private boolean listMode;

    /**
     * 釋放多播鎖
     */
    private void lockMultiCastLock(){
        // Does nothing if no lock was ever created, as when WifiManager was unavailable.
        if(multicastLock!=null)
            multicastLock.release();
    }

    /**
     * 取得多播鎖
     */
    private void unlockMultiCastLock(){
        WifiManager wm= (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if(wm!=null){
             // Android filters incoming multicast packets unless a multicast lock is held; the tag
             // only labels the lock.
             multicastLock=wm.createMulticastLock("multicast.test");
            multicastLock.acquire();
        }
    }

    @Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 由下一層結束本Activity
		if ( resultCode == -77 )
		{
			setResult(-77);
			finish();
		}
		else
		{
			// onActivityResult runs before onResume, so clearing the flag here keeps onResume from
			// closing this screen on return from a child.
			wasResumed = false;
			if ( requestCode == 42 && resultCode == RESULT_OK && data != null )
			{
				// 把已使用過的設備從列表中移除
				final String uid = data.getStringExtra("HICAM_UID");
				if ( uid != null && !uid.equals("") )
				{
                    // All three lists share one index, so the same position is removed from each;
                    // a UID no longer in the list, for example after a refresh, is ignored.
                    int pos = uids.indexOf(uid);
                    if ( pos >= 0 )
                    {
                        uids.remove(pos);
                        ids.remove(pos);
                        labels.remove(pos);
                        listAdapter.notifyDataSetChanged();
                    }
				}
			}
		}
	}	
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		// Only records the new orientation; no layout change is made.
		if ( orientation != newConfig.orientation )
		{
			orientation = newConfig.orientation;
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_common_list);
		AppLogger.logInfo("ActivityUserHicameraAddLanSearch", "onCreate");
        listMode = getIntent().getBooleanExtra("LIST_MODE", false);
		
		// 取得各物件實體
		txtTitle = (TextView)findViewById(R.id.txtTitle_user_common_list);
		imgBack = (ImageView)findViewById(R.id.imgBack_user_common_list);
		imgTool2 = (ImageView)findViewById(R.id.imgTool2_user_common_list);
		imgTool3 = (ImageView)findViewById(R.id.imgTool3_user_common_list);
		listView = (ListView)findViewById(R.id.listviewMain_user_common_list);
		
		// 設定各物件
		imgTool3.setVisibility(View.INVISIBLE);
		txtTitle.setText(getString(R.string.act_user_hicamera_add_lansearch_title));
		listView.setDivider(new ColorDrawable(Color.WHITE));
		listView.setDividerHeight(1);
		
		// 初始化物件
		progressIndicator = new DialogHelper(ActivityUserHicameraAddLanSearch.this);
		cameraDatabase = new IotDeviceDatabase(getApplicationContext());
		// Paired with uninit in onDestroy.
		HiCamManager.getInstance().init(this);
		// Each call to searchResultListener delivers a single device.
		searchSdk = new HiSearchSDK(searchResultListener);
		uids = new ArrayList<String>();
		ids = new ArrayList<String>();
		labels = new ArrayList<String>();
		listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(itemClickListener);
		// These divider settings replace the white 1-pixel ones set above.
		listView.setDivider(new ColorDrawable(Color.BLACK));
		listView.setDividerHeight(5);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(clickListener);
		imgTool2.setClickable(true);
		imgTool2.setOnClickListener(clickListener);

		// The lock is taken only on Android Q and later, matching the release in onDestroy.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            unlockMultiCastLock();
        }

		// 啟動搜尋
		progressIndicator.showSpinnerTimed(3000L);
		searchSdk.search2();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		HiCamManager.getInstance().uninit();
		if ( cameraDatabase != null )
			cameraDatabase.close();
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            lockMultiCastLock();
        }
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		progressIndicator.dismissAlert();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		// Any resume after the first that does not follow a child result finishes with -77, for
		// example coming back from another app.
		if ( wasResumed )
		{
            setResult(-77);
            finish();
		}
		else
			wasResumed = true;			
	}

	
	@Override
	protected void onStart() {
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
		public void onClick(View v) 
		{
			final int id = v.getId();
			if ( id == R.id.imgBack_user_common_list )
			{
                onBackPressed();
			}
			else
			if ( id == R.id.imgTool2_user_common_list )
			{
				// Clearing all three lists together keeps them aligned, and the duplicate check in
				// searchResultListener then accepts every device again.
				uids.clear();
                ids.clear();
				labels.clear();
				listAdapter.notifyDataSetChanged();
				progressIndicator.showSpinnerTimed(3000L);
				searchSdk.search2();
			}
		}
	};

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            // An out-of-range position leaves camId empty, which skips the action below.
            String camId = "";
            try {
                camId = ids.get(pos);
            }
            catch ( IndexOutOfBoundsException e ) { e.printStackTrace(); }
            String hicam_uid = "";
            try {
                hicam_uid = uids.get(pos);
            }
            catch ( IndexOutOfBoundsException e ) { e.printStackTrace(); }

            // Unregistered cameras carry the id "-1", which is non-empty, so they can be chosen
            // too.
            if ( camId != null && !camId.isEmpty() )
            {
                if  ( listMode )
                {
                    final Intent data = new Intent();
                    data.putExtra("HICAM_ID", camId);
                    data.putExtra("HICAM_UID", hicam_uid);
                    setResult(RESULT_OK, data);
                    finish();
                }
                else
                {
                    final Intent intent = new Intent(ActivityUserHicameraAddLanSearch.this, ActivityUserHicameraAddLanSearchSetting.class);
                    intent.putExtra("HICAM_ID", camId);
                    intent.putExtra("HICAM_UID", hicam_uid);
                    // Request code 42 lets onActivityResult remove the configured camera from this
                    // list.
                    startActivityForResult(intent, 42);
                }
            }
        }
    };

	// 整批搜尋結果接收器,建立後未被使用
	{
		new HiSearchSDK.OnSearchResult()
		{
			@Override
			public void searchResult(List<HiSearchSDK.HiSearchResult> list)
			{
				uids.clear();
	            ids.clear();
				labels.clear();
				if ( list != null )
					for ( HiSearchSDK.HiSearchResult hiResult : list )
					{
						final AvailableCamera timedValue = cameraDatabase.getCameraByHiUid(hiResult.uid);
						if  ( !ApplicationIOTNoGroup.getInstance().dialogShown )
						{
							// 攝影機列表模式,只顯示紀錄資料庫中的攝影機
							if ( timedValue == null )
								continue;
							String cam_id = NumericCodec.longToUnsignedString(timedValue.camId);
	                        uids.add(hiResult.uid);
	                        ids.add(cam_id);
	                        labels.add(cam_id);

						}
						else
						{
							String cam_id;
							final String label;
							if ( timedValue != null )
							{
								cam_id = NumericCodec.longToUnsignedString(timedValue.camId);
								label = cam_id + "\n" + hiResult.uid;
	                            uids.add(hiResult.uid);
	                            ids.add(cam_id);
	                            labels.add(label);
							}
							else
							{
								cam_id = "-1";
								label = "未登記攝影機\n" + hiResult.uid;
	                            uids.add(hiResult.uid);
	                            ids.add(cam_id);
	                            labels.add(label);
							}
						}
					}

				// 回UI線程更新列表
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						progressIndicator.dismissProgress();
						listAdapter.notifyDataSetChanged();
					}
				});
			}
		};
	}

	// HI搜尋結果接收
	HiSearchSDK.ISearchResult searchResultListener = new HiSearchSDK.ISearchResult()
	{
		@Override
		public void onReceiveSearchResult(final HiSearchSDK.HiSearchResult hiResult)
		{
			// The database lookup runs on whatever thread the SDK calls back on; only the list
			// changes are posted to the UI thread.
			final boolean valid = !TextUtils.isEmpty(hiResult.uid.substring(0, 4) );
			final AvailableCamera timedValue = valid ? cameraDatabase.getCameraByHiUid(hiResult.uid) : null;

			// 回UI線程更新列表
			runOnUiThread(new Runnable()
			{
				public void run()
				{
			// The duplicate check runs on the UI thread together with the additions, so a UID
			// reported twice is listed once.
			if ( valid )
				if ( !uids.contains(hiResult.uid) )
				{
					// When dialogShown is false, devices without a database record are dropped and
					// the label is just the camera id. Otherwise every device is listed; for
					// example, an unknown UID gets the id "-1" and the label "未登記攝影機", a newline,
					// then the UID.
					if  ( !ApplicationIOTNoGroup.getInstance().dialogShown ) // 攝影機列表模式,只顯示紀錄資料庫中的攝影機
					{
						if ( timedValue != null )
						{
							String cam_id = NumericCodec.longToUnsignedString(timedValue.camId);
                            uids.add(hiResult.uid);
                            ids.add(cam_id);
                            labels.add(cam_id);
						}
					}
					else
					{
						String cam_id;
						final String label;
						if ( timedValue != null )
						{
                            cam_id = NumericCodec.longToUnsignedString(timedValue.camId);
							label = cam_id + "\n" + hiResult.uid;
                            uids.add(hiResult.uid);
                            ids.add(cam_id);
                            labels.add(label);
						}
						else
						{
							cam_id = "-1";
							label = "未登記攝影機\n" + hiResult.uid;
                            uids.add(hiResult.uid);
                            ids.add(cam_id);
                            labels.add(label);
						}
					}
				}
					// These run for every result, including duplicates and dropped devices.
					progressIndicator.dismissProgress();
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	};
}
