package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.back;
import static com.box.satrizon.iotshomeplus.StartApp.child;
import static com.box.satrizon.iotshomeplus.StartApp.next;
import static com.box.satrizon.iotshomeplus.StartApp.rowOf;
import static com.box.satrizon.iotshomeplus.StartApp.settle;
import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.device.NetClient;

/** From the start, against the device stand-in: IoT programs are saved, listed, changed and deleted on the box. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class IotProgramTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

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
        waitFor(() -> list.getAdapter().getCount() == NetClient.getInstance().getTasks().size() && rowOf(302) >= 0 && rowOf(310) >= 0);
        return main;
    }

    /** The v1 list of the WA box, opened from the start; its 5 s read window closed. */
    private ActivityUserIotProgramList2 programList() throws Exception {
        NetClient.getInstance().disconnect();
        ActivityUserNoBoxMain main = mainPage();
        ListView devices = main.findViewById(R.id.listviewDevice_user_nobox_main);
        devices.getOnItemLongClickListener().onItemLongClick(devices, null, rowOf(310), rowOf(310)); // the WA box
        main.onContextItemSelected(new RoboMenuItem(5)); // IOT程式
        ActivityUserIotProgramList2 list = (ActivityUserIotProgramList2) next(main);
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
        ActivityUserIotProgramList2 list = programList();
        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        assertEquals(0, rows.getAdapter().getCount());

        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        ActivityUserIotProgramSetting2 setting = (ActivityUserIotProgramSetting2) child(list);
        // No device chosen: the app's own message.
        setting.findViewById(R.id.imgSetup_user_iotprogram_setting).performClick();
        assertEquals("請先選定目標", ShadowToast.getTextOfLatestToast());

        // Condition: the box's front door sensor triggered.
        setting.findViewById(R.id.llayoutCondition_user_iotprogram_setting).performClick();
        ActivityUserIotProgramSettingCondition2 condition = (ActivityUserIotProgramSettingCondition2) child(setting);
        condition.findViewById(R.id.llayoutCondition_user_iotprogram_setting_condition).performClick();
        ActivityUserIotProgramSettingSelectDevice2 device = (ActivityUserIotProgramSettingSelectDevice2) child(condition);
        pick(device, "WA box");
        back(condition, device);
        assertEquals("Front door", ((Spinner) condition.findViewById(R.id.spinCondDevice_user_iotprogram_setting_condition)).getSelectedItem());
        ((Spinner) condition.findViewById(R.id.spinCondAct_user_iotprogram_setting_condition)).setSelection(1);
        condition.findViewById(R.id.imgSetup_user_iotprogram_setting_condition).performClick();
        back(setting, condition);

        // Action: the siren relay switched on.
        setting.findViewById(R.id.imgActionAdd_user_iotprogram_setting).performClick();
        ActivityUserIotProgramSettingAction2 action = (ActivityUserIotProgramSettingAction2) child(setting);
        action.findViewById(R.id.llayoutCondition_user_iotprogram_setting_action).performClick();
        device = (ActivityUserIotProgramSettingSelectDevice2) child(action);
        pick(device, "WA box");
        back(action, device);
        Spinner target = action.findViewById(R.id.spinActDevice_user_iotprogram_setting_action);
        target.setSelection(1);
        assertEquals("Siren", target.getSelectedItem());
        ((Spinner) action.findViewById(R.id.spinActAct_user_iotprogram_setting_action)).setSelection(1);
        ((EditText) action.findViewById(R.id.editActTime_user_iotprogram_setting_action)).setText("5");
        action.findViewById(R.id.imgSetup_user_iotprogram_setting_action).performClick();
        back(setting, action);

        // Schedule: on.
        setting.findViewById(R.id.llayoutSchedule_user_iotprogram_setting).performClick();
        ActivityUserIotProgramSettingSchedule schedule = (ActivityUserIotProgramSettingSchedule) child(setting);
        schedule.findViewById(R.id.tbtnEnable_user_iotprogram_setting_schedule).performClick();
        schedule.findViewById(R.id.imgSetup_user_iotprogram_setting_schedule).performClick();
        back(setting, schedule);
        assertEquals("啟用中", ((TextView) setting.findViewById(R.id.txtScheduleEnable_user_iotprogram_setting)).getText().toString());

        ((EditText) setting.findViewById(R.id.editRepeatAct_user_iotprogram_setting)).setText("256");
        setting.findViewById(R.id.imgSetup_user_iotprogram_setting).performClick();
        assertEquals("數字範圍請0-255之間", ShadowToast.getTextOfLatestToast());
        ((EditText) setting.findViewById(R.id.editRepeatAct_user_iotprogram_setting)).setText("0");
        setting.findViewById(R.id.imgSetup_user_iotprogram_setting).performClick();
        back(list, setting); // saved when the box acknowledges
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

        // Read back from the start: condition and action shown; changed: the repeat count.
        list = programList();
        ListView again = list.findViewById(R.id.listviewMain_user_common_list);
        assertEquals(1, again.getAdapter().getCount());
        String[] shown = row(again, 0);
        assertTrue(shown[0], shown[0].contains("Front door") && shown[0].endsWith("觸發時"));
        assertTrue(shown[1], shown[1].startsWith("觸發") && shown[1].contains("Siren"));
        again.performItemClick(null, 0, 0);
        setting = (ActivityUserIotProgramSetting2) child(list);
        assertEquals("啟用中", ((TextView) setting.findViewById(R.id.txtScheduleEnable_user_iotprogram_setting)).getText().toString());
        ((EditText) setting.findViewById(R.id.editRepeatAct_user_iotprogram_setting)).setText("7");
        setting.findViewById(R.id.imgSetup_user_iotprogram_setting).performClick();
        back(list, setting);

        list = programList();
        ListView changed = list.findViewById(R.id.listviewMain_user_common_list);
        assertEquals(1, changed.getAdapter().getCount());
        changed.performItemClick(null, 0, 0);
        setting = (ActivityUserIotProgramSetting2) child(list);
        assertEquals("7", ((EditText) setting.findViewById(R.id.editRepeatAct_user_iotprogram_setting)).getText().toString());
        setting.onBackPressed();
        back(list, setting);

        // Deleted: gone at the next start.
        list.onContextItemSelected(new MenuItemAt(1, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, programList().<ListView>findViewById(R.id.listviewMain_user_common_list).getAdapter().getCount());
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
    private static void pick(Activity screen, String text) {
        ListView list = screen.findViewById(R.id.listviewMain_user_common_list);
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
    private ActivityUserIotProgram2List shutterPrograms() throws Exception {
        NetClient.getInstance().disconnect();
        ActivityUserNoBoxMain main = mainPage();
        ListView devices = main.findViewById(R.id.listviewDevice_user_nobox_main);
        devices.performItemClick(null, rowOf(302), rowOf(302)); // the shutter
        ActivityUserOverheaddoor2ConfigPre preC = (ActivityUserOverheaddoor2ConfigPre) next(main);
        ActivityUserOverheaddoor2Config door = (ActivityUserOverheaddoor2Config) child(preC);
        door.findViewById(R.id.imgSetup_user_overheaddoor_config).performClick();
        ActivityUserOverheaddoor2Setting setting = (ActivityUserOverheaddoor2Setting) child(door);
        setting.findViewById(R.id.txtIOTProgram_user_overheaddoor_setting).performClick();
        ActivityUserIotProgram2List list = (ActivityUserIotProgram2List) child(setting);
        return list;
    }

    /** The v2 list of the WA box, opened from the start through its own screens (設備配置, IOT程式). */
    private ActivityUserIotProgram2List waPrograms() throws Exception {
        NetClient.getInstance().disconnect();
        ActivityUserNoBoxMain main = mainPage();
        ListView devices = main.findViewById(R.id.listviewDevice_user_nobox_main);
        devices.performItemClick(null, rowOf(310), rowOf(310));
        Activity box = next(main);
        box.findViewById(R.id.imgTool3_user_hgboxwa_config_expandlist).performClick();
        Activity setting = child(box);
        setting.findViewById(R.id.llayoutIOTProgram_hgboxwa_setting).performClick();
        return (ActivityUserIotProgram2List) child(setting);
    }

    /**
     * A new v2 program (開門開燈) added on the list: the WA box's siren switched on when the
     * sensor of the device picked triggers; saved under the name when the box acknowledges.
     */
    private void saveV2(ActivityUserIotProgram2List list, String device, String sensor, String name) throws Exception {
        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        ActivityUserIotProgram2SelectType type = (ActivityUserIotProgram2SelectType) child(list);
        type.findViewById(R.id.llayoutType01_user_iotprogram2_selecttype).performClick(); // 開門開燈
        ActivityUserIotProgram2SetAction action = (ActivityUserIotProgram2SetAction) child(type);
        action.findViewById(R.id.imgNext_user_iotprogram2_set_relay).performClick(); // no device chosen
        assertEquals(action.getString(R.string.act_user_iotprogram2_action_selcettargetsw), ShadowToast.getTextOfLatestToast());
        action.findViewById(R.id.txtTargetRelay_user_iotprogram2_set_relay).performClick();
        ActivityUserIotProgram2SelectDevice1 device1 = (ActivityUserIotProgram2SelectDevice1) child(action);
        pick(device1, "WA box");
        ActivityUserIotProgram2SelectDevice2 device2 = (ActivityUserIotProgram2SelectDevice2) child(device1);
        pick(device2, "Siren");
        back(device1, device2);
        back(action, device1);
        action.findViewById(R.id.imgNext_user_iotprogram2_set_relay).performClick();
        ActivityUserIotProgram2SetCondition condition = (ActivityUserIotProgram2SetCondition) child(action);
        condition.findViewById(R.id.txtTargetSensor_user_iotprogram2_set_sensor).performClick();
        device1 = (ActivityUserIotProgram2SelectDevice1) child(condition);
        pick(device1, device);
        device2 = (ActivityUserIotProgram2SelectDevice2) child(device1);
        pick(device2, sensor);
        back(device1, device2);
        back(condition, device1);
        condition.findViewById(R.id.imgNext_user_iotprogram2_set_sensor).performClick();
        ActivityUserIotProgram2SetNotify notify = (ActivityUserIotProgram2SetNotify) child(condition);
        notify.findViewById(R.id.imgNext_user_iotprogram2_set_notify).performClick();
        ActivityUserIotProgram2SetSchedule schedule = (ActivityUserIotProgram2SetSchedule) child(notify);
        schedule.findViewById(R.id.tbtnEnable_user_iotprogram2_set_schedule).performClick();
        schedule.findViewById(R.id.imgNext_user_iotprogram2_set_schedule).performClick();
        ActivityUserIotProgram2SetSummary summary = (ActivityUserIotProgram2SetSummary) child(schedule);
        summary.findViewById(R.id.imgSure_user_iotprogram2_set_summary).performClick(); // no name
        assertEquals("請輸入劇本名稱", ShadowToast.getTextOfLatestToast());
        ((EditText) summary.findViewById(R.id.editName_user_iotprogram2_set_summary)).setText(name);
        summary.findViewById(R.id.imgSure_user_iotprogram2_set_summary).performClick();
        back(schedule, summary); // saved when the box acknowledges
        back(notify, schedule);
        back(condition, notify);
        back(action, condition);
        back(type, action);
        back(list, type);
    }

    @Test
    public void v2ProgramIsSavedListedChangedAndDeleted() throws Exception {
        ActivityUserIotProgram2List list = shutterPrograms();
        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        assertEquals(0, rows.getAdapter().getCount());
        saveV2(list, "Shutter door", "紅外線感應器", "Evening");
        assertEquals(1, rows.getAdapter().getCount());

        // Read back from the start: condition and action shown; changed: its name.
        list = shutterPrograms();
        ListView again = list.findViewById(R.id.listviewMain_user_common_list);
        assertEquals(1, again.getAdapter().getCount());
        assertEquals("Evening", row(again, 0)[0]);
        assertEquals("開門開燈", row(again, 0)[1]);
        again.performItemClick(null, 0, 0);
        ActivityUserIotProgram2SetSummary summary = (ActivityUserIotProgram2SetSummary) child(list);
        String when = ((TextView) summary.findViewById(R.id.txtCondition_user_iotprogram2_set_summary)).getText().toString();
        String then = ((TextView) summary.findViewById(R.id.txtAction_user_iotprogram2_set_summary)).getText().toString();
        assertTrue(when, when.contains("紅外線感應器"));
        assertTrue(then, then.contains("Siren") && then.contains("打開"));
        ((EditText) summary.findViewById(R.id.editName_user_iotprogram2_set_summary)).setText("Night");
        summary.findViewById(R.id.imgSure_user_iotprogram2_set_summary).performClick();
        back(list, summary);

        list = shutterPrograms();
        ListView changed = list.findViewById(R.id.listviewMain_user_common_list);
        assertEquals(1, changed.getAdapter().getCount());
        assertEquals("Night", row(changed, 0)[0]);

        // Deleted: gone at the next start.
        list.onContextItemSelected(new MenuItemAt(1, 0));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0, shutterPrograms().<ListView>findViewById(R.id.listviewMain_user_common_list).getAdapter().getCount());
    }

    /** A v2 program of type 10: the smart door's own sensors are listed for its condition. */
    @Test
    public void v2ConditionListsTheSmartDoorsSensors() throws Exception {
        ActivityUserIotProgram2List list = shutterPrograms();
        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        ActivityUserIotProgram2SelectType type = (ActivityUserIotProgram2SelectType) child(list);
        type.findViewById(R.id.llayoutType10_user_iotprogram2_selecttype).performClick();
        ActivityUserIotProgram2SetAction action = (ActivityUserIotProgram2SetAction) child(type);
        action.findViewById(R.id.txtTargetRelay_user_iotprogram2_set_relay).performClick();
        ActivityUserIotProgram2SelectDevice1 device1 = (ActivityUserIotProgram2SelectDevice1) child(action);
        pick(device1, "WA box");
        ActivityUserIotProgram2SelectDevice2 device2 = (ActivityUserIotProgram2SelectDevice2) child(device1);
        pick(device2, "Siren");
        back(device1, device2);
        back(action, device1);
        action.findViewById(R.id.imgNext_user_iotprogram2_set_relay).performClick();
        ActivityUserIotProgram2SetCondition condition = (ActivityUserIotProgram2SetCondition) child(action);
        condition.findViewById(R.id.txtTargetSensor_user_iotprogram2_set_sensor).performClick();
        device1 = (ActivityUserIotProgram2SelectDevice1) child(condition);
        pick(device1, "Smart door");
        pick(child(device1), "紅外線感應器");
    }

    /** A v2 program of type 11 whose sensor's state is on: its condition, opened again to edit, shows on, so Next keeps it. */
    @Test
    public void v2ConditionStateOnIsShownWhenEdited() throws Exception {
        ActivityUserIotProgram2List list = shutterPrograms();
        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        ActivityUserIotProgram2SelectType type = (ActivityUserIotProgram2SelectType) child(list);
        type.findViewById(R.id.llayoutType11_user_iotprogram2_selecttype).performClick();
        ActivityUserIotProgram2SetCondition condition = (ActivityUserIotProgram2SetCondition) child(type);
        condition.findViewById(R.id.txtTargetSensor_user_iotprogram2_set_sensor).performClick();
        ActivityUserIotProgram2SelectDevice1 device1 = (ActivityUserIotProgram2SelectDevice1) child(condition);
        pick(device1, "WA box");
        ActivityUserIotProgram2SelectDevice2 device2 = (ActivityUserIotProgram2SelectDevice2) child(device1);
        pick(device2, "Front door");
        back(device1, device2);
        back(condition, device1);
        ((Spinner) condition.findViewById(R.id.spinSensorOnOff_user_iotprogram2_set_sensor)).setSelection(1);
        condition.findViewById(R.id.imgNext_user_iotprogram2_set_sensor).performClick();
        ActivityUserIotProgram2SetNotify notify = (ActivityUserIotProgram2SetNotify) child(condition);
        notify.findViewById(R.id.imgNext_user_iotprogram2_set_notify).performClick();
        ActivityUserIotProgram2SetSchedule schedule = (ActivityUserIotProgram2SetSchedule) child(notify);
        schedule.findViewById(R.id.imgNext_user_iotprogram2_set_schedule).performClick();
        ActivityUserIotProgram2SetSummary summary = (ActivityUserIotProgram2SetSummary) child(schedule);
        ((EditText) summary.findViewById(R.id.editName_user_iotprogram2_set_summary)).setText("Motion");
        summary.findViewById(R.id.imgSure_user_iotprogram2_set_summary).performClick();
        back(schedule, summary);

        list = shutterPrograms();
        ((ListView) list.findViewById(R.id.listviewMain_user_common_list)).performItemClick(null, 0, 0);
        summary = (ActivityUserIotProgram2SetSummary) child(list);
        summary.findViewById(R.id.llayoutCondition_user_iotprogram2_set_summary).performClick();
        condition = (ActivityUserIotProgram2SetCondition) child(summary);
        assertEquals(1, ((Spinner) condition.findViewById(R.id.spinSensorOnOff_user_iotprogram2_set_sensor)).getSelectedItemPosition());
    }

    /** The WA box's own sensor, known by its accessory id, is a v2 program's condition: saved and read back after a new start. */
    @Test
    public void v2ProgramWithAWirelessSensorAsItsConditionIsSaved() throws Exception {
        saveV2(waPrograms(), "WA box", "Front door", "Porch light");
        ActivityUserIotProgram2List list = waPrograms();
        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Porch light", row(rows, 0)[0]);
        rows.performItemClick(null, 0, 0);
        ActivityUserIotProgram2SetSummary summary = (ActivityUserIotProgram2SetSummary) child(list);
        String when = ((TextView) summary.findViewById(R.id.txtCondition_user_iotprogram2_set_summary)).getText().toString();
        assertTrue(when, when.contains("Front door"));
    }
}
