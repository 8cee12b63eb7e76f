package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.box.satrizon.netservice.CSTBNetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.device.CacheItem;
import app.device.NetClient;
import standin.DeviceStandIn;

/** From the start, against the device stand-in: IoT programs are saved, listed, changed and deleted on the box. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class IotProgramTest {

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

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    private static final java.util.HashMap<ActivityController<?>, Intent> started = new java.util.HashMap<ActivityController<?>, Intent>();

    /** The screen the parent started, opened over the paused parent. */
    private static <T extends Activity> ActivityController<T> child(ActivityController<?> parent, Class<T> type) throws InterruptedException {
        Intent intent = shadowOf(parent.get()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        parent.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        started.put(screen, intent);
        settle();
        return screen;
    }

    /** The child's result handed back to its parent, which resumes. */
    private static void back(ActivityController<?> parent, ActivityController<?> child) throws InterruptedException {
        waitFor(() -> child.get().isFinishing());
        child.pause();
        shadowOf(parent.get()).receiveResult(started.get(child), shadowOf(child.get()).getResultCode(),
                shadowOf(child.get()).getResultIntent());
        parent.resume();
        child.stop().destroy();
        settle();
    }

    /** A list row's long-press menu item. */
    static class MenuItemAt extends RoboMenuItem {
        final int position;

        MenuItemAt(int id, int position) {
            super(id);
            this.position = position;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return new AdapterView.AdapterContextMenuInfo(null, position, position);
        }
    }

    /** The main page from the start, once it lists the stand-in's devices. */
    private static ActivityUserNoBoxMain mainPage() throws Exception {
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> list.getAdapter().getCount() == NetClient.getInstance().getTasks().size() && has(302) && has(310));
        return main;
    }

    private static boolean has(int code2) {
        for (CacheItem item : NetClient.getInstance().getTasks()) {
            if (item.key.code2 == code2) return true;
        }
        return false;
    }

    /** The main page's row of the device of the given kind. */
    private static int rowOf(int code2) {
        ArrayList<CacheItem> devices = NetClient.getInstance().getTasks();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).key.code2 == code2) return i;
        }
        throw new AssertionError("no device " + code2);
    }

    /** The v1 list of the WA box, opened from the start; its 5 s read window closed. */
    private ActivityController<ActivityUserIotProgramList2> programList() throws Exception {
        NetClient.getInstance().disconnect();
        ActivityUserNoBoxMain main = mainPage();
        ListView devices = main.findViewById(R.id.listviewDevice_user_nobox_main);
        devices.getOnItemLongClickListener().onItemLongClick(devices, null, rowOf(310), rowOf(310)); // the WA box
        main.onContextItemSelected(new RoboMenuItem(5)); // IOT程式
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<ActivityUserIotProgramList2> list = Robolectric.buildActivity(ActivityUserIotProgramList2.class, intent).setup();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return list;
    }

    private static String[] row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return new String[]{((TextView) view.findViewById(R.id.txtName_item_iotprogram_summary)).getText().toString(),
                ((TextView) view.findViewById(R.id.txtAction_item_iotprogram_summary)).getText().toString()};
    }

    @Test
    public void v1ProgramIsSavedListedChangedAndDeleted() throws Exception {
        ActivityController<ActivityUserIotProgramList2> list = programList();
        ListView rows = list.get().findViewById(R.id.listviewMain_user_common_list);
        assertEquals(0, rows.getAdapter().getCount());

        list.get().findViewById(R.id.imgTool3_user_common_list).performClick();
        ActivityController<ActivityUserIotProgramSetting2> setting = child(list, ActivityUserIotProgramSetting2.class);
        // No device chosen: the app's own message.
        setting.get().findViewById(R.id.imgSetup_user_iotprogram_setting).performClick();
        assertEquals("請先選定目標", ShadowToast.getTextOfLatestToast());

        // Condition: the box's front door sensor triggered.
        setting.get().findViewById(R.id.llayoutCondition_user_iotprogram_setting).performClick();
        ActivityController<ActivityUserIotProgramSettingCondition2> condition = child(setting, ActivityUserIotProgramSettingCondition2.class);
        condition.get().findViewById(R.id.llayoutCondition_user_iotprogram_setting_condition).performClick();
        ActivityController<ActivityUserIotProgramSettingSelectDevice2> device = child(condition, ActivityUserIotProgramSettingSelectDevice2.class);
        pick(device, "WA box");
        back(condition, device);
        assertEquals("Front door", ((Spinner) condition.get().findViewById(R.id.spinCondDevice_user_iotprogram_setting_condition)).getSelectedItem());
        ((Spinner) condition.get().findViewById(R.id.spinCondAct_user_iotprogram_setting_condition)).setSelection(1);
        condition.get().findViewById(R.id.imgSetup_user_iotprogram_setting_condition).performClick();
        back(setting, condition);

        // Action: the siren relay switched on.
        setting.get().findViewById(R.id.imgActionAdd_user_iotprogram_setting).performClick();
        ActivityController<ActivityUserIotProgramSettingAction2> action = child(setting, ActivityUserIotProgramSettingAction2.class);
        action.get().findViewById(R.id.llayoutCondition_user_iotprogram_setting_action).performClick();
        device = child(action, ActivityUserIotProgramSettingSelectDevice2.class);
        pick(device, "WA box");
        back(action, device);
        Spinner target = action.get().findViewById(R.id.spinActDevice_user_iotprogram_setting_action);
        target.setSelection(1);
        assertEquals("Siren", target.getSelectedItem());
        ((Spinner) action.get().findViewById(R.id.spinActAct_user_iotprogram_setting_action)).setSelection(1);
        ((EditText) action.get().findViewById(R.id.editActTime_user_iotprogram_setting_action)).setText("5");
        action.get().findViewById(R.id.imgSetup_user_iotprogram_setting_action).performClick();
        back(setting, action);

        // Schedule: on.
        setting.get().findViewById(R.id.llayoutSchedule_user_iotprogram_setting).performClick();
        ActivityController<ActivityUserIotProgramSettingSchedule> schedule = child(setting, ActivityUserIotProgramSettingSchedule.class);
        schedule.get().findViewById(R.id.tbtnEnable_user_iotprogram_setting_schedule).performClick();
        schedule.get().findViewById(R.id.imgSetup_user_iotprogram_setting_schedule).performClick();
        back(setting, schedule);
        assertEquals("啟用中", ((TextView) setting.get().findViewById(R.id.txtScheduleEnable_user_iotprogram_setting)).getText().toString());

        ((EditText) setting.get().findViewById(R.id.editRepeatAct_user_iotprogram_setting)).setText("256");
        setting.get().findViewById(R.id.imgSetup_user_iotprogram_setting).performClick();
        assertEquals("數字範圍請0-255之間", ShadowToast.getTextOfLatestToast());
        ((EditText) setting.get().findViewById(R.id.editRepeatAct_user_iotprogram_setting)).setText("0");
        setting.get().findViewById(R.id.imgSetup_user_iotprogram_setting).performClick();
        back(list, setting); // saved when the box acknowledges
        assertEquals(Activity.RESULT_OK, shadowOf(setting.get()).getResultCode());

        // Read back from the start: condition and action shown; changed: the repeat count.
        list = programList();
        ListView again = list.get().findViewById(R.id.listviewMain_user_common_list);
        assertEquals(1, again.getAdapter().getCount());
        String[] shown = row(again, 0);
        assertTrue(shown[0], shown[0].contains("Front door") && shown[0].endsWith("觸發時"));
        assertTrue(shown[1], shown[1].startsWith("觸發") && shown[1].contains("Siren"));
        again.performItemClick(null, 0, 0);
        setting = child(list, ActivityUserIotProgramSetting2.class);
        assertEquals("啟用中", ((TextView) setting.get().findViewById(R.id.txtScheduleEnable_user_iotprogram_setting)).getText().toString());
        ((EditText) setting.get().findViewById(R.id.editRepeatAct_user_iotprogram_setting)).setText("7");
        setting.get().findViewById(R.id.imgSetup_user_iotprogram_setting).performClick();
        back(list, setting);

        list = programList();
        ListView changed = list.get().findViewById(R.id.listviewMain_user_common_list);
        assertEquals(1, changed.getAdapter().getCount());
        changed.performItemClick(null, 0, 0);
        setting = child(list, ActivityUserIotProgramSetting2.class);
        assertEquals("7", ((EditText) setting.get().findViewById(R.id.editRepeatAct_user_iotprogram_setting)).getText().toString());
        setting.get().onBackPressed();
        back(list, setting);

        // Deleted: gone at the next start.
        list.get().onContextItemSelected(new MenuItemAt(1, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, programList().get().<ListView>findViewById(R.id.listviewMain_user_common_list).getAdapter().getCount());
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The row of the screen's list whose texts contain the given text. */
    private static void pick(ActivityController<?> screen, String text) {
        ListView list = screen.get().findViewById(R.id.listviewMain_user_common_list);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = texts(list.getAdapter().getView(i, null, list));
            all.append(row).append(" / ");
            if (row.contains(text)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(text + " not in " + all);
    }

    /** The v2 list of the shutter, opened from the start through the shutter's own screens. */
    private ActivityController<ActivityUserIotProgram2List> shutterPrograms() throws Exception {
        NetClient.getInstance().disconnect();
        ActivityUserNoBoxMain main = mainPage();
        ListView devices = main.findViewById(R.id.listviewDevice_user_nobox_main);
        devices.performItemClick(null, rowOf(302), rowOf(302)); // the shutter
        Intent pre = shadowOf(main).getNextStartedActivity();
        ActivityController<ActivityUserOverheaddoor2ConfigPre> preC = Robolectric.buildActivity(ActivityUserOverheaddoor2ConfigPre.class, pre).setup();
        settle();
        ActivityController<ActivityUserOverheaddoor2Config> door = child(preC, ActivityUserOverheaddoor2Config.class);
        door.get().findViewById(R.id.imgSetup_user_overheaddoor_config).performClick();
        ActivityController<ActivityUserOverheaddoor2Setting> setting = child(door, ActivityUserOverheaddoor2Setting.class);
        setting.get().findViewById(R.id.txtIOTProgram_user_overheaddoor_setting).performClick();
        ActivityController<ActivityUserIotProgram2List> list = child(setting, ActivityUserIotProgram2List.class);
        return list;
    }

    @Test
    public void v2ProgramIsSavedListedChangedAndDeleted() throws Exception {
        ActivityController<ActivityUserIotProgram2List> list = shutterPrograms();
        ListView rows = list.get().findViewById(R.id.listviewMain_user_common_list);
        assertEquals(0, rows.getAdapter().getCount());

        list.get().findViewById(R.id.imgTool3_user_common_list).performClick();
        ActivityController<ActivityUserIotProgram2SelectType> type = child(list, ActivityUserIotProgram2SelectType.class);
        type.get().findViewById(R.id.llayoutType01_user_iotprogram2_selecttype).performClick(); // 開門開燈
        ActivityController<ActivityUserIotProgram2SetAction> action = child(type, ActivityUserIotProgram2SetAction.class);
        action.get().findViewById(R.id.imgNext_user_iotprogram2_set_relay).performClick(); // no device chosen
        assertEquals(action.get().getString(R.string.act_user_iotprogram2_action_selcettargetsw), ShadowToast.getTextOfLatestToast());
        action.get().findViewById(R.id.txtTargetRelay_user_iotprogram2_set_relay).performClick();
        ActivityController<ActivityUserIotProgram2SelectDevice1> device1 = child(action, ActivityUserIotProgram2SelectDevice1.class);
        pick(device1, "WA box");
        ActivityController<ActivityUserIotProgram2SelectDevice2> device2 = child(device1, ActivityUserIotProgram2SelectDevice2.class);
        pick(device2, "Siren");
        back(device1, device2);
        back(action, device1);
        action.get().findViewById(R.id.imgNext_user_iotprogram2_set_relay).performClick();
        ActivityController<ActivityUserIotProgram2SetCondition> condition = child(action, ActivityUserIotProgram2SetCondition.class);
        condition.get().findViewById(R.id.txtTargetSensor_user_iotprogram2_set_sensor).performClick();
        device1 = child(condition, ActivityUserIotProgram2SelectDevice1.class);
        pick(device1, "Shutter door");
        device2 = child(device1, ActivityUserIotProgram2SelectDevice2.class);
        pick(device2, "紅外線感應器");
        back(device1, device2);
        back(condition, device1);
        condition.get().findViewById(R.id.imgNext_user_iotprogram2_set_sensor).performClick();
        ActivityController<ActivityUserIotProgram2SetNotify> notify = child(condition, ActivityUserIotProgram2SetNotify.class);
        notify.get().findViewById(R.id.imgNext_user_iotprogram2_set_notify).performClick();
        ActivityController<ActivityUserIotProgram2SetSchedule> schedule = child(notify, ActivityUserIotProgram2SetSchedule.class);
        schedule.get().findViewById(R.id.tbtnEnable_user_iotprogram2_set_schedule).performClick();
        schedule.get().findViewById(R.id.imgNext_user_iotprogram2_set_schedule).performClick();
        ActivityController<ActivityUserIotProgram2SetSummary> summary = child(schedule, ActivityUserIotProgram2SetSummary.class);
        summary.get().findViewById(R.id.imgSure_user_iotprogram2_set_summary).performClick(); // no name
        assertEquals("請輸入劇本名稱", ShadowToast.getTextOfLatestToast());
        ((EditText) summary.get().findViewById(R.id.editName_user_iotprogram2_set_summary)).setText("Evening");
        summary.get().findViewById(R.id.imgSure_user_iotprogram2_set_summary).performClick();
        back(schedule, summary); // saved when the box acknowledges
        back(notify, schedule);
        back(condition, notify);
        back(action, condition);
        back(type, action);
        back(list, type);
        assertEquals(1, rows.getAdapter().getCount());

        // Read back from the start: condition and action shown; changed: its name.
        list = shutterPrograms();
        ListView again = list.get().findViewById(R.id.listviewMain_user_common_list);
        assertEquals(1, again.getAdapter().getCount());
        assertEquals("Evening", row(again, 0)[0]);
        assertEquals("開門開燈", row(again, 0)[1]);
        again.performItemClick(null, 0, 0);
        summary = child(list, ActivityUserIotProgram2SetSummary.class);
        String when = ((TextView) summary.get().findViewById(R.id.txtCondition_user_iotprogram2_set_summary)).getText().toString();
        String then = ((TextView) summary.get().findViewById(R.id.txtAction_user_iotprogram2_set_summary)).getText().toString();
        assertTrue(when, when.contains("紅外線感應器"));
        assertTrue(then, then.contains("Siren") && then.contains("打開"));
        ((EditText) summary.get().findViewById(R.id.editName_user_iotprogram2_set_summary)).setText("Night");
        summary.get().findViewById(R.id.imgSure_user_iotprogram2_set_summary).performClick();
        back(list, summary);

        list = shutterPrograms();
        ListView changed = list.get().findViewById(R.id.listviewMain_user_common_list);
        assertEquals(1, changed.getAdapter().getCount());
        assertEquals("Night", row(changed, 0)[0]);

        // Deleted: gone at the next start.
        list.get().onContextItemSelected(new MenuItemAt(1, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0, shutterPrograms().get().<ListView>findViewById(R.id.listviewMain_user_common_list).getAdapter().getCount());
    }
}
