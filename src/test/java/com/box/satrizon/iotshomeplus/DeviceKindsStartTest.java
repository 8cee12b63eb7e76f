package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.box.satrizon.netservice.CSTBNetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import app.device.CacheItem;
import app.device.NetClient;
import standin.DeviceStandIn;

/** From the start, against the device stand-in: each device kind it has opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceKindsStartTest {

    private DeviceStandIn standIn;

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DB_FIRST_VER", "20240105").putString("USER_PHONE_NUMBER", "0912345678")
                .putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        standIn = new DeviceStandIn(CSTBNetService.SERVER_ADDRESSES[1]);
        standIn.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        for (int i = 0; i < 10; i++) { // what the screens started settles before they are left
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        StartApp.closeScreens();
        NetClient.getInstance().disconnect();
        standIn.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Activity open(Intent intent) throws InterruptedException {
        assertNotNull(intent);
        Activity screen = StartApp.open(intent);
        for (int i = 0; i < 8; i++) { // the screen asks its box and reads the replies
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        return screen;
    }

    @Test
    public void everyDeviceKindOpensItsScreen() throws Exception {
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> list.getAdapter().getCount() == 32);
        HashSet<Integer> kinds = new HashSet<Integer>();
        ArrayList<CacheItem> devices = NetClient.getInstance().getTasks();
        for (int i = 0; i < devices.size(); i++) {
            CacheItem item = devices.get(i);
            kinds.add((int) item.key.code2);
            assertEquals(1, item.key.flagV);
            list.performItemClick(null, i, i);
            if (item.key.code2 >= 101 && item.key.code2 <= 103 || item.key.code2 == 315) continue; // opened from their box
            Activity screen = open(shadowOf(main).getNextStartedActivity());
            if (screen instanceof ActivityUserOverheaddoor2ConfigPre) { // it hands on to the door's own screen
                screen = open(shadowOf(screen).getNextStartedActivity());
            }
            if (ActivityUserNoBoxMain.moreScreen(item.key) != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                main.onContextItemSelected(new RoboMenuItem(7));
                open(shadowOf(main).getNextStartedActivity());
            }
        }
        assertEquals(29, kinds.size());
    }

    /** The plug switched on at one start is on in the quick control list of the next. */
    @Test
    public void aChangedStateShowsAtTheNextStart() throws Exception {
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        ListView devices = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> devices.getAdapter().getCount() == 32);
        devices.performItemClick(null, 4, 4); // the smart plug
        Activity plug = open(shadowOf(main).getNextStartedActivity());
        ((ToggleButton) plug.findViewById(R.id.togglebtnSwitch_user_smartplug_config)).performClick();
        for (int i = 0; i < 20; i++) { // the switch goes out to the plug
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        NetClient.getInstance().disconnect();

        // The guard box and LC box groups off: their rows read each other's record (issue 15).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("QUICK_CTRL_DEVGROUP_SELECT", 0x4fL).commit();
        Activity page = StartApp.openStartPage(3);
        ListView list = page.findViewById(R.id.listviewMain_user_quickctrldev_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        boolean on = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CacheItem item = (CacheItem) list.getAdapter().getItem(i);
            if (item.key.code2 == 304) on = item.key.extras.visibleFlag;
        }
        assertTrue(on);
    }

    /**
     * On the box's Wi-Fi, the box settings open a LAN link to the box; the guard box then opens
     * over it, and its camera settings, which need both, open.
     */
    @Test
    public void onTheBoxWifiTheLanLinkOpensTheBoxCameraSettings() throws Exception {
        System.setProperty("wifi.ssid", "SK-1001");
        try {
            ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
            ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
            waitFor(() -> list.getAdapter().getCount() == 32);
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // the guard box
            main.onContextItemSelected(new RoboMenuItem(3));
            Activity menu = open(shadowOf(main).getNextStartedActivity());
            menu.findViewById(R.id.btnBoxSetting_user_midway_menu).performClick();
            open(shadowOf(menu).getNextStartedActivity());
            waitFor(() -> NetClient.getInstance().getTasks().get(0).flags == 1);

            main.refreshList();
            list.performItemClick(null, 0, 0);
            Activity box = open(shadowOf(main).getNextStartedActivity());
            box.findViewById(R.id.imgSetup_user_homeguardbox_config).performClick();
            Activity settings = open(shadowOf(box).getNextStartedActivity());
            settings.findViewById(R.id.llayoutCamera_user_homeguardbox_setting).performClick();
            assertEquals(ActivityUserHomeGuardBoxSettingCamera.class.getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.clearProperty("wifi.ssid");
        }
    }
}
