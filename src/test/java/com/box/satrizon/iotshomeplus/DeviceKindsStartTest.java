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
import org.robolectric.Robolectric;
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
                .putString("DB_FIRST_VER", "20240105").putString("USER_PHONE_NUMBER", "0912345678").commit();
        standIn = new DeviceStandIn(CSTBNetService.SERVER_ADDRESSES[0]);
        standIn.start();
    }

    @After
    public void tearDown() {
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
        Activity screen = Robolectric.buildActivity(StartApp.classOf(intent), intent).setup().get();
        for (int i = 0; i < 15; i++) { // the screen asks its box and reads the replies
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        return screen;
    }

    @Test
    public void everyDeviceKindOpensItsScreen() throws Exception {
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> list.getAdapter().getCount() == 24);
        HashSet<Integer> kinds = new HashSet<Integer>();
        ArrayList<CacheItem> devices = NetClient.getInstance().getTasks();
        for (int i = 0; i < devices.size(); i++) {
            CacheItem item = devices.get(i);
            kinds.add((int) item.key.code2);
            assertEquals(1, item.key.flagV);
            list.performItemClick(null, i, i);
            if (item.key.code2 >= 101 && item.key.code2 <= 103 || item.key.code2 == 315) continue; // opened from their box
            open(shadowOf(main).getNextStartedActivity());
            if (ActivityUserNoBoxMain.moreScreen(item.key) != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                main.onContextItemSelected(new RoboMenuItem(7));
                open(shadowOf(main).getNextStartedActivity());
            }
        }
        assertEquals(24, kinds.size());
    }

    /** The plug switched on at one start is on in the quick control list of the next. */
    @Test
    public void aChangedStateShowsAtTheNextStart() throws Exception {
        StartApp.openStartPage(0);
        waitFor(() -> NetClient.getInstance().getTasks().size() == 24);
        ActivityUserSmartplugConfig plug = null;
        for (CacheItem item : NetClient.getInstance().getTasks()) {
            if (item.key.code2 == 304) {
                plug = (ActivityUserSmartplugConfig) open(new Intent(RuntimeEnvironment.getApplication(), ActivityUserSmartplugConfig.class)
                        .putExtra("DEVICE", item.key).putExtra("NODE", item.payload).putExtra("KIND", item.flags));
            }
        }
        ((ToggleButton) plug.findViewById(R.id.togglebtnSwitch_user_smartplug_config)).performClick();
        Thread.sleep(300);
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
}
