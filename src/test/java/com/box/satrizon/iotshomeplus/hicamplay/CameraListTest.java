package com.box.satrizon.iotshomeplus.hicamplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.netservice.database.IotDeviceDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.util.AppDatabase;

/**
 * The camera list (a start page): adding a camera by UID, and its sync with the web stand-in
 * (stubs/web, started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class CameraListTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("USER_PHONE_NUMBER", "8869" + System.nanoTime()).commit();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    private static Intent next(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void cameraAddedByUidOpensItsLiveView() throws Exception {
        // A camera id the app knows (the table its server sync fills), of the plain kind.
        new IotDeviceDatabase(app).saveCamera(7001L, "HICM-000001-SATRZ", 1);
        ActivityUserHiCameraManualList list = Robolectric.buildActivity(ActivityUserHiCameraManualList.class).setup().get();

        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        Intent toAdd = next(list, ActivityUserHiCameraManualAdd.class);
        ActivityUserHiCameraManualAdd add = Robolectric.buildActivity(ActivityUserHiCameraManualAdd.class, toAdd).setup().get();
        ((EditText) add.findViewById(R.id.editHicamID_user_hicamera_manual_add)).setText("HICM-000001-SATRZ");
        add.findViewById(R.id.imgSure_user_hicamera_manual_add).performClick();
        Intent toName = next(add, ActivityUserHiCameraManualAddC01.class);
        ActivityUserHiCameraManualAddC01 name = Robolectric.buildActivity(ActivityUserHiCameraManualAddC01.class, toName).setup().get();
        ((EditText) name.findViewById(R.id.editName_user_hicamera_manual_add)).setText("door");
        ((EditText) name.findViewById(R.id.editUser_user_hicamera_manual_add)).setText("admin");
        ((EditText) name.findViewById(R.id.editPassword_user_hicamera_manual_add)).setText("admin");
        name.findViewById(R.id.imgSure_user_hicamera_manual_add).performClick();
        shadowOf(add).receiveResult(toName, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        shadowOf(list).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        shadowOf(rows).performItemClick(0);
        Intent live = next(list, ActivityUserHicameraUseLiveScreen.class);
        assertEquals("HICM-000001-SATRZ", live.getStringExtra("HICAM_UID"));
        assertEquals("admin", live.getStringExtra("HICAM_PASSWORD"));
    }

    @Test
    public void cameraKeptByTheWebServiceShowsAfterARestart() throws Exception {
        // A camera added while the service was not reached waits in the list's store (local type 2).
        AppDatabase store = new AppDatabase(app);
        AppDatabase.Camera2 camera = new AppDatabase.Camera2();
        camera.hicamId = "HICM-000002-SATRZ";
        // One camera id per run: the stand-in keeps a bound camera for as long as it runs.
        camera.kitMac = -1L - System.nanoTime();
        camera.nickname = "gate";
        camera.cameraType = 2;
        camera.localType = 2;
        camera.datetime = "2026-12-15 15:40";
        store.saveCamera(camera);

        // The list sends it to the service at start, then drops the waiting copy.
        Robolectric.buildActivity(ActivityUserHiCameraManualList.class).setup();
        idleUntil(() -> store.queryLocalCameras(2) == null);

        // Started again, the list shows it from the service.
        ActivityUserHiCameraManualList again = Robolectric.buildActivity(ActivityUserHiCameraManualList.class).setup().get();
        ListView rows = again.findViewById(R.id.listviewMain_user_common_list);
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        AppDatabase.Camera2 shown = (AppDatabase.Camera2) rows.getAdapter().getItem(0);
        assertEquals("HICM-000002-SATRZ", shown.hicamId);
        assertEquals(1, shown.localType);
    }
}
