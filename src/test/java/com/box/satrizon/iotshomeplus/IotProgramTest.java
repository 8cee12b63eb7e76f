package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.utility.CameraSlotStore;
import com.box.satrizon.netservice.NetMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.device.CacheItem;
import app.device.DeviceRecord;

/** A program made in the setting and condition screens, sent, and read back by the list screen. */
@RunWith(RobolectricTestRunner.class)
public class IotProgramTest {

    @Test
    public void programMadeInTheSettingScreensIsReadBackByTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The condition device: the type-15 panel the list screen keys its programs on.
        CacheItem key = new CacheItem();
        key.key = new DeviceRecord((short) 15);
        key.key.code2 = 15;
        CameraSlotStore store = new CameraSlotStore();
        CameraSlotStore.SlotGroup group = new CameraSlotStore.SlotGroup();
        group.key = key;
        store.slots.add(group);

        ActivityUserIotProgramSetting setting = Robolectric.buildActivity(ActivityUserIotProgramSetting.class,
                new Intent(app, ActivityUserIotProgramSetting.class).putExtra("PROG_LIST", store)).setup().get();
        setting.findViewById(R.id.llayoutCondition_user_iotprogram_setting).performClick();
        Intent toCondition = shadowOf(setting).getNextStartedActivity();
        ActivityUserIotProgramSettingCondition condition =
                Robolectric.buildActivity(ActivityUserIotProgramSettingCondition.class, toCondition).setup().get();
        // The device picker answers with the device's key and an empty program.
        condition.findViewById(R.id.llayoutCondition_user_iotprogram_setting_condition).performClick();
        CameraSlotStore.SlotItem picked = new CameraSlotStore.SlotItem();
        picked.key = key;
        picked.info = new NetMessage.BulkPacket();
        shadowOf(condition).receiveResult(shadowOf(condition).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("PROG_UNITONE", picked));
        // Switch 2 (row 4) turning on.
        ((Spinner) condition.findViewById(R.id.spinCondDevice_user_iotprogram_setting_condition)).setSelection(4);
        ((Spinner) condition.findViewById(R.id.spinCondAct_user_iotprogram_setting_condition)).setSelection(1);
        condition.findViewById(R.id.imgSetup_user_iotprogram_setting_condition).performClick();
        shadowOf(setting).receiveResult(toCondition, shadowOf(condition).getResultCode(), shadowOf(condition).getResultIntent());

        // An action: switch 3 of the same panel turning on, picked in the action screen.
        setting.findViewById(R.id.imgActionAdd_user_iotprogram_setting).performClick();
        Intent toAction = shadowOf(setting).getNextStartedActivity();
        ActivityUserIotProgramSettingAction action =
                Robolectric.buildActivity(ActivityUserIotProgramSettingAction.class, toAction).setup().get();
        action.findViewById(R.id.llayoutCondition_user_iotprogram_setting_action).performClick();
        shadowOf(action).receiveResult(shadowOf(action).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("PROG_UNITONE", picked));
        ((Spinner) action.findViewById(R.id.spinActDevice_user_iotprogram_setting_action)).setSelection(2);
        ((Spinner) action.findViewById(R.id.spinActAct_user_iotprogram_setting_action)).setSelection(1);
        ((EditText) action.findViewById(R.id.editActTime_user_iotprogram_setting_action)).setText("0");
        action.findViewById(R.id.imgSetup_user_iotprogram_setting_action).performClick();
        shadowOf(setting).receiveResult(toAction, shadowOf(action).getResultCode(), shadowOf(action).getResultIntent());

        ((EditText) setting.findViewById(R.id.editRepeatAct_user_iotprogram_setting)).setText("3");
        setting.findViewById(R.id.imgSetup_user_iotprogram_setting).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        CameraSlotStore.SlotItem made =
                (CameraSlotStore.SlotItem) shadowOf(setting).getResultIntent().getSerializableExtra("PROG_UNIT_ONE");

        // The list screen (preview mode) gets the program body the setting screen sends, echoed
        // with the list's own counter the way the box answers its query.
        ActivityUserIotProgramList list = Robolectric.buildActivity(ActivityUserIotProgramList.class,
                new Intent(app, ActivityUserIotProgramList.class)).setup().get();
        Field deviceId = ActivityUserIotProgramList.class.getDeclaredField("deviceId");
        deviceId.setAccessible(true);
        made.info.counter = deviceId.getLong(list);
        NetMessage reply = new NetMessage();
        reply.flags = 0;
        reply.flags2 = -47;
        reply.buffer = made.info.toBytes();
        list.recvListener.onRecv(reply.toBytes(), null, 0, 0);

        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        String when = ((TextView) row.findViewById(R.id.txtName_item_iotprogram_summary)).getText().toString();
        String actions = ((TextView) row.findViewById(R.id.txtAction_item_iotprogram_summary)).getText().toString();
        assertTrue(when, when.endsWith("打開時"));
        assertTrue(when, when.contains("2"));
        assertTrue(actions, actions.startsWith("打開") && actions.endsWith("3"));
    }
}
