package com.box.satrizon.iotshomeplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHiCameraManualList;
import com.box.satrizon.iotshomeplus.sbir.ActivityUserSBIR1FriendList;
import com.box.satrizon.iotshomeplus.test.ActivityTestHicameraLive;
import com.box.satrizon.iotshomeplus.test.ActivityTestOnvifCamList;
import com.box.satrizon.iotshomeplus.utility.DeviceLabels;
import com.box.satrizon.iotshomeplus.widget.ListPopupDialog;
import com.box.satrizon.iotshomeplus.widget.Receive_Foreground;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.device.SettingsStore;

import java.util.ArrayList;

/**
 * 首頁 (start page 0): the devices the service knows, each opening the screen of its device
 * kind; the page switcher to the other three start pages; the menus of the whole app and, on a
 * long press, of the device's box. A DEVICE_NOTIFY extra (from a notification) opens that
 * device at once; a user without a phone number is sent to ActivityUserFirstLogin first.
 */
public class ActivityUserNoBoxMain extends Activity {

    private SettingsStore settings;
    private Receive_Foreground foregroundReceiver;
    private DeviceRecord deviceNotify;
    private ArrayList<CacheItem> devices = new ArrayList<CacheItem>();
    private ArrayAdapter<String> adapter;
    private TextView emptyText;
    private LinearLayout changePageLayout;
    private CacheItem menuItem;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnPageMenu_user_main:
                    v.showContextMenu();
                    break;
                case R.id.llayoutChangePage_user_main:
                    ListPopupDialog popup = new ListPopupDialog(ActivityUserNoBoxMain.this, changePageLayout,
                            R.id.llayoutRoot_user_main, new ArrayAdapter<String>(ActivityUserNoBoxMain.this,
                            android.R.layout.simple_dropdown_item_1line, new String[]{"情境", "攝影機管理", "快捷控制頁"}));
                    popup.setItemSelectedListener(new ListPopupDialog.ItemSelectedListener() {
                        @Override
                        public void OnItemSelected(int position) {
                            switchPage(position + 1);
                        }
                    });
                    popup.show();
                    break;
            }
        }
    };

    /**
     * Stores the start page (1 scene, 2 cameras, 3 quick control) and leaves for it.
     */
    void switchPage(int page) {
        Intent intent;
        switch (page) {
            case 1:
                intent = new Intent(this, ActivityUserNoBoxScene2.class);
                break;
            case 2:
                intent = new Intent(this, ActivityUserHiCameraManualList.class);
                intent.putExtra("HIDE_SYSTEM_SETTING", true);
                break;
            case 3:
                intent = new Intent(this, ActivityUserQuickCtrlDeviceList.class);
                intent.putExtra("HIDE_SYSTEM_SETTING", true);
                break;
            default:
                return;
        }
        settings.setIntReserve01(page);
        startActivityForResult(intent, 0);
        finish();
    }

    /**
     * Opens the screen of the device's kind with its DEVICE, NODE and KIND; a kind without a
     * screen opens nothing.
     */
    void openDevice(CacheItem item) {
        if (item == null || item.key == null || item.payload == null || item.flags == 0) {
            return;
        }
        Class<?> screen;
        switch (item.key.deviceTypeCode) {
            case 5: case 8: case 9: case 304:
                screen = ActivityUserSmartplugConfig.class; break;
            case 12:
                screen = ActivityUserOverheaddoorConfig.class; break;
            case 7: case 10: case 26: case 28: case 301: case 327:
                screen = ActivityUserDoorbellMedia.class; break;
            case 13: case 18: case 303:
                screen = ActivityUserLightCtrlConfig.class; break;
            case 14:
                screen = ActivityUserIRConfig.class; break;
            case 11:
                screen = ActivityUserWifiCamMedia.class; break;
            case 19:
                screen = ActivityUserOnvifCamMedia.class; break;
            case 17: case 29: case 302: case 305: case 308: case 313: case 314: case 324: case 325:
            case 317: case 335: case 336: case 337: case 338: case 342: case 345: case 348: case 349: case 350:
                screen = ActivityUserOverheaddoor2ConfigPre.class; break;
            case 318:
                screen = ActivityUserOverheaddoor2RSWAConfig.class; break;
            case 24:
                screen = ActivityUserJuPadMedia.class; break;
            case 25:
                screen = ActivityUserJuPadConfig.class; break;
            case 15: case 307: case 326:
                screen = ActivityUserLCBoxConfig.class; break;
            case 340: case 346: case 347: case 351:
                screen = ActivityUserLCBoxConfig2.class; break;
            case 27:
                screen = ActivityUserHomeGuardBoxConfig.class; break;
            case 306:
                screen = ActivityUserHomeGuardBoxConfig_hicam.class; break;
            case 310: case 311: case 319: case 320: case 321: case 322: case 341:
                screen = ActivityUserHGBoxWAConfigExpandList.class; break;
            case 309:
                screen = ActivityUserLCSBLDConfig.class; break;
            case 316:
                screen = ActivityUserMotorConfig.class; break;
            case 328: case 329: case 330: case 331: case 339:
                screen = ActivityUserLockEyeConfig.class; break;
            default:
                return;
        }
        Intent intent = new Intent(this, screen);
        intent.putExtra("DEVICE", item.key);
        intent.putExtra("NODE", item.payload);
        intent.putExtra("KIND", item.flags);
        if (screen == ActivityUserJuPadMedia.class) {
            intent.putExtra("THIEF", false);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * The second screen of a device's kind, opened from its long-press menu; null if it has none.
     */
    static Class<?> moreScreen(DeviceRecord device) {
        switch (device.deviceTypeCode) {
            case 5: case 9: case 304:
                return ActivityUserSmartplugPowerconfig.class;
            case 19:
                return ActivityTestHicameraLive.class;
            case 27:
                return ActivityUserHomeGuardBoxConfigOutside.class;
            case 310: case 311: case 319: case 320: case 321: case 322: case 341:
                return ActivityUserHGBoxWAMedia.class;
            case 340: case 346: case 347: case 351:
                return ActivityUserLCBoxConfig_1cam.class;
            case 316:
                return ActivityUserMotorConfig2.class;
            case 328: case 329: case 330: case 331: case 339:
                return ActivityUserLockEyeConfig2.class;
            case 318:
                return ActivityUserOverheaddoor2RSWASetting.class;
            case 315: case 323: // a repeater: its version screen, whose version text leads to its IP address
                return ActivityUserDoorbellVersion.class;
        }
        return null;
    }

    /**
     * Once the service has answered (as on the quick control page), its devices fill the list,
     * and a device named by a notification is opened.
     */
    NetClient.ConnectListener connectListener = new NetClient.ConnectListener() {
        @Override
        public void onConnectComplete(GuardedConnection.SessionData node, int kind) {
            refreshList();
            if (deviceNotify != null) {
                for (CacheItem item : devices) {
                    if (item.key != null && item.key.sequence == deviceNotify.sequence) {
                        openDevice(item);
                        break;
                    }
                }
                deviceNotify = null;
            }
        }

        @Override
        public void onConnectFail(int code, GuardedConnection.SessionData node, int kind) {
        }

        @Override
        public void onLargeDataFail(String ip, int port) {
        }
    };

    void refreshList() {
        ArrayList<CacheItem> tasks = NetClient.getInstance().getTasks();
        devices = (tasks != null) ? tasks : new ArrayList<CacheItem>();
        adapter.clear();
        for (CacheItem item : devices) {
            adapter.add(DeviceLabels.getDeviceTypeName(getApplicationContext(), item.key.deviceTypeCode) + " " + item.key.name);
        }
        emptyText.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_nobox_main);

        settings = new SettingsStore(getApplicationContext());
        foregroundReceiver = new Receive_Foreground(this);
        deviceNotify = (DeviceRecord) getIntent().getSerializableExtra("DEVICE_NOTIFY");
        // Without a phone number the user registers first; its -78 leaves the app.
        if (settings.getUserPhoneNumber().equals("")) {
            startActivityForResult(new Intent(this, ActivityUserFirstLogin.class), 2);
        }

        changePageLayout = (LinearLayout) findViewById(R.id.llayoutChangePage_user_main);
        changePageLayout.setClickable(true);
        changePageLayout.setOnClickListener(clickListener);
        Button pageMenu = (Button) findViewById(R.id.btnPageMenu_user_main);
        pageMenu.setOnClickListener(clickListener);
        registerForContextMenu(pageMenu);
        emptyText = (TextView) findViewById(R.id.txtEmpty_user_nobox_main);

        ListView list = (ListView) findViewById(R.id.listviewDevice_user_nobox_main);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDevice(devices.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                menuItem = devices.get(position);
                parent.showContextMenu();
                return true;
            }
        });
        registerForContextMenu(list);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.btnPageMenu_user_main) {
            menu.add(0, 0, 0, getString(R.string.act_user_nobox_main_addDevice));
            menu.add(0, 1, 1, getString(R.string.act_user_nobox_main_friend));
            menu.add(0, 2, 2, getString(R.string.act_user_nobox_main_test));
        } else {
            menu.add(0, 3, 0, getString(R.string.act_user_nobox_main_boxSetting));
            menu.add(0, 4, 1, getString(R.string.act_user_nobox_main_external));
            menu.add(0, 5, 2, getString(R.string.act_user_nobox_main_program));
            // The box and kit values of a device are changed only in the debug mode.
            if (ApplicationIOTNoGroup.getInstance().mainActive) {
                menu.add(0, 6, 3, getString(R.string.act_user_nobox_main_boxKit));
            }
            if (moreScreen(menuItem.key) != null) {
                menu.add(0, 7, 4, getString(R.string.act_user_nobox_main_more));
            }
            if (moreScreen(menuItem.key) == ActivityUserHGBoxWAMedia.class) {
                menu.add(0, 8, 5, getString(R.string.act_user_nobox_main_guardAll));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case 0:
                // As on the scene page: a box in setup mode (service state 1) is set up at address 1 of the LAN.
                if (NetClient.getInstance().getServiceState() != 1) {
                    Toast.makeText(this, R.string.dialog_content_errormode, Toast.LENGTH_SHORT).show();
                    return true;
                }
                GuardedConnection.SessionData node = new GuardedConnection.SessionData();
                node.address = 1L;
                intent = new Intent(this, ActivitySetupInit.class);
                intent.putExtra("NODE", node);
                intent.putExtra("KIND", 1);
                break;
            case 1:
                intent = new Intent(this, ActivityUserSBIR1FriendList.class);
                break;
            case 2:
                intent = new Intent(this, ActivityTestOnvifCamList.class);
                break;
            case 3:
                intent = new Intent(this, ActivityUserMidwayMenu.class);
                // 1: the box is not connected yet, so only its settings that need no box open
                intent.putExtra("BOX_OK", menuItem.flags == 0 ? 1 : 3);
                intent.putExtra("SERVER_OK", menuItem.flags == 2);
                intent.putExtra("NODE", menuItem.payload);
                break;
            case 4:
                intent = new Intent(this, ActivityUserExternalMenu.class);
                intent.putExtra("NODE", menuItem.payload);
                break;
            case 5:
                intent = new Intent(this, ActivityUserIotProgramList2.class);
                intent.putExtra("NODE", menuItem.payload);
                break;
            case 6:
                intent = new Intent(this, ActivityUserDeviceChangeBoxKitValue.class);
                intent.putExtra("DEVICE", menuItem.key);
                intent.putExtra("NODE", menuItem.payload);
                intent.putExtra("KIND", menuItem.flags);
                break;
            case 7:
                intent = new Intent(this, moreScreen(menuItem.key));
                intent.putExtra("DEVICE", menuItem.key);
                // The plug's power screen takes its device under DATA, the camera test its uid.
                intent.putExtra("DATA", menuItem.key);
                intent.putExtra("HICAM_UID", menuItem.key.deviceTypeCode == 19 ? menuItem.key.cameraInfo.startText : null);
                intent.putExtra("NODE", menuItem.payload);
                intent.putExtra("KIND", menuItem.flags);
                break;
            case 8:
                // Arms the four zones of the boxes grouped with this one (name2), a result row each.
                intent = new Intent(this, ActivityUserHGBoxWASetGuardList.class);
                intent.putExtra("DEVICE", menuItem.key);
                intent.putExtra("GUARD_TYPE", (short) 0x0f);
                break;
        }
        if (intent == null) {
            return super.onContextItemSelected(item);
        }
        startActivityForResult(intent, 0);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -78 and below leave the app, as on the other start pages.
        if (resultCode <= -78) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        foregroundReceiver.register();
        refreshList();
        // The connection is opened on every resume and dropped on every pause.
        NetClient.getInstance().connect(getApplicationContext(), new GuardedConnection.SessionData(), 0, null, connectListener, 2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        foregroundReceiver.unregister();
        NetClient.getInstance().disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settings.close();
    }
}
