package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;


import app.device.NetClient;

/** The shutter door's jobs, from the start against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class Overheaddoor2JobsTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @After
    public void tearDown() {
        // The screens opened are left, so their threads and the door's camera stop.
        for (org.robolectric.android.controller.ActivityController<? extends Activity> screen : shown.values()) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already left
            }
        }
        shown.clear();
    }

    private static final java.util.HashMap<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> shown = new java.util.HashMap<>();

    /** The screen the activity started last, built and shown; the one left behind pauses first. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (shown.containsKey(from)) shown.get(from).pause();
        else androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        org.robolectric.android.controller.ActivityController<? extends Activity> c =
                Robolectric.buildActivity(StartApp.classOf(next[0]), next[0]).setup();
        shown.put(c.get(), c);
        return (T) c.get();
    }

    /** The finished screen hands its result to the one below, which shows again. */
    static void back(Activity child, Activity parent) throws InterruptedException {
        waitFor(child::isFinishing);
        shown.get(child).pause();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shown.get(parent).resume();
        shown.remove(child).stop().destroy();
        settle();
    }

    /** Waits until the screen's connection is up and the door's status had time to come. */
    static void settle() throws InterruptedException {
        waitFor(NetClient.getInstance()::isConnected);
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ActivityUserOverheaddoor2Config openDoor() throws Exception {
        return openDoor("Shutter door");
    }

    /** From the start: the main page lists the door; a tap opens its screen with its status. */
    static <T extends Activity> T openDoor(String name) throws Exception {
        return openDoor(name, false);
    }

    /** The same, on the box's Wi-Fi (lan): the box settings from the row's long press open the LAN link first. */
    static <T extends Activity> T openDoor(String name, boolean lan) throws Exception {
        Activity main = StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i).toString().endsWith(name)) at[0] = i;
            return at[0] >= 0;
        });
        if (lan) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, at[0], at[0]);
            main.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(3));
            Activity menu = next(main);
            menu.findViewById(R.id.btnBoxSetting_user_midway_menu).performClick();
            next(menu);
            waitFor(() -> NetClient.getInstance().getTasks().get(at[0]).flags == 1);
            ((ActivityUserNoBoxMain) main).refreshList();
        }
        list.performItemClick(null, at[0], at[0]);
        T door = next(next(main));
        settle();
        return door;
    }

    /** The door's settings screen (gear), and leaving it with its changes applied. */
    static ActivityUserOverheaddoor2Setting openSettings(ActivityUserOverheaddoor2Config door) throws Exception {
        door.findViewById(R.id.imgSetup_user_overheaddoor_config).performClick();
        ActivityUserOverheaddoor2Setting setting = next(door);
        settle();
        return setting;
    }

    static void apply(ActivityUserOverheaddoor2Setting setting) throws Exception {
        setting.onBackPressed();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(setting::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
    }

    /** A child screen of the door's settings, opened from its button. */
    static <T extends Activity> T child(Activity setting, int button) throws Exception {
        setting.findViewById(button).performClick();
        return next(setting);
    }

    static android.widget.TextView text(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * The door's settings and those of its setting screens are kept by the door and shown again
     * after a new start: relay names and reset (SettingRelay), sensor names (SettingSensor), a sensor's relay link and delay (SetLink), reverse and horizontal mode and
     * the place picked on the map (靠近開門, 0xca). A name over 32 bytes is cut.
     */
    @Test
    public void settingScreensReadBack() throws Exception {
        String tooLong = "0123456789012345678901234567890123456789", cut = tooLong.substring(0, 32);
        ActivityUserOverheaddoor2Setting setting = openSettings(openDoor());
        ActivityUserOverheaddoor2SettingRelay relay = child(setting, R.id.btnSetRelay_user_overheaddoor_setting);
        text(relay, R.id.editR1Name_user_overheaddoor_setting_relay).setText("Garage light");
        text(relay, R.id.editR2Name_user_overheaddoor_setting_relay).setText(tooLong);
        ((android.widget.Spinner) relay.findViewById(R.id.spinnerR2Reset_user_overheaddoor_setting_relay)).setSelection(3);
        relay.onBackPressed();
        back(relay, setting);
        ActivityUserOverheaddoor2SettingSensor sensor = child(setting, R.id.btnSetSensor_user_overheaddoor_setting);
        text(sensor, R.id.editS1Name_user_overheaddoor_setting_sensor).setText("Garage door");
        text(sensor, R.id.editS3Name_user_overheaddoor_setting_sensor).setText(tooLong);
        sensor.onBackPressed();
        back(sensor, setting);
        ActivityUserOverheaddoor2SetLink link = child(setting, R.id.btnSetLink_user_overheaddoor_setting);
        ((android.widget.CheckBox) link.findViewById(R.id.chkS2Enable_user_overheaddoor_setlink)).setChecked(true);
        ((android.widget.Spinner) link.findViewById(R.id.spinnerS2Relay1_user_overheaddoor_setlink)).setSelection(1);
        ((android.widget.Spinner) link.findViewById(R.id.spinnerS2Relay1Delaytime_user_overheaddoor_setlink)).setSelection(4);
        link.onBackPressed();
        back(link, setting);
        setting.findViewById(R.id.tbtnReverseUD_user_overheaddoor_setting).performClick();
        ((android.widget.Spinner) setting.findViewById(R.id.spinnerHorizontal_user_overheaddoor_setting)).setSelection(1);
        ActivityUserGoogleMap map = child(setting, R.id.btnNear2_user_overheaddoor_setting);
        map.findViewById(R.id.btnOK_googlemap).performClick();
        back(map, setting);
        apply(setting);

        ActivityUserOverheaddoor2Config door = openDoor();
        assertEquals("Garage door", text(door, R.id.txtSensor1_user_overheaddoor_config).getText().toString());
        setting = openSettings(door);
        assertEquals("25.033671°N 121.564427°E", text(setting, R.id.txtNear2_user_overheaddoor_setting).getText().toString());
        assertTrue(((android.widget.ToggleButton) setting.findViewById(R.id.tbtnReverseUD_user_overheaddoor_setting)).isChecked());
        assertEquals(1, ((android.widget.Spinner) setting.findViewById(R.id.spinnerHorizontal_user_overheaddoor_setting)).getSelectedItemPosition());
        relay = child(setting, R.id.btnSetRelay_user_overheaddoor_setting);
        assertEquals("Garage light", text(relay, R.id.editR1Name_user_overheaddoor_setting_relay).getText().toString());
        assertEquals(cut, text(relay, R.id.editR2Name_user_overheaddoor_setting_relay).getText().toString());
        assertEquals(3, ((android.widget.Spinner) relay.findViewById(R.id.spinnerR2Reset_user_overheaddoor_setting_relay)).getSelectedItemPosition());
        relay.onBackPressed();
        back(relay, setting);
        sensor = child(setting, R.id.btnSetSensor_user_overheaddoor_setting);
        assertEquals(cut, text(sensor, R.id.editS3Name_user_overheaddoor_setting_sensor).getText().toString());
        sensor.onBackPressed();
        back(sensor, setting);
        link = child(setting, R.id.btnSetLink_user_overheaddoor_setting);
        assertTrue(((android.widget.CheckBox) link.findViewById(R.id.chkS2Enable_user_overheaddoor_setlink)).isChecked());
        assertEquals(1, ((android.widget.Spinner) link.findViewById(R.id.spinnerS2Relay1_user_overheaddoor_setlink)).getSelectedItemPosition());
        assertEquals(4, ((android.widget.Spinner) link.findViewById(R.id.spinnerS2Relay1Delaytime_user_overheaddoor_setlink)).getSelectedItemPosition());
    }

    /**
     * The sensors and the relay action of arming (Guard, GuardSensor, GuardRelay) are kept; up and
     * down exclude each other. A sensor's notify switch changed on its own is kept too.
     */
    @Test
    public void guardSettingsReadBack() throws Exception {
        ActivityUserOverheaddoor2Setting setting = openSettings(openDoor());
        setting.findViewById(R.id.btnGuard_user_overheaddoor_setting).performClick();
        ActivityUserOverheaddoor2Guard guard = next(setting);
        settle();
        guard.findViewById(R.id.btnSetSensor_user_overheaddoor_guard).performClick();
        ActivityUserOverheaddoor2GuardSensor sensors = next(guard);
        sensors.findViewById(R.id.chkS01_user_overheaddoor_guard_sensor).performClick();
        sensors.findViewById(R.id.chkS03_user_overheaddoor_guard_sensor).performClick();
        sensors.onBackPressed();
        back(sensors, guard);
        settle();
        guard.findViewById(R.id.btnSetRelay_user_overheaddoor_guard).performClick();
        ActivityUserOverheaddoor2GuardRelay relays = next(guard);
        relays.findViewById(R.id.chkR02_user_overheaddoor_guard_relay).performClick();
        relays.findViewById(R.id.chkUp_user_overheaddoor_guard_relay).performClick();
        relays.findViewById(R.id.chkDown_user_overheaddoor_guard_relay).performClick();
        relays.onBackPressed();
        back(relays, guard);
        settle();
        guard.onBackPressed();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(guard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(guard).getResultCode());
        back(guard, setting);
        // A notify switch changed on its own is sent too.
        ActivityUserOverheaddoor2SettingSensor notify = child(setting, R.id.btnSetSensor_user_overheaddoor_setting);
        ((android.widget.ToggleButton) notify.findViewById(R.id.togglebtnS2Notify_user_overheaddoor_setting_sensor)).setChecked(true);
        notify.onBackPressed();
        back(notify, setting);
        apply(setting);

        setting = openSettings(openDoor());
        notify = child(setting, R.id.btnSetSensor_user_overheaddoor_setting);
        assertTrue(((android.widget.ToggleButton) notify.findViewById(R.id.togglebtnS2Notify_user_overheaddoor_setting_sensor)).isChecked());
        notify.onBackPressed();
        back(notify, setting);
        setting.findViewById(R.id.btnGuard_user_overheaddoor_setting).performClick();
        guard = next(setting);
        guard.findViewById(R.id.btnSetSensor_user_overheaddoor_guard).performClick();
        sensors = next(guard);
        assertTrue(((android.widget.CheckBox) sensors.findViewById(R.id.chkS01_user_overheaddoor_guard_sensor)).isChecked());
        assertTrue(!((android.widget.CheckBox) sensors.findViewById(R.id.chkS02_user_overheaddoor_guard_sensor)).isChecked());
        assertTrue(((android.widget.CheckBox) sensors.findViewById(R.id.chkS03_user_overheaddoor_guard_sensor)).isChecked());
        sensors.onBackPressed();
        back(sensors, guard);
        guard.findViewById(R.id.btnSetRelay_user_overheaddoor_guard).performClick();
        relays = next(guard);
        assertTrue(((android.widget.CheckBox) relays.findViewById(R.id.chkR02_user_overheaddoor_guard_relay)).isChecked());
        assertTrue(!((android.widget.CheckBox) relays.findViewById(R.id.chkUp_user_overheaddoor_guard_relay)).isChecked());
        assertTrue(((android.widget.CheckBox) relays.findViewById(R.id.chkDown_user_overheaddoor_guard_relay)).isChecked());
    }
    /** A list screen's rows once the door's reply has come. */
    static android.widget.ListAdapter rows(Activity list, int count) throws InterruptedException {
        ListView view = list.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> view.getAdapter().getCount() == count);
        return view.getAdapter();
    }

    /** Leaves a list screen with its changes sent; the door acknowledges them. */
    static void save(Activity list) throws InterruptedException {
        list.onBackPressed();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    static void delete(Activity list, int position) {
        list.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    static Activity scheduleList(boolean notify) throws Exception {
        ActivityUserOverheaddoor2Setting setting = openSettings(openDoor());
        if (notify) {
            setting.findViewById(R.id.btnScheduleNotify_user_overheaddoor_setting).performClick();
        } else {
            setting.findViewById(R.id.btnSchedule_user_overheaddoor_setting).performClick();
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            Activity menu = next(setting);
            // Its own two choices only: the common menu's other buttons stay hidden.
            for (int other : new int[] {R.id.btnMenu03_user_common_menu, R.id.btnMenu04_user_common_menu,
                    R.id.btnMenu05_user_common_menu, R.id.btnMenu06_user_common_menu}) {
                assertFalse(menu.findViewById(other).isShown());
            }
            menu.findViewById(R.id.btnMenu01_user_common_menu).performClick();
            setting = null;
            Activity list = next(menu);
            settle();
            return list;
        }
        Activity list = next(setting);
        settle();
        return list;
    }

    /** A relay schedule and a notify schedule are kept by the door, listed again, and deleted. */
    @Test
    public void schedulesAreKeptAndDeleted() throws Exception {
        for (boolean notify : new boolean[] {false, true}) {
            Activity list = scheduleList(notify);
            rows(list, 0);
            list.findViewById(R.id.imgTool3_user_common_list).performClick();
            Activity setup = next(list);
            ((android.widget.EditText) setup.findViewById(R.id.editName_user_overheaddoor_schedule2_setup)).setText(notify ? "Night watch" : "Morning");
            setup.findViewById(R.id.llayoutStartTime_user_overheaddoor_schedule2_setup).performClick();
            android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            time.updateTime(7, 30);
            time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            setup.findViewById(R.id.imgSetup_user_overheaddoor_schedule2_setup).performClick();
            back(setup, list);
            save(list);

            list = scheduleList(notify);
            android.widget.ListAdapter kept = rows(list, 1);
            android.view.View row = kept.getView(0, null, null);
            assertEquals(notify ? "Night watch" : "Morning", ((android.widget.TextView) row.findViewById(R.id.txtName_item_overheaddoor2_schedule2)).getText().toString());
            delete(list, 0);
            save(list);

            rows(scheduleList(notify), 0);
        }
    }
    /**
     * Two notify entries added and saved at once close the list and are listed again. The save
     * comes as the list's first wait (for the door's list, 8 s, long over) would run out, and the
     * door's answers take a moment: that wait's timer no longer ends the save's in 回應逾時.
     */
    @Test
    public void twoNotifyEntriesSavedAtOnceReadBack() throws Exception {
        ActivityUserOverheaddoor2Setting setting = openSettings(openDoor());
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        setting.findViewById(R.id.btnScheduleNotify_user_overheaddoor_setting).performClick();
        Activity list = next(setting);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != before); // it asks the door, its 8 s wait shown
        long asked = System.currentTimeMillis();
        rows(list, 0);
        for (String name : new String[] {"Morning", "Night"}) {
            list.findViewById(R.id.imgTool3_user_common_list).performClick();
            Activity setup = next(list);
            ((android.widget.EditText) setup.findViewById(R.id.editName_user_overheaddoor_schedule2_setup)).setText(name);
            setup.findViewById(R.id.imgSetup_user_overheaddoor_schedule2_setup).performClick();
            back(setup, list);
        }
        while (System.currentTimeMillis() < asked + 7500) settle();
        list.onBackPressed();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the save starts
        Thread.sleep(Math.max(0, asked + 8500 - System.currentTimeMillis())); // the door's answers wait on the main looper
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        android.widget.ListAdapter kept = rows(scheduleList(true), 2);
        for (int i = 0; i < 2; i++)
            assertEquals(i == 0 ? "Morning" : "Night", ((android.widget.TextView) kept.getView(i, null, null)
                    .findViewById(R.id.txtName_item_overheaddoor2_schedule2)).getText().toString());
    }
    /**
     * Up, stop and down are kept in the door's history, which lists them with the user who gave
     * them, and the alarm the stand-in recorded at its start (yesterday) by the door's sensor.
     */
    @Test
    public void historyListsTheCommandsJustGiven() throws Exception {
        ActivityUserOverheaddoor2Config door = openDoor();
        for (int button : new int[] {R.id.imgUp_user_overheaddoor_config, R.id.imgPause_user_overheaddoor_config, R.id.imgDown_user_overheaddoor_config}) {
            door.findViewById(button).performClick();
            settle();
        }
        door.findViewById(R.id.imgHistory_user_overheaddoor_config).performClick();
        ActivityUserOverheaddoor2History history = next(door);
        ListView rows = history.findViewById(R.id.lstHistory_user_overheaddoor_history);
        waitFor(() -> rows.getAdapter().getCount() == 4);
        java.util.Map<String, String> events = new java.util.HashMap<>();
        for (int i = 0; i < 4; i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            events.put(((android.widget.TextView) row.findViewById(R.id.txtEvent_historylist)).getText().toString(),
                    ((android.widget.TextView) row.findViewById(R.id.txtBy_historylist)).getText().toString());
        }
        assertEquals(java.util.Map.of(history.getString(R.string.notify_system_rollershutter_dooropen), "0912345678",
                history.getString(R.string.notify_system_rollershutter_doorstop), "0912345678",
                history.getString(R.string.notify_system_rollershutter_doorclose), "0912345678", "發生警報", "Garage door"), events);
    }
    /**
     * The door's linked camera shows its live picture on the door's screen; the history row of
     * yesterday's alarm (the stand-in records it at its start), which the camera recorded, plays its clip.
     */
    @Test
    public void linkedCameraShowsLiveAndAnAlarmRowPlaysItsClip() throws Exception {
        ActivityUserOverheaddoor2Config door = openDoor();
        waitFor(() -> com.box.satrizon.iotshomeplus.utility.HiCamManager.getInstance().camera != null
                && com.box.satrizon.iotshomeplus.utility.HiCamManager.getInstance().camera.getSnapshot() != null);
        // The live picture has room: its container gives the monitor view a height.
        android.view.ViewGroup video = door.findViewById(R.id.llayoutVideo_user_overheaddoor_config);
        waitFor(() -> video.getChildCount() > 0 && video.getChildAt(0).getHeight() > 0);
        // With its camera linked the add-video button hides, and its word with it.
        android.view.View tools = door.findViewById(R.id.llayoutIntraTool_user_overheaddoor_config);
        waitFor(() -> StartApp.texts(tools, new java.util.ArrayList<>()).equals(java.util.Arrays.asList("上", "停", "下")));

        door.findViewById(R.id.imgHistory_user_overheaddoor_config).performClick();
        ActivityUserOverheaddoor2History history = next(door);
        ListView rows = history.findViewById(R.id.lstHistory_user_overheaddoor_history);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("發生警報", ((android.widget.TextView) row.findViewById(R.id.txtEvent_historylist)).getText().toString());
        Intent[] play = new Intent[1];
        waitFor(() -> {
            shadowOf(rows).performItemClick(0);
            return (play[0] = shadowOf(history).peekNextStartedActivity()) != null;
        });
        com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHicameraUsePlaybackPlay clip = next(history);
        android.widget.SeekBar position = clip.findViewById(R.id.seekbarPos_user_hicamera_use_playback_play);
        waitFor(() -> position.getProgress() > 0);
    }
    /** The history asks the door's camera up to the end of the last day: a day picked is asked of the camera, which lists its three recordings; its other list commands are read too. */
    @Test
    public void historyAsksTheLinkedCameraForWholeDays() throws Exception {
        ActivityUserOverheaddoor2Config door = openDoor();
        door.findViewById(R.id.imgHistory_user_overheaddoor_config).performClick();
        ActivityUserOverheaddoor2History history = next(door);
        SecurityBoxTest.aDayPickedListsItsRecordings(history, () -> history.camera, () -> history.playbackList.size());
    }
    /** The door's history screen, opened with its screen's device, once it lists count rows: their events. */
    static java.util.List<String> history(Activity door, int count) throws InterruptedException {
        door.startActivity(new Intent(door, ActivityUserOverheaddoor2History.class).putExtras(door.getIntent()));
        ActivityUserOverheaddoor2History history = next(door);
        ListView rows = history.findViewById(R.id.lstHistory_user_overheaddoor_history);
        waitFor(() -> rows.getAdapter().getCount() == count);
        java.util.List<String> events = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++)
            events.add(((android.widget.TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.txtEvent_historylist)).getText().toString());
        return events;
    }

    /**
     * The roll-up door's one button (a pulse: the door moves up) and the curtain's up and down are
     * carried out: after a new start each door's history lists its moves. (Their screens have no
     * history button; their history screen opens as the shutter's does.)
     */
    @Test
    public void doorVariantsMoveAndShowIt() throws Exception {
        Activity rollUp = openDoor("Roll-up door");
        rollUp.findViewById(R.id.imgPause_user_overheaddoor_config).performClick();
        settle();
        Activity curtain = openDoor("Curtain");
        curtain.findViewById(R.id.imgUp_user_overheaddoor_config).performClick();
        settle();
        curtain.findViewById(R.id.imgDown_user_overheaddoor_config).performClick();
        settle();

        String up = rollUp.getString(R.string.notify_system_rollershutter_dooropen), down = rollUp.getString(R.string.notify_system_rollershutter_doorclose);
        assertEquals(java.util.Arrays.asList(up), history(openDoor("Roll-up door"), 1));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(up, down)), new java.util.HashSet<>(history(openDoor("Curtain"), 2)));
    }

    /**
     * The gate's portrait screen shows its title row first and one 停, its one button (control mode
     * 2): a press moves the gate, the next stops it (the button shown held), the next moves it back
     * and the next stops it. After a new start the gate shows it held, on the screen with its other
     * controls below its video (a quarter of the screen high at least), and its history lists the
     * four presses.
     */
    @Test
    public void gateButtonMovesAndStopsIt() throws Exception {
        Activity gate = openDoor("Gate");
        java.util.List<String> shown = shown(gate.getWindow().getDecorView(), new java.util.ArrayList<>());
        assertEquals("返回", shown.get(0));
        assertEquals(1, java.util.Collections.frequency(shown, "返回"));
        assertEquals(1, java.util.Collections.frequency(shown, "停"));
        android.widget.ImageView stop = gate.findViewById(R.id.imgPause_user_overheaddoor_config);
        for (boolean held : new boolean[] {false, true, false, true}) {
            stop.performClick();
            settle();
            waitFor(() -> held(stop) == held);
        }
        gate = openDoor("Gate");
        android.widget.ImageView again = gate.findViewById(R.id.imgPause_user_overheaddoor_config);
        waitFor(() -> held(again));
        android.view.View video = gate.findViewById(R.id.rlayoutVideoTop_user_overheaddoor_config), bottom = gate.findViewById(R.id.llayoutBottomTool_user_overheaddoor_config);
        android.graphics.Rect seen = new android.graphics.Rect();
        assertTrue(video.getHeight() * 4 >= video.getRootView().getHeight());
        assertTrue(again.getGlobalVisibleRect(seen) && seen.height() == again.getHeight() && bottom.getGlobalVisibleRect(seen) && seen.height() == bottom.getHeight());
        String up = gate.getString(R.string.notify_system_rollershutter_dooropen), halt = gate.getString(R.string.notify_system_rollershutter_doorstop);
        java.util.List<String> presses = history(gate, 4);
        java.util.Collections.sort(presses); // given within a second or two, their rows' order is not kept
        java.util.List<String> expected = java.util.Arrays.asList(up, halt, gate.getString(R.string.notify_system_rollershutter_doorclose), halt);
        java.util.Collections.sort(expected);
        assertEquals(expected, presses);
    }

    /**
     * Turned sideways (Android makes the screen anew), the gate's video fills the screen with its
     * landscape 停 on it: tapped there twice, the gate moves and then stops, held, at the stand-in,
     * as a new start shows.
     */
    @Test
    public void gateTurnedSidewaysKeepsItsStopOnScreen() throws Exception {
        Activity gate = openDoor("Gate");
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        gate = shown.get(gate).configurationChange().visible().get();
        settle();
        android.widget.ImageView stop = gate.findViewById(R.id.imgPauseLand_user_overheaddoor_config);
        android.graphics.Rect seen = new android.graphics.Rect();
        assertTrue(gate.findViewById(R.id.llayoutVideo_user_overheaddoor_config).getGlobalVisibleRect(seen));
        assertTrue(stop.getGlobalVisibleRect(seen) && seen.height() == stop.getHeight());
        for (int press = 0; press < 2; press++) {
            for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
                gate.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, seen.centerX(), seen.centerY(), 0));
            settle();
        }
        waitFor(() -> held(stop));
        android.widget.ImageView again = openDoor("Gate").findViewById(R.id.imgPauseLand_user_overheaddoor_config);
        waitFor(() -> held(again));
    }

    static boolean held(android.widget.ImageView stop) {
        return shadowOf(stop.getDrawable()).getCreatedFromResId() == R.drawable.selector_item_button_overhead_stop_press;
    }

    /** The words a person sees on a screen, top to bottom. */
    static java.util.List<String> shown(android.view.View v, java.util.List<String> out) {
        CharSequence word = StartApp.word(v);
        if (word != null && word.length() > 0 && v.isShown()) out.add(word.toString());
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            shown(((android.view.ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * On the box's Wi-Fi the shutter's 影像 lists its box's camera, checked while it is linked;
     * unlinked there, it is unchecked after a new start, and linked again it shows on the door's
     * screen after the next.
     */
    @Test
    public void cameraIsLinkedFromTheDoorsVideoScreen() throws Exception {
        for (boolean linked : new boolean[] {true, false}) {
            System.setProperty("wifi.ssid", "SK-1002"); // the camera screen needs the box's Wi-Fi and LAN link
            ActivityUserOverheaddoor2Config door = openDoor("Shutter door", true);
            System.clearProperty("wifi.ssid");
            door.findViewById(R.id.imgAddV_user_overheaddoor_config).performClick();
            Activity cameras = next(door);
            ListView list = cameras.findViewById(R.id.listCamera_user_overheaddoor2_vsrc_local);
            waitFor(() -> list.getAdapter().getCount() == 1);
            app.device.DeviceRecord camera = ((app.device.CacheItem) list.getAdapter().getItem(0)).key;
            assertEquals("Door camera", camera.name);
            assertEquals(linked ? 1 : 0, camera.counter);
            list.performItemClick(null, 0, 0);
            cameras.findViewById(R.id.imgSure_user_overheaddoor2_vsrc_local).performClick();
            waitFor(cameras::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(cameras).getResultCode());
        }
        ActivityUserOverheaddoor2Config door = openDoor();
        assertEquals("Door camera", door.cameraDevice.name);
        waitFor(() -> com.box.satrizon.iotshomeplus.utility.HiCamManager.getInstance().camera != null
                && com.box.satrizon.iotshomeplus.utility.HiCamManager.getInstance().camera.getSnapshot() != null);
    }

    /** On the box's Wi-Fi, a long press on the shutter's video opens the camera settings. */
    @Test
    public void longPressOnTheVideoOpensTheCameraSettings() throws Exception {
        System.setProperty("wifi.ssid", "SK-1002");
        ActivityUserOverheaddoor2Config door = openDoor("Shutter door", true);
        System.clearProperty("wifi.ssid");
        door.findViewById(R.id.rlayoutVideoTop_user_overheaddoor_config).performLongClick();
        assertEquals(ActivityUserHomeGuardBoxSettingCamera.class, StartApp.classOf(shadowOf(door).getNextStartedActivity()));
    }

    /** A wireless sensor deleted from the 433 door's accessory list (long press, 刪除, on the LAN link) is gone after a new start. */
    @Test
    public void wirelessSensorDeletedStaysDeleted() throws Exception {
        for (int left : new int[] {1, 0}) {
            System.setProperty("wifi.ssid", "SK-1002");
            ActivityUserOverheaddoor2Config door = openDoor("Smart door", true);
            System.clearProperty("wifi.ssid");
            door.findViewById(R.id.imgAcc_user_overheaddoor_config).performClick();
            Activity accessories = next(door);
            android.widget.ExpandableListView groups = accessories.findViewById(R.id.expandlistDevice_user_overheaddoor2_expandlist433);
            waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(0) == left + 1);
            assertEquals("Hall PIR", ((android.widget.TextView) groups.getExpandableListAdapter().getChildView(0, left, false, null, groups)
                    .findViewById(R.id.txtDeviceName_item_dev_hgboxwa_sensor)).getText().toString());
            if (left == 0) return;
            accessories.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1) { // 刪除 on the window contact
                @Override
                public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                    return new android.widget.ExpandableListView.ExpandableListContextMenuInfo(null,
                            android.widget.ExpandableListView.getPackedPositionForChild(0, 0), 0);
                }
            });
            StartApp.answer(accessories.getString(R.string.dialog_content_deletesensor));
            settle();
        }
    }

    /** The RS+WA door box (318) lists the accessories the stand-in's box has, and under 中繼器 its repeater. */
    @Test
    public void doorBoxListsItsAccessories() throws Exception {
        Activity main = StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i).toString().endsWith("RSWA box")) at[0] = i;
            return at[0] >= 0;
        });
        list.performItemClick(null, at[0], at[0]);
        Activity box = next(main);
        settle();
        box.findViewById(R.id.imgSensorlight1_user_overheaddoor_config).performClick();
        ActivityUserOverheaddoor2RSWAACCExpandList accessories = next(box);
        settle();
        android.widget.ExpandableListView groups = accessories.findViewById(R.id.expandlistDevice_user_overheaddoor_rswa_acc_expandlist);
        android.widget.ExpandableListAdapter rows = groups.getExpandableListAdapter();
        waitFor(() -> rows.getChildrenCount(0) == 1 && rows.getChildrenCount(1) == 1 && rows.getChildrenCount(3) == 1);
        assertEquals("Repeater", ((app.device.DeviceRecord) rows.getChild(3, 0)).name);
        assertTrue(((android.widget.TextView) rows.getChildView(0, 0, false, null, groups).findViewById(R.id.txtDeviceName_item_dev_hgboxwa_sensor))
                .getText().toString().contains("Door sensor"));
        assertTrue(((android.widget.TextView) rows.getChildView(1, 0, false, null, groups).findViewById(R.id.txtDeviceName_item_dev_hgboxwa_relay))
                .getText().toString().contains("Light"));
    }
    /** The 318 door box's accessory list opens with no connection (KIND 0) for the box given to it. */
    @Test
    public void doorBoxAccessoriesOpenWithoutAConnection() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityUserOverheaddoor2RSWAACCExpandList.class)
                .putExtra("KIND", 0).putExtra("DEVICE", new app.device.DeviceRecord((short) 318));
        org.robolectric.android.controller.ActivityController<ActivityUserOverheaddoor2RSWAACCExpandList> c =
                Robolectric.buildActivity(ActivityUserOverheaddoor2RSWAACCExpandList.class, intent).setup();
        shown.put(c.get(), c);
        android.widget.ExpandableListView groups = c.get().findViewById(R.id.expandlistDevice_user_overheaddoor_rswa_acc_expandlist);
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
    }
    /**
     * The 318 door box's settings (long press, 其他畫面) open with no alert over them and show its
     * values; a direction, stop-reset delay and reverse saved there show again after a new start.
     */
    @Test
    public void doorBoxSettingsReadBack() throws Exception {
        Activity setting = StartApp.openDevice(318, true);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == null || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals("版本：V1.00", text(setting, R.id.txtVersion_user_overheaddoor_rswa_setting).getText().toString());
        ((android.widget.Spinner) setting.findViewById(R.id.spinnerHorizontal_user_overheaddoor_rswa_setting)).setSelection(2);
        ((android.widget.Spinner) setting.findViewById(R.id.spinnerRStopReset_user_overheaddoor_rswa_setting)).setSelection(2);
        setting.findViewById(R.id.tbtnReverseUD_user_overheaddoor_rswa_setting).performClick();
        setting.onBackPressed();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(setting::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

        setting = StartApp.openDevice(318, true);
        assertEquals(2, ((android.widget.Spinner) setting.findViewById(R.id.spinnerHorizontal_user_overheaddoor_rswa_setting)).getSelectedItemPosition());
        assertEquals("5秒", ((android.widget.Spinner) setting.findViewById(R.id.spinnerRStopReset_user_overheaddoor_rswa_setting)).getSelectedItem());
        assertTrue(((android.widget.ToggleButton) setting.findViewById(R.id.tbtnReverseUD_user_overheaddoor_rswa_setting)).isChecked());
    }
    /** The 318 door box's place picked on the map (靠近開門) is saved there and shown again after a new start. */
    @Test
    public void doorBoxPlaceReadsBack() throws Exception {
        Activity setting = StartApp.openDevice(318, true);
        setting.findViewById(R.id.btnNear2_user_overheaddoor_rswa_setting).performClick();
        Activity map = StartApp.child(setting);
        map.findViewById(R.id.btnOK_googlemap).performClick();
        StartApp.back(setting, map);
        setting.onBackPressed();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(setting::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

        setting = StartApp.openDevice(318, true);
        assertEquals("25.033671°N 121.564427°E", text(setting, R.id.txtNear2_user_overheaddoor_setting).getText().toString());
    }
    /**
     * The 318 door box's screen (the main page's RSWA box) shows its name and its guard as the box
     * reports it (its sensor in place: 未佈防, green); 設防 arms it, and 佈防中 shows again after a new start.
     */
    @Test
    public void doorBoxArmsFromItsScreen() throws Exception {
        Activity box = StartApp.openDevice(318, false);
        android.widget.ImageView guard = box.findViewById(R.id.imgGuard_user_overheaddoor_config);
        waitFor(() -> shadowOf(guard.getDrawable()).getCreatedFromResId() == R.drawable.img_relay_guard_off_green);
        assertEquals("RSWA box", text(box, R.id.txtName_user_overheaddoor_config).getText().toString());
        guard.performClick();
        waitFor(() -> "佈防中".equals(text(box, R.id.txtGuard_user_overheaddoor_config).getText().toString()));

        box.findViewById(R.id.imgBack_user_overheaddoor_config).performClick();
        Activity again = StartApp.openDevice(318, false);
        waitFor(() -> "佈防中".equals(text(again, R.id.txtGuard_user_overheaddoor_config).getText().toString()));
        assertEquals(R.drawable.img_relay_guard_on_green, shadowOf(((android.widget.ImageView) again.findViewById(R.id.imgGuard_user_overheaddoor_config)).getDrawable()).getCreatedFromResId());
    }
    /**
     * Down, stop and up move the door at the stand-in (a new start's history lists them). In mode 2
     * without a stop-reset delay (set on the settings screen) stop holds the door, and the screen
     * shows its stop button held, as the door reports, until up releases it.
     */
    @Test
    public void upStopDownMoveTheDoorAndTheScreenShowsIt() throws Exception {
        ActivityUserOverheaddoor2Setting setting = openSettings(openDoor());
        ((android.widget.Spinner) setting.findViewById(R.id.spinnerHorizontal_user_overheaddoor_setting)).setSelection(2);
        ((android.widget.Spinner) setting.findViewById(R.id.spinnerRStopReset_user_overheaddoor_setting)).setSelection(0);
        apply(setting);

        ActivityUserOverheaddoor2Config door = openDoor();
        android.widget.ImageView stop = door.findViewById(R.id.imgPause_user_overheaddoor_config);
        door.findViewById(R.id.imgDown_user_overheaddoor_config).performClick();
        settle();
        stop.performClick();
        waitFor(() -> shadowOf(stop.getDrawable()).getCreatedFromResId() == R.drawable.selector_item_button_overhead_stop_press);
        door.findViewById(R.id.imgUp_user_overheaddoor_config).performClick();
        waitFor(() -> shadowOf(stop.getDrawable()).getCreatedFromResId() == R.drawable.selector_item_button_overhead_stop);
        settle();
        QuickControlTest.doorHistoryLists(R.string.notify_system_rollershutter_doorclose, R.string.notify_system_rollershutter_doorstop,
                R.string.notify_system_rollershutter_dooropen);
    }
    /**
     * The 318 door box's 上, 停 and 下 move its door (a new start's history lists them); 鎖定 and
     * both switches switch, and a new start shows them so.
     */
    @Test
    public void doorBoxControlsReadBack() throws Exception {
        Activity box = StartApp.openDevice(318, false);
        settle();
        for (int button : new int[] {R.id.imgUp_user_overheaddoor_config, R.id.imgPause_user_overheaddoor_config, R.id.imgDown_user_overheaddoor_config,
                R.id.togglebtnLock_user_overheaddoor_config, R.id.togglebtnSW_user_overheaddoor_config, R.id.togglebtnSW2_user_overheaddoor_config}) {
            box.findViewById(button).performClick();
            settle();
        }
        box.findViewById(R.id.imgBack_user_overheaddoor_config).performClick();

        Activity again = StartApp.openDevice(318, false);
        for (int toggle : new int[] {R.id.togglebtnLock_user_overheaddoor_config, R.id.togglebtnSW_user_overheaddoor_config, R.id.togglebtnSW2_user_overheaddoor_config})
            waitFor(() -> ((android.widget.ToggleButton) again.findViewById(toggle)).isChecked());
        again.findViewById(R.id.imgHistory_user_overheaddoor_config).performClick();
        ListView rows = StartApp.next(again).findViewById(R.id.lstHistory_user_overheaddoor_history);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        java.util.List<String> listed = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++)
            listed.add(((android.widget.TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.txtEvent_historylist)).getText().toString());
        assertTrue(listed.toString(), listed.containsAll(java.util.List.of(again.getString(R.string.notify_system_rollershutter_dooropen),
                again.getString(R.string.notify_system_rollershutter_doorstop), again.getString(R.string.notify_system_rollershutter_doorclose))));
    }
    /**
     * The 318 door box's 開關 and 開關2 stay as pressed (on, then off) on its open screen, as the box
     * reports them; left and reopened from the same main page, it shows them the same.
     */
    @Test
    public void doorBoxSwitchesStayAsPressed() throws Exception {
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        Activity box = StartApp.openDevice(main, 318, false);
        android.widget.ToggleButton sw = box.findViewById(R.id.togglebtnSW_user_overheaddoor_config), sw2 = box.findViewById(R.id.togglebtnSW2_user_overheaddoor_config);
        for (boolean on : new boolean[] {true, false}) {
            sw.performClick();
            sw2.performClick();
            Thread.sleep(3000);
            settle();
            assertEquals(on, sw.isChecked());
            assertEquals(on, sw2.isChecked());
        }
        sw.performClick();
        settle();
        box.findViewById(R.id.imgBack_user_overheaddoor_config).performClick();
        StartApp.back(main, box);
        Activity again = StartApp.openDevice(main, 318, false);
        assertTrue(((android.widget.ToggleButton) again.findViewById(R.id.togglebtnSW_user_overheaddoor_config)).isChecked());
        assertFalse(((android.widget.ToggleButton) again.findViewById(R.id.togglebtnSW2_user_overheaddoor_config)).isChecked());
    }
    /**
     * While the 318 door box is armed (from its screen), its settings' 設防 (long press, 其他畫面 on
     * the same main page, no new start) asks to disarm first; disarmed there, 設防 opens the guard screen.
     */
    @Test
    public void doorBoxArmedGuardSettingsAskToDisarm() throws Exception {
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        for (boolean arm : new boolean[] {true, false}) {
            Activity box = StartApp.openDevice(main, 318, false);
            android.widget.TextView guard = box.findViewById(R.id.txtGuard_user_overheaddoor_config);
            waitFor(() -> guard.getText().toString().equals(arm ? "未佈防" : "佈防中"));
            box.findViewById(R.id.imgGuard_user_overheaddoor_config).performClick();
            waitFor(() -> guard.getText().toString().equals(arm ? "佈防中" : "未佈防"));
            box.findViewById(R.id.imgBack_user_overheaddoor_config).performClick();
            StartApp.back(main, box);
            Activity setting = StartApp.openDevice(main, 318, true);
            setting.findViewById(R.id.btnGuard_user_overheaddoor_rswa_setting).performClick();
            Intent opened = shadowOf(setting).getNextStartedActivity();
            assertEquals(arm ? null : ActivityUserOverheaddoor2Guard.class.getName(), opened == null ? null : opened.getComponent().getClassName());
            if (arm) assertEquals("請先解除佈防後再行設定", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            setting.onBackPressed();
            StartApp.back(main, setting);
        }
    }
    /** The 318 door box's 感應器3 is the accessory its record names, shown in its state (正常). */
    @Test
    public void doorBoxSensor3ShowsItsAccessory() throws Exception {
        Activity box = StartApp.openDevice(318, false);
        waitFor(() -> "感應器3：正常".equals(text(box, R.id.txtSensor3_user_overheaddoor_config).getText().toString()));
    }
    /** The 433 door's guard (Guard433): an armed wireless sensor and the action are kept; up and down exclude each other. */
    @Test
    public void wirelessGuardReadsBack() throws Exception {
        ActivityUserOverheaddoor2Setting setting = openSettings(openDoor("Smart door"));
        setting.findViewById(R.id.btnGuard_user_overheaddoor_setting).performClick();
        ActivityUserOverheaddoor2Guard433 guard = next(setting);
        ListView rows = guard.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        for (String label : new String[] {"Window", "\u4e0a", "\u4e0b"}) tap(rows, label);
        guard.findViewById(R.id.imgTool3_user_common_list).performClick();
        waitFor(guard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(guard).getResultCode());

        setting = openSettings(openDoor("Smart door"));
        setting.findViewById(R.id.btnGuard_user_overheaddoor_setting).performClick();
        guard = next(setting);
        ListView again = guard.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> checked(again, "Window"));
        assertTrue(!checked(again, "Hall PIR") && !checked(again, "\u4e0a") && checked(again, "\u4e0b"));
    }

    static void tap(ListView rows, String label) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ActivityUserOverheaddoor2Guard433.ListItem item = (ActivityUserOverheaddoor2Guard433.ListItem) rows.getAdapter().getItem(i);
            if (label.equals(item.label)) rows.performItemClick(null, i, i);
        }
    }

    static boolean checked(ListView rows, String label) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ActivityUserOverheaddoor2Guard433.ListItem item = (ActivityUserOverheaddoor2Guard433.ListItem) rows.getAdapter().getItem(i);
            if (label.equals(item.label)) return item.checked;
        }
        return false;
    }

    /**
     * The 433 door's sensor 1 set to a wireless sensor (SettingSensor, Select433Menu, Select433)
     * is kept and named again; a door sensor added by its code (ExpandList433's add, the WA box's add
     * screens) is kept by the door and listed with its wireless sensors after a new start.
     */
    @Test
    public void wirelessSensorChoiceReadsBack() throws Exception {
        ActivityUserOverheaddoor2Setting setting = openSettings(openDoor("Smart door"));
        setting.findViewById(R.id.btnSetSensor_user_overheaddoor_setting).performClick();
        ActivityUserOverheaddoor2SettingSensor sensor = next(setting);
        sensor.findViewById(R.id.rlayoutS1Type433_user_overheaddoor_setting_sensor).performClick();
        Activity menu = next(sensor);
        menu.findViewById(R.id.btnMenu02_user_common_menu).performClick();
        ActivityUserOverheaddoor2Select433 choose = next(menu);
        ListView sensors = choose.findViewById(R.id.listCamera_user_overheaddoor2_vsrc_local);
        assertEquals(2, sensors.getAdapter().getCount());
        sensors.performItemClick(null, 0, 0);
        back(choose, menu);
        back(menu, sensor);
        sensor.onBackPressed();
        back(sensor, setting);
        apply(setting);

        System.setProperty("wifi.ssid", "SK-1002"); // the box adds accessories over the LAN link
        ActivityUserOverheaddoor2Config door = openDoor("Smart door", true);
        System.clearProperty("wifi.ssid");
        door.findViewById(R.id.imgAcc_user_overheaddoor_config).performClick();
        Activity accessories = next(door);
        accessories.findViewById(R.id.imgAdd_user_overheaddoor2_expandlist433).performClick();
        Activity add = next(accessories);
        add.findViewById(R.id.llayoutAddDoorMagnet_user_hgboxwa_setting_adddevice).performClick();
        Activity byCode = next(add);
        ((android.widget.EditText) byCode.findViewById(R.id.editDeviceID_user_hgboxwa_setting_adddevice_i01)).setText("ABCDE3805030");
        byCode.findViewById(R.id.imgSure_user_hgboxwa_setting_adddevice_i01).performClick();
        Activity added = next(next(byCode)); // the door found the sensor
        ((android.widget.EditText) added.findViewById(R.id.editName_user_hgboxwa_setting_sensor)).setText("Porch");
        added.findViewById(R.id.imgSure_user_hgboxwa_setting_sensor).performClick();
        waitFor(added::isFinishing);

        door = openDoor("Smart door");
        door.findViewById(R.id.imgAcc_user_overheaddoor_config).performClick();
        accessories = next(door);
        android.widget.ExpandableListView groups = accessories.findViewById(R.id.expandlistDevice_user_overheaddoor2_expandlist433);
        waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(0) == 3);
        assertEquals("Porch", ((android.widget.TextView) groups.getExpandableListAdapter().getChildView(0, 2, false, null, groups)
                .findViewById(R.id.txtDeviceName_item_dev_hgboxwa_sensor)).getText().toString());
        accessories.onBackPressed();
        back(accessories, door);
        setting = openSettings(door);
        setting.findViewById(R.id.btnSetSensor_user_overheaddoor_setting).performClick();
        sensor = next(setting);
        assertEquals("Window", ((android.widget.TextView) sensor.findViewById(R.id.txtS1Name433_user_overheaddoor_setting_sensor)).getText().toString());
    }
}
