package com.box.satrizon.iotshomeplus.hicamplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.box.satrizon.iotshomeplus.ActivityQRScan;
import com.box.satrizon.iotshomeplus.QRScanTest;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.StartApp;
import com.box.satrizon.iotshomeplus.hicam.ActivityUserHicameraAddLanSearch;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.velrevia.control.HiCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.device.SettingsStore;
import app.util.AppDatabase;

/**
 * The camera list (start page 2): adding a camera by UID, QR picture and LAN search, and its sync
 * with the web stand-in (stubs/web, started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraListTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("USER_PHONE_NUMBER", "8869" + System.nanoTime()).commit();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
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

    private Intent toAdd, toName;

    /** The add screen, opened from the camera list (start page 2). */
    private ActivityUserHiCameraManualAdd addScreen(Activity list) {
        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        toAdd = next(list, ActivityUserHiCameraManualAdd.class);
        return Robolectric.buildActivity(ActivityUserHiCameraManualAdd.class, toAdd).setup().get();
    }

    private static void typeId(Activity add, String id) {
        ((EditText) add.findViewById(R.id.editHicamID_user_hicamera_manual_add)).setText(id);
        add.findViewById(R.id.imgSure_user_hicamera_manual_add).performClick();
    }

    /** The name screen the add screen opened, filled in and confirmed. */
    private ActivityUserHiCameraManualAddC01 nameScreen(Activity add, String password) throws Exception {
        idleUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
        toName = next(add, ActivityUserHiCameraManualAddC01.class);
        ActivityUserHiCameraManualAddC01 name = Robolectric.buildActivity(ActivityUserHiCameraManualAddC01.class, toName).setup().get();
        ((EditText) name.findViewById(R.id.editName_user_hicamera_manual_add)).setText("door");
        ((EditText) name.findViewById(R.id.editUser_user_hicamera_manual_add)).setText("admin");
        ((EditText) name.findViewById(R.id.editPassword_user_hicamera_manual_add)).setText(password);
        name.findViewById(R.id.imgSure_user_hicamera_manual_add).performClick();
        return name;
    }

    /** Once the screens have left their cameras (uninit), the camera SDK is torn down. */
    @Test
    public void theCameraSdkIsTornDownAfterUninit() throws Exception {
        HiCamManager cameras = HiCamManager.getInstance();
        cameras.init(app);
        idleUntil(cameras::isInit);
        cameras.uninit();
        idleUntil(() -> !cameras.isInit());
    }

    @Test
    public void cameraAddedByUidSyncsSoAFreshInstallListsIt() throws Exception {
        Activity list = StartApp.openStartPage(2);
        ActivityUserHiCameraManualAdd add = addScreen(list);
        typeId(add, "HICM-0000002SATRZ");
        assertEquals("請輸入合法序號", ShadowToast.getTextOfLatestToast());

        // The company camera of the bundled list connects first, then is bound on the web service.
        typeId(add, "HICM-000002-SATRZ");
        ActivityUserHiCameraManualAddC01 name = nameScreen(add, "");
        idleUntil(name::isFinishing);
        assertEquals("設定成功", ShadowToast.getTextOfLatestToast());

        // A fresh install, signed in to the same account, lists it from the service.
        String account = new SettingsStore(app).getUserPhoneNumber();
        for (String db : app.databaseList())
            app.deleteDatabase(db);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putString("USER_PHONE_NUMBER", account).commit();
        Activity fresh = StartApp.openStartPage(2);
        ListView rows = fresh.findViewById(R.id.listviewMain_user_common_list);
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        AppDatabase.Camera2 shown = (AppDatabase.Camera2) rows.getAdapter().getItem(0);
        assertEquals("HICM-000002-SATRZ", shown.hicamId);
        assertEquals("door", shown.nickname);

        // Its live view plays each time it is opened (the first open sets the camera's login).
        for (int open = 1; open <= 3; open++) {
            shadowOf(rows).performItemClick(0);
            ActivityController<ActivityUserHicameraUseLiveScreen> live = Robolectric.buildActivity(
                    ActivityUserHicameraUseLiveScreen.class, next(fresh, ActivityUserHicameraUseLiveScreen.class)).setup();
            idleUntil(() -> HiCamManager.getInstance().camera != null && HiCamManager.getInstance().camera.getSnapshot() != null
                    && !ShadowDialog.getLatestDialog().isShowing());
            // It keeps playing while watched (3 s; the screen moves the login to its default after 2 s).
            HiCamera playing = HiCamManager.getInstance().camera;
            for (int i = 0; i < 100; i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
                assertEquals("open " + open, 4, playing.getConnectState());
                assertSame(playing, HiCamManager.getInstance().camera);
                assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
            }
            live.pause().stop().destroy();
        }
    }

    @Test
    public void cameraReadFromAQrPictureIsAddedAndOpensItsLiveView() throws Exception {
        Activity list = StartApp.openStartPage(2);
        ActivityUserHiCameraManualAdd add = addScreen(list);
        add.findViewById(R.id.btnQR_user_hicamera_manual_add).performClick();
        Intent toScan = next(add, ActivityQRScan.class);
        ActivityQRScan scan = QRScanTest.scan("HICM-000001-SATRZ", toScan);
        shadowOf(add).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        add.findViewById(R.id.imgSure_user_hicamera_manual_add).performClick();

        ActivityUserHiCameraManualAddC01 name = nameScreen(add, "");
        assertEquals("請輸入有效的帳號密碼", ShadowToast.getTextOfLatestToast());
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
    public void cameraFoundByLanSearchFillsTheAddScreen() throws Exception {
        ActivityUserHiCameraManualAdd add = addScreen(StartApp.openStartPage(2));
        add.findViewById(R.id.btnLanSearch_user_hicamera_manual_add).performClick();
        Intent toSearch = next(add, ActivityUserHicameraAddLanSearch.class);
        // The search adds what it finds on its own thread and tells the list on the UI thread: the
        // screen is shown once the search has added both cameras, as a real search's answers take
        // longer than the first drawing.
        ActivityController<ActivityUserHicameraAddLanSearch> searching = Robolectric.buildActivity(ActivityUserHicameraAddLanSearch.class, toSearch).create();
        ListView found = searching.get().findViewById(R.id.listviewMain_user_common_list);
        idleUntil(() -> found.getAdapter().getCount() == 2);
        ActivityUserHicameraAddLanSearch search = searching.start().postCreate(null).resume().visible().get();
        shadowOf(found).performItemClick(0);
        shadowOf(add).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        add.findViewById(R.id.imgSure_user_hicamera_manual_add).performClick();
        ActivityUserHiCameraManualAddC01 name = nameScreen(add, "admin");
        assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
        assertEquals("HICM-000001-SATRZ", ((AppDatabase.Camera2) shadowOf(name).getResultIntent().getSerializableExtra("DATA_CAM")).hicamId);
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
