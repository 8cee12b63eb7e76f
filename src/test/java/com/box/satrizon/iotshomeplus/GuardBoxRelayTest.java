package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.DoorbellTest.openDevice;
import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.box.satrizon.widget.view.dvr.BaseActivitySplit;

import java.util.function.Predicate;

import app.device.CacheItem;
import app.device.NetClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;


/**
 * The guard boxes' screens from the main page: relays 1 and 3 switched on are on after a new
 * start, the sensors show what the box reports (its door sensor open), and the camera ticked in
 * the box's settings stays ticked and shows on its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class GuardBoxRelayTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** Switches relays 1 and 3 on the box's screen; a new start's screen shows them on. */
    private static void relaysOneAndThreeStayOn(String box) throws Exception {
        ActivityController<? extends Activity> screen = openDevice(box);
        showsTheSensors(screen.get());
        screen.get().findViewById(R.id.togglebtnRelay1_user_homeguardbox_config).performClick();
        screen.get().findViewById(R.id.togglebtnRelay3_user_homeguardbox_config).performClick();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.pause();

        ActivityController<? extends Activity> reopened = openDevice(box);
        Activity again = reopened.get();
        ToggleButton[] relays = {again.findViewById(R.id.togglebtnRelay1_user_homeguardbox_config),
                again.findViewById(R.id.togglebtnRelay2_user_homeguardbox_config),
                again.findViewById(R.id.togglebtnRelay3_user_homeguardbox_config)};
        waitFor(() -> relays[0].isChecked() && relays[2].isChecked());
        assertEquals(false, relays[1].isChecked());
        reopened.pause();
    }

    /** The box reports its door sensor open: sensor 1 red, 2 and 3 green. */
    private static void showsTheSensors(Activity screen) throws Exception {
        int[] ids = {R.id.imgSensor1_user_homeguardbox_config, R.id.imgSensor2_user_homeguardbox_config,
                R.id.imgSensor3_user_homeguardbox_config};
        int[] lamps = {R.drawable.img_item_overheaddoor_redlight, R.drawable.img_item_overheaddoor_greenlight,
                R.drawable.img_item_overheaddoor_greenlight};
        waitFor(() -> {
            for (int i = 0; i < 3; i++) {
                ImageView sensor = screen.findViewById(ids[i]);
                if (sensor.getDrawable() == null || shadowOf(sensor.getDrawable()).getCreatedFromResId() != lamps[i]) return false;
            }
            return true;
        });
    }

    /**
     * On the box's Wi-Fi, 設定 → 攝影機: the camera ticked there is ticked again after a new start,
     * the box keeps its name and its screen shows the camera.
     */
    private static void aCameraTickedStaysLinked(String ssid, int deviceTypeCode, String name, String camera,
            Predicate<BaseActivitySplit> shown) throws Exception {
        ListView rows = cameras(StartApp.openOnTheBoxWifi(ssid, deviceTypeCode));
        assertEquals(camera, ((CacheItem) rows.getAdapter().getItem(0)).key.name);
        rows.performItemClick(null, 0, 0);
        Activity cameras = (Activity) rows.getContext();
        cameras.findViewById(R.id.imgSure_user_overheaddoor2_vsrc_local).performClick();
        waitFor(cameras::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cameras).getResultCode());
        StartApp.closeScreens();

        BaseActivitySplit box = (BaseActivitySplit) StartApp.openOnTheBoxWifi(ssid, deviceTypeCode);
        assertEquals(name, NetClient.getInstance().getTasks().get(StartApp.rowOf(deviceTypeCode)).key.name);
        waitFor(() -> shown.test(box));
        ListView again = cameras(box);
        ImageView tick = again.getAdapter().getView(0, null, again).findViewById(R.id.imgCheck_item_overheaddoor2_vsrc_local);
        assertEquals(R.drawable.img_checkbox2_c, shadowOf(tick.getDrawable()).getCreatedFromResId());
    }

    /** The box's screen's 設定 → 攝影機: its camera list, once it lists the box's camera. */
    private static ListView cameras(Activity box) throws Exception {
        box.findViewById(R.id.imgSetup_user_homeguardbox_config).performClick();
        Activity setting = StartApp.child(box);
        setting.findViewById(R.id.llayoutCamera_user_homeguardbox_setting).performClick();
        ListView rows = StartApp.child(setting).findViewById(R.id.listCamera_user_overheaddoor2_vsrc_local);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        return rows;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the camera list draws its cameras' live pictures
    public void guardBoxKeepsItsCamera() throws Exception {
        aCameraTickedStaysLinked("SK-1001", 306, "Guard box", "Hall camera", box -> box.cameraManager.cameras[0] != null
                && "HICM-000001-SATRZ".equals(box.cameraManager.cameras[0].getUid()) && box.cameraManager.cameras[0].getSnapshot() != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the camera list draws its cameras' live pictures
    public void homeGuardBoxKeepsItsCamera() throws Exception { // its camera's stream (RTSP) plays
        aCameraTickedStaysLinked("SK-1005", 27, "Home guard box", "Garden camera", box -> box.renderer.renders[0].isBufferAvailable());
    }

    /** Turning the phone rebuilds the guard boxes' camera pages; their screens stay usable. */
    @Test
    public void guardBoxScreensTurn() throws Exception {
        for (String box : new String[]{"Home guard box", "Guard box"}) {
            ActivityController<? extends Activity> screen = openDevice(box);
            screen.recreate();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        }
    }

    /** After a turn the home guard box's camera pages, four-way and then single, show its first camera again. */
    @Test
    public void homeGuardBoxPagesKeepTheirCameraOnATurn() throws Exception {
        ActivityController<? extends Activity> screen = openDevice("Home guard box");
        for (int split = 0; split < 2; split++) {
            screen.recreate();
            View first = ((BaseActivitySplit) screen.get()).renderer.renders[0].getView();
            assertTrue("split " + split, first != null && first.getParent() != null);
            screen.get().findViewById(R.id.imgSplitBtn_user_homeguardbox_config).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        screen.pause().stop().destroy();
    }

    @Test
    public void guardBoxWithCamerasKeepsItsRelays() throws Exception {
        relaysOneAndThreeStayOn("Guard box");
    }

    @Test
    public void homeGuardBoxKeepsItsRelays() throws Exception {
        relaysOneAndThreeStayOn("Home guard box");
    }

    /** The home guard box's outside screen, the main page's long-press 'more', shows the same. */
    @Test
    public void homeGuardBoxOutsideShowsItsSensors() throws Exception {
        Activity main = StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> DoorbellTest.row(list, "Home guard box") >= 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, DoorbellTest.row(list, "Home guard box"), 0);
        main.onContextItemSelected(new RoboMenuItem(7));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityUserHomeGuardBoxConfigOutside.class.getName(), open.getComponent().getClassName());
        ActivityController<ActivityUserHomeGuardBoxConfigOutside> outside =
                Robolectric.buildActivity(ActivityUserHomeGuardBoxConfigOutside.class, open).setup();
        showsTheSensors(outside.get());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        outside.pause();
    }
}
