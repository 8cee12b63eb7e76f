package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.back;
import static com.box.satrizon.iotshomeplus.StartApp.child;
import static com.box.satrizon.iotshomeplus.StartApp.rowOf;
import static com.box.satrizon.iotshomeplus.StartApp.settle;
import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.box.satrizon.netservice.NetMessage;
import com.box.satrizon.widget.view.ViewSmartplugScheduleTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.device.CacheItem;
import app.device.NetClient;

/** From the start, against the device stand-in: the plug, light, simple door and IR remote keep what they are sent. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlugLightSettingsTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** A new start (the last one's screens left, its link dropped), then a tap on the device of this kind (or its long-press 'more'). */
    private static Activity openDevice(int deviceTypeCode, boolean more) throws InterruptedException {
        StartApp.closeScreens();
        ShadowDialog.reset();
        NetClient.getInstance().disconnect();
        return StartApp.openDevice(deviceTypeCode, more);
    }

    private static Activity openDevice(int deviceTypeCode) throws InterruptedException {
        return openDevice(deviceTypeCode, false);
    }

    private static void click(Activity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        settle();
    }

    /** The device answered the screen's settings request: its waiting dialog is gone, no time-out. */
    private static void assertAnswered(Activity screen) throws InterruptedException {
        waitFor(() -> !waiting(screen));
        assertFalse(screen.isFinishing());
    }

    private static boolean waiting(Activity screen) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context != screen && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
            if (context == screen && dialog.isShowing()) return true;
        }
        return false;
    }

    private static ActivityUserSmartplugSchedule2List weeklyList(int deviceTypeCode) throws InterruptedException {
        Activity config = openDevice(deviceTypeCode);
        assertAnswered(config);
        click(config, R.id.imgSchedule_user_smartplug_config);
        return (ActivityUserSmartplugSchedule2List) child(config);
    }

    private static void addWeekly(ActivityUserSmartplugSchedule2List list, int dayRow) throws InterruptedException {
        click(list, R.id.imgTool3_user_common_list);
        Activity setup = child(list);
        click(setup, R.id.imgWeek_user_smartplug_schedule2_setup);
        Activity week = child(setup);
        click(week, dayRow);
        click(week, R.id.rlayoutOK_user_smartplug_schedule2_selectweek);
        back(setup, week);
        click(setup, R.id.imgSetup_user_smartplug_schedule2_setup);
        back(list, setup);
    }

    private static void leaveAndSave(Activity list) throws InterruptedException {
        list.onBackPressed();
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    /** Two weekly entries made on the plug come back at the next start; one deleted stays deleted. */
    @Test
    public void plugWeeklyScheduleIsKeptByThePlug() throws Exception {
        assertAnswered(openDevice(303)); // the light's settings request is answered too
        ActivityUserSmartplugSchedule2List list = weeklyList(304);
        addWeekly(list, R.id.rlayout0_user_smartplug_schedule2_selectweek);
        addWeekly(list, R.id.rlayout6_user_smartplug_schedule2_selectweek);
        leaveAndSave(list);

        ActivityUserSmartplugSchedule2List again = weeklyList(304);
        ListView rows = again.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals(0x02, ((NetMessage.GroupEntry) rows.getAdapter().getItem(0)).weekdays);
        assertEquals(0x01, ((NetMessage.GroupEntry) rows.getAdapter().getItem(1)).weekdays);
        again.onContextItemSelected(new RoboMenuItem(0) { // 刪除 on the first row's menu
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        leaveAndSave(again);

        ActivityUserSmartplugSchedule2List last = weeklyList(304);
        ListView kept = last.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> kept.getAdapter().getCount() == 1);
        assertEquals(0x01, ((NetMessage.GroupEntry) kept.getAdapter().getItem(0)).weekdays);
    }

    /** A weekly entry switched on with its row's switch alone is sent on back and stays on at the next start. */
    @Test
    public void plugWeeklyEntrySwitchedOnIsKept() throws Exception {
        ActivityUserSmartplugSchedule2List list = weeklyList(304);
        addWeekly(list, R.id.rlayout0_user_smartplug_schedule2_selectweek);
        leaveAndSave(list);

        ActivityUserSmartplugSchedule2List again = weeklyList(304);
        ListView rows = again.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals(0, ((NetMessage.GroupEntry) rows.getAdapter().getItem(0)).action);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.togglebtnEnable_item_smartplug_schedule2).performClick();
        leaveAndSave(again);

        ActivityUserSmartplugSchedule2List last = weeklyList(304);
        ListView kept = last.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> kept.getAdapter().getCount() == 1);
        assertEquals(1, ((NetMessage.GroupEntry) kept.getAdapter().getItem(0)).action);
    }

    /** Two hours marked in the older light's week show filled on its week grid, and with the schedule turned on come back at the next start. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lightHourScheduleIsKeptByTheLight() throws Exception {
        Activity config = openDevice(13);
        assertAnswered(config);
        click(config, R.id.imgSchedule_user_lightctrl_config);
        ActivityUserSmartplugScheduleList list = (ActivityUserSmartplugScheduleList) child(config);
        click(list, R.id.txtSetScript_user_smartplug_schedulelist);
        Activity day = child(list);
        android.view.ViewGroup week = day.findViewById(R.id.llayout_user_smartplug_scheduleday);
        tap(week.getChildAt(week.getChildCount() - 1), 0.5f, 0.5f); // a day of the week
        Activity time = child(day);
        ViewSmartplugScheduleTime grid = (ViewSmartplugScheduleTime) ((android.view.ViewGroup) time.findViewById(R.id.llayout_user_smartplug_scheduletime)).getChildAt(0);
        tap(grid, 0.3f, 0.3f);
        tap(grid, 0.6f, 0.6f);
        assertEquals(2, marked(grid.getScheduleArray()));
        time.onBackPressed();
        back(day, time);
        View weekGrid = week.getChildAt(week.getChildCount() - 1);
        Bitmap drawn = Bitmap.createBitmap(weekGrid.getWidth(), weekGrid.getHeight(), Bitmap.Config.ARGB_8888);
        weekGrid.draw(new Canvas(drawn));
        int filled = 0; // hour squares whose middle is neither empty nor the border colour
        for (int d = 0; d < 7; d++)
            for (int h = 0; h < 24; h++) {
                int middle = drawn.getPixel((int) (weekGrid.getWidth() / 8.3f * (1.5f + d)), (int) (weekGrid.getHeight() / 24f * (h + 0.5f)));
                if (middle != Color.rgb(0xca, 0xc5, 0xc3) && middle != Color.rgb(0xd6, 0xd6, 0xd4)) filled++;
            }
        assertEquals(2, filled);
        day.onBackPressed();
        back(list, day);
        ((ToggleButton) list.findViewById(R.id.togglebtnEnable_user_smartplug_schedulelist)).setChecked(true);
        list.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        Activity again = openDevice(13);
        assertAnswered(again);
        click(again, R.id.imgSchedule_user_lightctrl_config);
        ActivityUserSmartplugScheduleList reopened = (ActivityUserSmartplugScheduleList) child(again);
        assertTrue(((ToggleButton) reopened.findViewById(R.id.togglebtnEnable_user_smartplug_schedulelist)).isChecked());
        click(reopened, R.id.txtSetScript_user_smartplug_schedulelist);
        assertEquals(2, marked(shadowOf(reopened).getNextStartedActivity().getByteArrayExtra("TABLE0")));
    }

    private static Activity powerLimit() throws InterruptedException {
        Activity config = openDevice(304);
        click(config, R.id.imgWatt_user_smartplug_config);
        Activity used = child(config);
        click(used, R.id.imgSetup_user_smartplug_powerused_config);
        Activity limit = child(used);
        assertAnswered(limit);
        return limit;
    }

    /** The plug's use limit and its power protection (an empty value refused) read back at the next start. */
    @Test
    public void plugPowerSettingsAreKeptByThePlug() throws Exception {
        Activity limit = powerLimit();
        ((EditText) limit.findViewById(R.id.etUseLimit_smartplug_powerused_limit)).setText("120");
        limit.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(limit::isFinishing);
        assertEquals("120", ((EditText) powerLimit().findViewById(R.id.etUseLimit_smartplug_powerused_limit)).getText().toString());

        Activity power = openDevice(304, true);
        EditText temperature = power.findViewById(R.id.editTemper_user_smartplug_powerconfig);
        temperature.setText("");
        power.onBackPressed();
        assertEquals(power.getString(R.string.dialog_content_invalid_value), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        temperature.setText("45");
        ((ToggleButton) power.findViewById(R.id.togglebtnOverpowEnable_user_smartplug_powerconfig)).setChecked(true);
        power.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(power::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(power).getResultCode());

        Activity again = openDevice(304, true);
        assertEquals("45", ((EditText) again.findViewById(R.id.editTemper_user_smartplug_powerconfig)).getText().toString());
        assertTrue(((ToggleButton) again.findViewById(R.id.togglebtnOverpowEnable_user_smartplug_powerconfig)).isChecked());
    }

    private static CacheItem listed(int deviceTypeCode) {
        return NetClient.getInstance().getTasks().get(rowOf(deviceTypeCode));
    }

    /** The simple door's up and down and the IR remote's key reach the devices; the door's state reads back at the next start. */
    @Test
    public void doorAndRemoteKeysReachTheirDevices() throws Exception {
        Activity door = openDevice(12);
        click(door, R.id.imgUp_user_overheaddoor_config);
        click(door, R.id.imgDown_user_overheaddoor_config);
        Activity remote = openDevice(14);
        click(remote, R.id.button131);
        waitFor(() -> standIn.log.toString().contains("IR remote set: state 131")); // the remote sent the key

        openDevice(12);
        assertEquals(2, listed(12).key.extras.extraByte);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        float px = view.getWidth() * x, py = view.getHeight() * y;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
    }

    private static int marked(byte[] hours) {
        int n = 0;
        for (byte hour : hours) if (hour != 0) n++;
        return n;
    }
}
