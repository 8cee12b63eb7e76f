/*
 * Shows a Google map centred on a coordinate and lets the user drag a single marker to choose a
 * point, then returns the chosen latitude and longitude to the caller. onCreate reads the start
 * coordinate from the Intent, starts the GPS device and requests the map asynchronously.
 * onMapReady then places the camera and marker, attaches the drag listener and calls
 * enableMyLocation. That step either asks for fine-location permission or hooks the first location
 * fix. The latitude, longitude and hasLocation fields are shared by these callbacks: whichever
 * source sets hasLocation first (Intent, drag or first fix) fixes the point, and the OK button
 * returns the current pair.
 */
package com.box.satrizon.iotshomeplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.box.satrizon.netservice.database.GpsPositionDevice;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.util.PermissionHelper;

/*
    用途：依據座標顯示google maps的畫面

    工作流程：
    將傳遞進來的座標，設定給google maps
    一些元件上的控制

    應用：
    依據傳遞進來的座標顯示地圖，使用者可拖曳標記選擇位置

 */
public class ActivityUserGoogleMap extends FragmentActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /*
        類別 : 實體
        作用 : 畫面上的地圖

        說明
        activity_user_googlemap.xml內的fragment包含的components
     */
    private GoogleMap googleMap;

    /*
        類別 : 實體
        作用 : 定位裝置
     */
    private GpsPositionDevice locationWorker;

    /*
        類別 : 實體
        作用 : 標記
     */
    private Marker marker;

    /*
        類別 : 資料變數
        作用 : 裝置位置的緯度

        說明
        一開始接收到座標時，就會更新為接收到的值
       */
    double latitude = 25.033671;        //default为台北101纬度
    /*
        類別 : 資料變數
        作用 : 裝置位置的經度

        說明
        一開始接收到座標時，就會更新為接收到的值
       */
    double longitude = 121.564427;      //default为台北101经度

    /*
        類別 : 資料變數
        作用 : 是否已定位

        說明
        若有接收到資料，或是已定位後就會設定true
     */
    private boolean hasLocation;

    /*
        類別 : 事件
        作用 : 按鍵點擊事件

        工作流程：
        1. 取得觸發事件元件的登錄編號
        2. 判斷是否為返回的按鍵
        3. 返回就關閉此畫面
        4. 判斷是否為完成的按鍵
        5. 若為完成：
           (1) 將更新後的座標用Extras傳遞
           (2) 設定Resul值
           (3) 關閉此畫面，並返回上一個畫面
        6. 結束函式
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The view id picks the action; clicks from any other view fall through the switch and
            // do nothing.
            int id=view.getId();

            switch (id)
            {
                case R.id.btnCancel_googlemap:
                    // Cancel leaves through onBackPressed without calling setResult, so the caller
                    // receives the standard RESULT_CANCELED and no coordinates.
                    ActivityUserGoogleMap.this.onBackPressed();
                    break;
                case R.id.btnOK_googlemap:
                    Intent intent=new Intent();
                    // Returns whatever the fields hold now: the Intent coordinate, the last drag
                    // end, the first location fix, or the field defaults if none of these
                    // happened.
                    intent.putExtra("Latitude",latitude);
                    intent.putExtra("Longitude",longitude);
                    ActivityUserGoogleMap.this.setResult(RESULT_OK,intent);
                    ActivityUserGoogleMap.this.finish();
                    break;
            }
        }
    };

    /*
        類別 : 事件
        作用 : 地圖顯示出來時的抓取資料事件

        工作流程：
        1. 將參數的地圖指定給私宥變數房個外面的函式取用
        2. 設定將地圖移到參數指定的位置上
        3. 為地圖設定標記的拖曳事件
        4. 啟動定位功能
        5. 結束函式

        參數：
        map--要顯示的地圖
     */
    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap map) {
            // The map must be stored before updateMarker runs, because updateMarker calls
            // googleMap.addMarker; enableMyLocation and its listener also read this field.
            googleMap=map;
            /*
                LatLng
                WGS 84緯度/經度的地理座標
             */
            LatLng latLng=new LatLng(latitude,longitude);
            /*
                CameraUpdateFactory
                用于更改此GoogleMap正在顯示的內容的類。
                如果要更改相機的位置，可以使用以下內容：

                newLatLngZoom static CameraUpdate(LatLng latLng, float zoom)
                newLatLngZoom（經緯度，浮動小數）
                返回指定新緯度，縮放的CameraUpdate。
                 —
                zoom--新的縮放
             */
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
            // On the first call the marker is null, so this creates the one draggable marker at
            // the start coordinate.
            updateMarker(latLng);

            // The listener is set on the map, but this screen only ever adds one draggable marker,
            // so every drag event refers to it.
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                /*
                    onMarkerDrag(Marker draggedMarker)
                    当标记被拖动时，调用
                 */
                @Override
                public void onMarkerDrag(Marker draggedMarker){

                }
                /*
                    onMarkerDragEnd(Marker draggedMarker)
                    当标记框停止拖动时，调用
                 */
                @Override
                public void onMarkerDragEnd(Marker draggedMarker) {
                    // Saves the final drag position and sets hasLocation, so a later location fix
                    // will not move the marker back. For example, dragging to 25.04, 121.57 makes
                    // OK return exactly those values.
                    latitude=draggedMarker.getPosition().latitude;
                    longitude=draggedMarker.getPosition().longitude;
                    hasLocation=true;
                }
                /*
                    onMarkerDragStart(Marker draggedMarker)
                    当标记开始被拖动时，调用
                 */
                @Override
                public void onMarkerDragStart(Marker draggedMarker){

                }
            });
            // Called last because the location listener it installs moves the camera and calls
            // updateMarker, which both need the map stored above.
            enableMyLocation();
        }
    };

    /*
        類別 : 函式
        作用 : 啟動定位功能

        工作流程：
        1. 檢測是否取得存取GPS感測器的權限
        2. 如果有取得權限：
           (1) 更新google maps的定位訊息
           (2) 更新地圖上的標記
        3. 權限未取得：
           (1) 顯示系統的權限設定畫面
        4. 結束函式
     */
    private void enableMyLocation(){
        /*
            需要取得GPS的權限
         */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            // Request code 1 is the one handled in onRequestPermissionsResult, which calls this
            // method again once permission is granted.
            PermissionHelper.requestPermission(this,1, Manifest.permission.ACCESS_FINE_LOCATION, true);
        }else{
            // The layer and listener can only be attached after onMapReady has stored the map.
            if (googleMap != null){
                /*
                    setMyLocationEnabled(boolean enabled)
                    開啟或關閉我的位置圖層的方法。
                 */
                googleMap.setMyLocationEnabled(true);    //如果手机开启GPS权限，会在"正对方向引导图标"一起出现原有的"我的位置哪钉"
                /*
                    onMyLocationChange(Location location)
                    当我的位置层发生变化时调用。
                    参数Location location
                    自定義放置的圖標或覆蓋的新位置。
                 */
                googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    /*
                        參數Location location
                        地圖所在的位置
                     */
                    @Override
                    public void onMyLocationChange(Location location) {
                        // Only the first fix is used, and only when no coordinate came from the
                        // Intent or a drag. Later fixes leave the camera and marker where they
                        // are.
                        if (hasLocation)
                            return;
                        hasLocation=true;
                        latitude=location.getLatitude();
                        longitude=location.getLongitude();
                        LatLng latLng=new LatLng(latitude,longitude);
                        // Uses zoom 18, the same level as in onMapReady, so jumping to the device
                        // position does not change the scale.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,18));
                        updateMarker(latLng);
                    }
                });

            }
        }
    }

    /*
        類別 : 函式
        作用 : 更新地圖上的標記所在位置

        工作流程：
        1. 檢測標記是否為null
        2. 不為null就更新位置
        3. 否則(為null)：
           (1) 建立MarkerOptions作為地圖標記的定義
           (1) 將位置設定給MarkerOptions的Position屬性
           (1) 將標題設定給MarkerOptions的Title屬性
           (1) 將說明文字設定給MarkerOptions的Snippet屬性
           (1) 將是否可以被拖品拖曳設定給MarkerOptions的Draggable屬性
           (1) 將新的Marker(標記)增加到地圖(GoogleMap)
        4. 結束函式

        參數：
        latLng--新的位置
     */
    private void updateMarker(LatLng latLng){
        // The marker is created once and then only moved, so the map never holds more than one
        // marker from this code. googleMap must already be set when this runs.
        if (marker != null)
            marker.setPosition(latLng);
        else{
            /*
                MarkerOptions
                地圖標記的定義。可以增加到地圖的標記到地圖。
             */
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title("打卡");
            markerOptions.snippet("所在的位置");
            // The marker must be draggable for the map's drag listener to fire and update the
            // returned coordinates.
            markerOptions.draggable(true);//設置Marker可拖動

            // The returned Marker is kept so later calls move this same marker instead of adding
            // new ones.
            marker = googleMap.addMarker(markerOptions);
        }
    }

    /*
        類別 : 函式
        作用 : 畫面建立事件

        工作流程：
        0. 取得傳遞參數值
        1. 選擇顯示哪一個版面配置檔
        2. 判斷是否有參數值，有則更新是否有定位資料為true
        3. 建立一個定位裝置
        4. 取得SupportMapFragment實體
        5. 取得GoogleMap屬性為getMapAsync指定的物件
        6. 取得按鍵的實體的登錄編號
        7. 為按鍵指定點擊事件監聽器
        8. 結束函式

        參數：
        0. bundle--此畫面的狀態值

        說明：
            android:id="@+id/btnOK_googlemap"           //完成按鍵
            android:id="@+id/btnCancel_googlemap"       //返回按鍵
     */
    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_user_googlemap);

        double rawLatitude,rawLongitude;

        // Missing extras default to 0. The pair 0,0 is read as "no coordinate": the map then opens
        // at the field defaults and waits for the first location fix.
        rawLatitude=getIntent().getDoubleExtra("Latitude",0);
        rawLongitude=getIntent().getDoubleExtra("Longitude",0);
        if ((rawLatitude == 0) && (rawLongitude == 0))
            hasLocation=false;
        else{
            // A non-zero coordinate replaces the defaults, and hasLocation blocks the first
            // location fix from overriding it.
            latitude=rawLatitude;
            longitude=rawLongitude;
            hasLocation=true;

        }
        // The device is started here and stopped in onDestroy, so its start and stop calls are
        // paired over the activity's lifetime.
        locationWorker=new GpsPositionDevice(getApplicationContext());
        locationWorker.start();

        /*
            SupportMapFragment
            包含一個地圖的片段。
         */
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_googlemap);   //獲取Fragment中地圖元素
        /*
            getMapAsync(OnMapReadyCallback callback)
            設置為地圖生成的回應的屬性。
         */
        mapFragment.getMapAsync(mapReadyCallback);  //為地圖元素設定回應

        // buttonMenu is the OK button and buttonBack is Cancel. Both share one listener that tells
        // them apart by view id.
        Button buttonMenu=(Button)findViewById(R.id.btnOK_googlemap);
        Button buttonBack=(Button)findViewById(R.id.btnCancel_googlemap);

        buttonMenu.setOnClickListener(buttonClickListener);
        buttonBack.setOnClickListener(buttonClickListener);
    }

    /*
        類別 : 函式
        作用 : 畫面不再顯示事件(釋放定位裝置)

        工作流程：
        1. 釋放定位裝置
        2. 結束函式
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops the GPS device started in onCreate. The null check covers a destroy that happens
        // before it was created.
        if (locationWorker!=null)
            locationWorker.stop();
    }

    /**
     * 權限判斷回呼的方法
     * @param permsRequestCode 請求碼
     * @param permissions 請求的權限
     * @param grantResults 可能是PackageManager.PERMISSION_GRANTED或PERMISSION_DENIED.等內容，判斷有無被允許
     */
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        // Only code 1 is handled. If permission is denied, nothing happens: the map keeps no
        // my-location layer and the marker stays at its initial point.
        switch(permsRequestCode){
            case 1:
                final boolean isCameraPermissionGranted =
                        PermissionHelper.isPermissionGranted(permissions, grantResults,
                                Manifest.permission.ACCESS_FINE_LOCATION);
                // The flag holds PermissionHelper's answer for ACCESS_FINE_LOCATION. When it is
                // true, the second call to enableMyLocation takes the granted branch.
                if (isCameraPermissionGranted){
                    enableMyLocation();
                    return;
                }
                break;
        }

    }
}
