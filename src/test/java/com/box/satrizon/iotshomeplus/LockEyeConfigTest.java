package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.back;
import static com.box.satrizon.iotshomeplus.StartApp.child;
import static com.box.satrizon.iotshomeplus.StartApp.next;
import static com.box.satrizon.iotshomeplus.StartApp.openDevice;
import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

import app.device.CacheItem;
import app.device.NetClient;

import com.box.satrizon.iotshomeplus.hicamplay.widget.ViewGLMonitorExt;
import com.box.satrizon.iotshomeplus.utility.HiCamManager;

/** The lock's jobs from the start, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class LockEyeConfigTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The actions a history list shows, sorted (events of one second come in any order). */
    static ArrayList<String> actions(ListView list) {
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((ActivityUserLockEyeHistory.HistoryItem) list.getAdapter().getItem(i)).action);
        }
        Collections.sort(out);
        return out;
    }

    /** Clicks the view and opens the screen it starts. */
    static Activity click(Activity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        return next(screen);
    }

    static String row(ActivityUserLockEyeSettingIDList list, int position) {
        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        View view = rows.getAdapter().getView(position, null, rows);
        return ((TextView) view.findViewById(R.id.txtDeviceName_item_dev_lockeye_id)).getText().toString();
    }

    /** Opens the list's first ID, types it in and leaves with back; returns the ID screen. */
    static ActivityUserLockEyeSettingID editFirst(ActivityUserLockEyeSettingIDList list, String name, String code) throws InterruptedException {
        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        rows.performItemClick(null, 0, 0);
        ActivityUserLockEyeSettingID id = (ActivityUserLockEyeSettingID) next(list);
        ((EditText) id.findViewById(R.id.editName_user_lockeye_setting_id)).setText(name);
        if (code != null) ((EditText) id.findViewById(R.id.editPass_user_lockeye_setting_id)).setText(code);
        id.onBackPressed();
        return id;
    }

    /** Saves what the ID screen asks to save; the list takes the ID back. */
    static void save(ActivityUserLockEyeSettingIDList list, ActivityUserLockEyeSettingID id) throws InterruptedException {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(id::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(id).getResultCode());
        shadowOf(list).receiveResult(id.getIntent().setComponent(new ComponentName(list, ActivityUserLockEyeSettingID.class)),
                shadowOf(id).getResultCode(), shadowOf(id).getResultIntent());
    }

    @Test
    public void idsAddedAreListedAfterReopeningAndOneDeleted() throws Exception {
        // The lock's settings, its IDs' menu (cards first) and the codes' menu.
        Activity menu = click(click(openDevice(330, false), R.id.imgSetup_user_lockeye_config), R.id.llayoutID_user_lockeye_setting);
        Activity codeMenu = click(menu, R.id.btnMenu02_user_common_menu);
        ActivityUserLockEyeSettingIDList cards = (ActivityUserLockEyeSettingIDList) click(menu, R.id.btnMenu01_user_common_menu);
        ActivityUserLockEyeSettingID card = editFirst(cards, "Front card", null);
        save(cards, card);
        assertEquals("1.\tFront card", row(cards, 0));

        ActivityUserLockEyeSettingIDList codes = (ActivityUserLockEyeSettingIDList) click(codeMenu, R.id.btnMenu01_user_common_menu); // 4 to 10 digits
        ActivityUserLockEyeSettingID code = editFirst(codes, "Guest", "12");
        assertEquals("密碼長度錯誤(正確長度需為4-10)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(code.isFinishing());
        ((EditText) code.findViewById(R.id.editPass_user_lockeye_setting_id)).setText("1234");
        code.onBackPressed();
        save(codes, code);
        // Another code with the same digits: the lock refuses it and the screen says why.
        ActivityUserLockEyeSettingIDList others = (ActivityUserLockEyeSettingIDList) click(codeMenu, R.id.btnMenu04_user_common_menu);
        ActivityUserLockEyeSettingID other = editFirst(others, "Other", "1234");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "欲設定密碼與其他密碼重複".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(other.isFinishing());

        // Reopened from the start, both lists show their IDs; the code is deleted.
        Activity lock = openDevice(330, false);
        menu = click(click(lock, R.id.imgSetup_user_lockeye_config), R.id.llayoutID_user_lockeye_setting);
        ActivityUserLockEyeSettingIDList cardsAgain = (ActivityUserLockEyeSettingIDList) click(menu, R.id.btnMenu01_user_common_menu);
        waitFor(() -> row(cardsAgain, 0).equals("1.\tFront card"));
        ActivityUserLockEyeSettingIDList codesAgain = (ActivityUserLockEyeSettingIDList)
                click(click(menu, R.id.btnMenu02_user_common_menu), R.id.btnMenu01_user_common_menu);
        waitFor(() -> row(codesAgain, 0).equals("1.\tGuest"));
        codesAgain.onContextItemSelected(new RoboMenuItem(1) { // the row's long-press menu: delete
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The lock's history lists the two IDs added and the one deleted.
        Activity history = click(lock, R.id.imgHistory_user_lockeye_config);
        ListView list = history.findViewById(R.id.lstHistory_user_overheaddoor_history);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("[刪除一般模式使用者密碼, 註冊一般模式使用者密碼, 註冊卡片]", actions(list).toString());
    }

    /**
     * Opens a child screen of the parent (which pauses), changes it, leaves it with back and hands
     * its result to the parent, which resumes.
     */
    static void edit(Activity parent, int id, Consumer<Activity> change) throws InterruptedException {
        parent.findViewById(id).performClick();
        Activity child = child(parent);
        change.accept(child);
        child.onBackPressed();
        back(parent, child);
    }

    /** From the start: the lock's settings as its long-press 'more' screen opens them (with the guard). */
    static Activity lockSettings() throws InterruptedException {
        return click(openDevice(330, true), R.id.imgSetup_user_lockeye_config);
    }

    @Test
    public void guardAndReminderSettingsReadBackAfterReopening() throws Exception {
        Activity setting = lockSettings();
        Activity guard = click(setting, R.id.llayoutGuard_user_lockeye_setting);
        edit(guard, R.id.btnSetSensor_user_overheaddoor_guard, sensor -> {
            ((CheckBox) sensor.findViewById(R.id.chkS01_user_lockeye_guard_sensor)).setChecked(true);
            ((CheckBox) sensor.findViewById(R.id.chkSUnlock_user_lockeye_guard_sensor)).setChecked(true);
        });
        edit(guard, R.id.btnSetRelay_user_overheaddoor_guard, relay -> {
            ((CheckBox) relay.findViewById(R.id.chkR01_user_lockeye_guard_relay)).setChecked(true);
            ((CheckBox) relay.findViewById(R.id.chkR02_user_lockeye_guard_relay)).setChecked(true);
        });
        edit(guard, R.id.btnAutoGD_user_overheaddoor_guard, alarm -> // the relays an intrusion alarm switches
                ((CheckBox) alarm.findViewById(R.id.chkR02_user_lockeye_guard_relay)).setChecked(true));
        guard.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(guard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(guard).getResultCode());

        Activity remind = click(setting, R.id.llayoutRemindDoor_user_lockeye_setting);
        CheckBox enable = remind.findViewById(R.id.chkEnableSch_user_lockeye_schedule_remind_setup);
        EditText minutes = remind.findViewById(R.id.editLongTimeDef_user_lockeye_schedule_remind_setup);
        enable.setChecked(true);
        minutes.setText("45");
        remind.findViewById(R.id.imgSetup_user_lockeye_schedule_remind_setup).performClick();
        waitFor(remind::isFinishing);

        // Reopened from the start, each screen shows what was saved, and the lock's version.
        setting = lockSettings();
        assertEquals(setting.getString(R.string.act_user_version_ver) + "\tV2.05",
                ((TextView) setting.findViewById(R.id.txtVersion_user_lockeye_setting)).getText().toString());
        guard = click(setting, R.id.llayoutGuard_user_lockeye_setting);
        Activity sensor = click(guard, R.id.btnSetSensor_user_overheaddoor_guard);
        assertTrue(((CheckBox) sensor.findViewById(R.id.chkS01_user_lockeye_guard_sensor)).isChecked());
        assertTrue(((CheckBox) sensor.findViewById(R.id.chkSUnlock_user_lockeye_guard_sensor)).isChecked());
        Activity relay = click(guard, R.id.btnSetRelay_user_overheaddoor_guard);
        assertTrue(((CheckBox) relay.findViewById(R.id.chkR01_user_lockeye_guard_relay)).isChecked());
        assertTrue(((CheckBox) relay.findViewById(R.id.chkR02_user_lockeye_guard_relay)).isChecked());
        Activity alarm = click(guard, R.id.btnAutoGD_user_overheaddoor_guard);
        assertFalse(((CheckBox) alarm.findViewById(R.id.chkR01_user_lockeye_guard_relay)).isChecked());
        assertTrue(((CheckBox) alarm.findViewById(R.id.chkR02_user_lockeye_guard_relay)).isChecked());
        remind = click(setting, R.id.llayoutRemindDoor_user_lockeye_setting);
        CheckBox enabled = remind.findViewById(R.id.chkEnableSch_user_lockeye_schedule_remind_setup);
        EditText minutesShown = remind.findViewById(R.id.editLongTimeDef_user_lockeye_schedule_remind_setup);
        waitFor(() -> minutesShown.getText().toString().equals("45"));
        assertTrue(enabled.isChecked());
    }

    /**
     * On the box's Wi-Fi, with the LAN link the box settings open, a long press on the lock's video
     * area opens the camera settings; the camera ticked there is shown on the lock's screen after
     * a new start.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the camera list draws its cameras' live pictures
    public void aCameraLinkedOnTheVideoIsShownAfterANewStart() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("DB_FIRST_VER").commit(); // the first start imports the bundled camera list
        Activity screen = StartApp.openOnTheBoxWifi("SK-1002", 330);
        Rect spot = new Rect(); // a finger held on the video
        assertTrue(screen.findViewById(R.id.llayoutVideo_user_lockeye_config).getGlobalVisibleRect(spot));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, spot.centerX(), spot.centerY(), 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Activity cameras = child(screen);
        ListView rows = cameras.findViewById(R.id.listCamera_user_overheaddoor2_vsrc_local);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals("Door camera", ((CacheItem) rows.getAdapter().getItem(0)).key.name);
        rows.performItemClick(null, 0, 0);
        cameras.findViewById(R.id.imgSure_user_overheaddoor2_vsrc_local).performClick();
        waitFor(cameras::isFinishing); // the box took the link; the lock's screen closes with it
        shadowOf(screen).receiveResult(cameras.getIntent().setComponent(new ComponentName(screen, ActivityUserHomeGuardBoxSettingCamera.class)),
                shadowOf(cameras).getResultCode(), shadowOf(cameras).getResultIntent());
        assertEquals(-77, shadowOf(screen).getResultCode());
        StartApp.closeScreens();

        // A new start: the lock opens showing it.
        LinearLayout video = openDevice(330, false).findViewById(R.id.llayoutVideo_user_lockeye_config);
        waitFor(() -> video.getChildCount() > 0 && video.getChildAt(video.getChildCount() - 1) instanceof ViewGLMonitorExt);
        waitFor(() -> HiCamManager.getInstance().camera.getSnapshot() != null);
        assertEquals("HICM-000001-SATRZ", HiCamManager.getInstance().camera.getUid());
    }

    /** A lock mode picked in the settings and confirmed (確認) is sent; the screen closes with the lock. */
    @Test
    public void aModeConfirmedIsSent() throws Exception {
        Activity setting = lockSettings();
        StartApp.settle(); // its connection up, the mode's prompt is armed
        Spinner mode = setting.findViewById(R.id.spinMode_user_lockeye_setting);
        mode.setSelection((mode.getSelectedItemPosition() + 1) % mode.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(setting::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
    }

    @Test
    public void unlockIsCarriedOutAndListedInTheHistory() throws Exception {
        ActivityUserLockEyeConfig lock = (ActivityUserLockEyeConfig) openDevice(330, false);
        ToggleButton bolt = lock.findViewById(R.id.tbtnLockSW_user_lockeye_config);
        assertFalse(bolt.isChecked());
        bolt.performClick(); // lock
        waitFor(bolt::isEnabled);
        lock.finish();

        // Reopened from the start, the lock is locked as the box reports it; then unlocked.
        lock = (ActivityUserLockEyeConfig) openDevice(330, false);
        ToggleButton bolt2 = lock.findViewById(R.id.tbtnLockSW_user_lockeye_config);
        waitFor(bolt2::isChecked);
        bolt2.performClick(); // unlock
        waitFor(() -> bolt2.isEnabled() && !bolt2.isChecked()); // as the box reports it

        lock.findViewById(R.id.imgHistory_user_lockeye_config).performClick();
        Activity history = next(lock);
        ListView list = history.findViewById(R.id.lstHistory_user_overheaddoor_history);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("[\u9580\u88ab\u4e0a\u9396, \u9580\u88ab\u89e3\u9396]", actions(list).toString()); // locked, unlocked
    }

    /** With the lock's camera passed on (as its second screen does), a day picked on the history asks the camera for that day's recordings; its other list commands are read too. */
    @Test
    public void historyAsksTheCameraForTheDayPicked() throws Exception {
        Activity lock = openDevice(330, false);
        lock.startActivity(new Intent(lock, ActivityUserLockEyeHistory.class).putExtras(lock.getIntent())
                .putExtra("DEVICE_CAMERA_0", NetClient.getInstance().getTasks().get(StartApp.rowOf(19)).key));
        ActivityUserLockEyeHistory history = (ActivityUserLockEyeHistory) next(lock);
        SecurityBoxTest.aDayPickedListsItsRecordings(history, () -> history.camera, () -> history.fileList.size());
    }
}
