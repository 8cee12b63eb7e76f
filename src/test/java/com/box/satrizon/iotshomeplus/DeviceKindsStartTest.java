package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.next;
import static com.box.satrizon.iotshomeplus.StartApp.settle;
import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashSet;

import app.device.CacheItem;
import app.device.NetClient;

/** From the start, against the device stand-in: each device kind it has opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceKindsStartTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void everyDeviceKindOpensItsScreen() throws Exception {
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> list.getAdapter().getCount() == 35);
        HashSet<Integer> kinds = new HashSet<Integer>();
        ArrayList<CacheItem> devices = NetClient.getInstance().getTasks();
        // The right the server gives each at login (a screen's status reload, e.g. the JuPad panel's of its 433 devices, leaves it out).
        for (CacheItem item : devices) assertEquals(item.key.name, 1, item.key.userRight);
        for (int i = 0; i < devices.size(); i++) {
            CacheItem item = devices.get(i);
            kinds.add((int) item.key.deviceTypeCode);
            list.performItemClick(null, i, i);
            if (item.key.deviceTypeCode >= 101 && item.key.deviceTypeCode <= 103 || item.key.deviceTypeCode == 315) continue; // opened from their box
            Activity screen = next(main);
            if (screen instanceof ActivityUserOverheaddoor2ConfigPre) { // it hands on to the door's own screen
                screen = next(screen);
            }
            if (ActivityUserNoBoxMain.moreScreen(item.key) != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                main.onContextItemSelected(new RoboMenuItem(7));
                next(main);
            }
        }
        assertEquals(30, kinds.size());
    }

    /** The plug switched on at one start is on in the quick control list of the next. */
    @Test
    public void aChangedStateShowsAtTheNextStart() throws Exception {
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        ListView devices = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> devices.getAdapter().getCount() == 35);
        devices.performItemClick(null, StartApp.rowOf(304), StartApp.rowOf(304)); // the smart plug
        Activity plug = next(main);
        ((ToggleButton) plug.findViewById(R.id.togglebtnSwitch_user_smartplug_config)).performClick();
        settle(); // the switch goes out to the plug
        NetClient.getInstance().disconnect();

        // The guard box and LC box groups off: their rows read each other's record.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("QUICK_CTRL_DEVGROUP_SELECT", 0x4fL).commit();
        Activity page = StartApp.openStartPage(3);
        ListView list = page.findViewById(R.id.listviewMain_user_quickctrldev_list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        boolean on = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CacheItem item = (CacheItem) list.getAdapter().getItem(i);
            if (item.key.deviceTypeCode == 304) on = item.key.extras.switchOn;
        }
        assertTrue(on);
    }

    /** Each device reports its version: the shutter's settings (版本) and net info (裝置版本), the repeater's version screen. */
    @Test
    public void versionsShow() throws Exception {
        Activity door = next(StartApp.openDevice(302, false)); // through ActivityUserOverheaddoor2ConfigPre
        door.findViewById(R.id.imgSetup_user_overheaddoor_config).performClick();
        Activity setting = next(door);
        assertEquals("版本：V1.00", ((TextView) setting.findViewById(R.id.txtVersion_user_overheaddoor_setting)).getText().toString());
        setting.findViewById(R.id.txtNetInfo_user_overheaddoor_setting).performClick();
        String info = ((TextView) next(setting).findViewById(R.id.txtVersion_user_aboutapp)).getText().toString();
        assertTrue(info, info.contains("裝置版本：V1.00\n"));
        Activity repeater = StartApp.openDevice(315, true);
        assertEquals("版本：V1.00", ((TextView) repeater.findViewById(R.id.txtVersion_user_common_version)).getText().toString());
    }
}
