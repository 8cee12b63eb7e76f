package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.DoorbellTest.openDevice;
import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;


/**
 * The guard boxes' screens from the main page: relays 1 and 3 switched on are on after a new
 * start, and the sensors show what the box reports (its door sensor open).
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
