/*
 * Lists ONVIF cameras found on a scan and opens ActivityTestOnvifCamMedia for the one tapped,
 * using credentials from the scan or from the two text fields. The scan button doubles as an entry
 * point: one fixed username and password pair opens ActivityUserDebugMode, another username with a
 * blank password opens ActivityUserDebugTest, and any other input restarts the scan behind a 5 s
 * spinner. Scan callbacks rebuild the list on the UI thread after each device update. When the
 * scan completes, typed credentials are applied to all found devices. A -77 result, or the end of
 * a debug page, closes this page too.
 */
package com.box.satrizon.iotshomeplus.test;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.ActivityUserDebugMode;
import com.box.satrizon.iotshomeplus.ActivityUserDebugTest;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.widget.DialogManager;

import app.core.base.util.KeyCodec;
import app.core.base.util.TagCodec;

import java.util.ArrayList;
import java.util.UUID;

public class ActivityTestOnvifCamList extends Activity {
    KeyCodec onvifScanner;

    EditText userEdit;
    EditText passwordEdit;

    ArrayAdapter<String> adapter;
    /**
     * Filled only by onDeviceUpdate; it stays null until the first device update arrives.
     */
    ArrayList<TagCodec.Entry> camList;

    private DialogManager timer;
    private int orientation = -1;

    //Override Method---------------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_onvifcam_list);

        userEdit = (EditText) findViewById(R.id.editUser_test_onvifcam_list);
        passwordEdit = (EditText) findViewById(R.id.editPassword_test_onvifcam_list);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle_test_onvifcam_list);
        Button btnLink = (Button) findViewById(R.id.btnScan_test_onvifcam_list);
        ListView listView = (ListView) findViewById(R.id.listviewMain_test_onvifcam_list);
        ImageView btnBack = (ImageView) findViewById(R.id.imgBack_test_onvifcam_list);

        txtTitle.setText("ONVIF測試小工具");

        //Settings
        timer = new DialogManager(this);
        onvifScanner = new KeyCodec();
        onvifScanner.setCallback(scanCallback);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);
        btnLink.setOnClickListener(buttonClickListener);
        btnBack.setOnClickListener(buttonClickListener);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int btnID = v.getId();
            switch (btnID) {
                case R.id.imgBack_test_onvifcam_list:
                    onBackPressed();
                    break;
                case R.id.btnScan_test_onvifcam_list:
                    String username = userEdit.getText().toString();
                    String password = passwordEdit.getText().toString();

                    // 開啟ActivityUserDebugMode頁面
                    if ((username.equals("qoodeveloper")) && password.equals("YOUR_DEBUG_PASSWORD"))
                    {
                        Intent intent_ActivityUserDebugMode = new Intent(ActivityTestOnvifCamList.this, ActivityUserDebugMode.class);
                        startActivityForResult(intent_ActivityUserDebugMode, 40);
                    }
                    // 開啟ActivityUserDebugTest頁面
                    else if ((username.equals("testself") && password.trim().equals("")))
                    {
                        Intent intent_ActivityUserDebugTest = new Intent(ActivityTestOnvifCamList.this, ActivityUserDebugTest.class);
                        startActivityForResult(intent_ActivityUserDebugTest, 40);
                    }
                    // 重新掃瞄
                    else
                    {
                        // Scan state is reset before each new scan; the spinner is dismissed by
                        // onScanComplete or after 5 s.
                        onvifScanner.resetScan();
                        onvifScanner.startScan();
                        timer.showSpinnerTimed(5 * 1000);
                    }

                    break;
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -77 is passed up and the page closes; request 40 closes it with RESULT_OK; any other
        // request returns early and the page stays open.
        if (resultCode == -77) {
            setResult(-77);
        } else {
            switch (requestCode) {
                case 40:
                    setResult(RESULT_OK);
                    break;
                default:
                    return;
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //Override Method---------------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();

        //--
        Thread stop = new Thread(new Runnable() {
            public void run() {
                onvifScanner.stopScan();
            }
        });
        stop.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the spinner shown before the media page is opened, once this page is no longer
        // visible.
        timer.dismissProgress();
    }

    //Listener----------------------------------------------------------------------------------------------------------
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // The position indexes camList directly, because the adapter's rows are added in
            // camList order each time the list is rebuilt.
            TagCodec.Entry device = camList.get(position);

            // A device is usable only when marked valid and both its ip and tail are non-empty;
            // anything else gets the toast asking for a new scan.
            boolean suitable =
                    (device.valid == true) &&
                    (device.ip.equals("") == false) &&
                    (device.tail.equals("") == false);
            if (suitable == true)
            {
                timer.showSpinnerTimed(5 * 1000);

                String user = device.user;
                String password = device.password;
                // Each credential falls back to its text field on its own, so a device may combine
                // its stored user with a typed password.
                if (device.user.equals("")) user = userEdit.getText().toString();
                if (device.password.equals("")) password = passwordEdit.getText().toString();

                // 開啟ActivityTestOnvifCamMedia頁面
                Intent intent_ActivityTestOnvifCamMedia = new Intent(ActivityTestOnvifCamList.this, ActivityTestOnvifCamMedia.class);
                // 放入要傳遞的資料
                intent_ActivityTestOnvifCamMedia.putExtra("USER", user);
                intent_ActivityTestOnvifCamMedia.putExtra("PASSWORD", password);
                intent_ActivityTestOnvifCamMedia.putExtra("IP", device.ip);
                intent_ActivityTestOnvifCamMedia.putExtra("PORT", device.port);
                intent_ActivityTestOnvifCamMedia.putExtra("TAIL", device.tail);
                startActivity(intent_ActivityTestOnvifCamMedia);
            }
            else
            {
                Toast.makeText(getApplicationContext(), "帳密有誤或搜尋資料不完整  請確認後重新搜尋", Toast.LENGTH_SHORT).show();
            }
        }
    };

    KeyCodec.ScanCallback scanCallback = new KeyCodec.ScanCallback() {
        @Override
        public void onScanComplete() {
            ArrayList<TagCodec.Entry> catchedCamList = onvifScanner.getDevices();

            //--輸入了帳號、密碼時套用到所有搜尋到的裝置
            String user = userEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            // Credentials are applied only when both fields are non-empty; with either one blank,
            // the devices keep what the scan found.
            if ((user.equals("") == false) && (password.equals("") == false)) {
                for (TagCodec.Entry entry: catchedCamList) {
                    onvifScanner.setCredentials(entry.id, user, password);
                }
            }

            timer.dismissProgress();
        }

        @Override
        public void onDeviceUpdate(UUID devId, boolean valid) {
            // The adapter is changed only inside this runnable on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each update replaces camList and rebuilds every row from scratch, showing
                    // each device by its ip.
                    camList = onvifScanner.getDevices(true);
                    adapter.clear();
                    for (TagCodec.Entry entry: camList) {
                        adapter.add(entry.ip);
                    }
                    adapter.notifyDataSetChanged();
                }
            });


        }
    };

}
