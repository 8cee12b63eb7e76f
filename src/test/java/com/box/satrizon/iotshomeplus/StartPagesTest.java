package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHiCameraManualList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.device.SettingsStore;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartPagesTest {

    @Before
    public void notTheFirstLaunch() {
        // The database import of a first launch is done, so the logo waits 1.6 s, not 10 s.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DB_FIRST_VER", "20240105").commit();
    }

    @Test
    public void startOpensTheStoredPage() throws Exception {
        Activity page = StartApp.openStartPage(3);
        assertTrue(page instanceof ActivityUserQuickCtrlDeviceList);
    }

    @Test
    public void pageSwitchStoresAndOpensThePage() throws Exception {
        new SettingsStore(RuntimeEnvironment.getApplication()).setUserPhoneNumber("0912345678");
        Activity main = StartApp.openStartPage(0);
        main.findViewById(R.id.llayoutChangePage_user_main).performClick();
        ListView pages = (ListView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.listviewMain_dialog_common_listview);
        pages.performItemClick(null, 1, 1);

        assertEquals(ActivityUserHiCameraManualList.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, new SettingsStore(RuntimeEnvironment.getApplication()).getIntReserve01());
        assertTrue(main.isFinishing());
    }
}
