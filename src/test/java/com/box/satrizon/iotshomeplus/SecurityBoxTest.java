package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.annotation.GraphicsMode;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.netservice.NetMessage;
import com.velrevia.content.VelreViaDefines;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.device.CacheItem;
import app.device.NetClient;

/** The wireless security box, the LC box and the SBLD box, from the start against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class SecurityBoxTest {

    static final long WA = 100505L, LC = 100502L, SBLD = 100504L;

    @Rule
    public final StandInRule standIn = new StandInRule();
    private ActivityUserNoBoxMain main;

    @After
    public void tearDown() {
        System.clearProperty("wifi.ssid");
        for (ActivityController<? extends Activity> screen : screens.values()) { // left, so their threads stop sending
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already left
            }
        }
        screens.clear();
    }

    private static final HashMap<Activity, ActivityController<? extends Activity>> screens = new HashMap<Activity, ActivityController<? extends Activity>>();

    static Activity open(Intent intent) throws InterruptedException {
        assertNotNull(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(StartApp.classOf(intent), intent).setup();
        Activity screen = controller.get();
        screens.put(screen, controller);
        for (int i = 0; i < 15; i++) { // the screen asks its box and reads the replies
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        return screen;
    }

    /** Starts the app at the main page (again) and returns the device's row there. */
    private CacheItem start(long sequence) throws InterruptedException {
        NetClient.getInstance().disconnect();
        main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> row(sequence) >= 0 && list.getAdapter().getCount() > row(sequence));
        return NetClient.getInstance().getTasks().get(row(sequence));
    }

    private static int row(long sequence) {
        ArrayList<CacheItem> devices = NetClient.getInstance().getTasks();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).key.macAddress == sequence) return i;
        }
        return -1;
    }

    /** On the box's Wi-Fi, the box settings from the row's long press open the LAN link the box's accessory screens need. */
    private void lanLink(long sequence) throws InterruptedException {
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(sequence), row(sequence));
        main.onContextItemSelected(new RoboMenuItem(3));
        Activity menu = open(shadowOf(main).getNextStartedActivity());
        menu.findViewById(R.id.btnBoxSetting_user_midway_menu).performClick();
        open(shadowOf(menu).getNextStartedActivity());
        waitFor(() -> NetClient.getInstance().getTasks().get(row(sequence)).flags == 1);
        main.refreshList();
    }

    /** Clicks the device's row on the main page and opens the screen it starts. */
    private Activity openDevice(long sequence) throws InterruptedException {
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        list.performItemClick(null, row(sequence), row(sequence));
        return open(shadowOf(main).getNextStartedActivity());
    }

    static List<String> rows(ListView list) {
        ArrayList<String> texts = new ArrayList<String>();
        for (int at = 0; at < list.getAdapter().getCount(); at++) {
            StartApp.texts(list.getAdapter().getView(at, null, list), texts);
        }
        return texts;
    }

    /** Zone one armed and disarmed on the box's screen, then 'guard all' from the main page; the history lists the arming. */
    @Test
    public void wirelessBoxArmsAndDisarms() throws Exception {
        start(WA);
        Activity box = openDevice(WA);
        // Zone two has no sensor: the screen refuses to arm it with its own message.
        box.findViewById(R.id.btnRelay3_user_hgboxwa_config_expandlist).performClick();
        assertEquals("佈防失敗:此區域沒有加入感測器或感測器警示中",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        box.findViewById(R.id.btnRelay2_user_hgboxwa_config_expandlist).performClick();
        StartApp.settle(); // sent before the app starts again
        assertEquals(1, start(WA).key.wirelessBoxInfo.armedZones);

        box = openDevice(WA);
        box.findViewById(R.id.btnRelay2_user_hgboxwa_config_expandlist).performClick();
        StartApp.settle();
        assertEquals(0, start(WA).key.wirelessBoxInfo.armedZones);

        // 'guard all' from the main page's long press: zone one arms, the zones without a sensor refuse.
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(WA), row(WA));
        main.onContextItemSelected(new RoboMenuItem(8));
        Activity guard = open(shadowOf(main).getNextStartedActivity());
        ListView results = guard.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> rows(results).toString().contains("佈防成功"));
        assertEquals("[WA box , 佈防成功, WA box , 佈防失敗, 原因:此區域沒有任何運作中的感測器]", rows(results).subList(0, 5).toString());
        assertEquals(1, start(WA).key.wirelessBoxInfo.armedZones);

        box = openDevice(WA);
        box.findViewById(R.id.imgHistory_user_hgboxwa_config_expandlist).performClick();
        ListView history = open(shadowOf(box).getNextStartedActivity()).findViewById(R.id.lstHistory_user_overheaddoor_history);
        waitFor(() -> rows(history).size() >= 9);
        List<String> actions = new ArrayList<String>();
        for (int i = 1; i < rows(history).size(); i += 3) actions.add(rows(history).get(i));
        assertTrue(actions.toString(), actions.containsAll(List.of("區域一撤防", "設定區域一佈防"))
                && actions.indexOf("設定區域一佈防") != actions.lastIndexOf("設定區域一佈防"));
        assertEquals("0912345678", rows(history).get(2));
    }

    /** Picks the day on the date picker that the history screen's date field opens. */
    static void pickDay(Activity history, int field, Calendar day) {
        history.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the day on
    }

    /**
     * On a history screen that lists its camera's recordings: one day picked (three days back) as both start and end
     * lists that day's three; the camera's list on its other list commands (16701, 16685) is read as well.
     */
    static void aDayPickedListsItsRecordings(Activity history, java.util.function.Supplier<com.velrevia.control.HiCamera> camera, java.util.function.IntSupplier listed) throws InterruptedException {
        waitFor(() -> listed.getAsInt() > 0);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        pickDay(history, R.id.txtDateStart_user_overheaddoor_history, day);
        pickDay(history, R.id.txtDateEnd_user_overheaddoor_history, day);
        waitFor(() -> listed.getAsInt() == 3); // at 08:00, 12:30 and 19:45
        day.set(Calendar.HOUR_OF_DAY, 0);
        long from = day.getTimeInMillis(), oneDay = 24 * 3600 * 1000L;
        camera.get().sendIOCtrl(16701, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, from, from + 2 * oneDay - 1000, (byte) 0, 1));
        waitFor(() -> listed.getAsInt() == 6);
        camera.get().sendIOCtrl(16685, VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, from, from + oneDay - 1000, (byte) 0, 1));
        waitFor(() -> listed.getAsInt() == 3);
    }

    /** The WA box's history asks its camera for the recordings of whole days: one day picked lists its three; the camera's other list commands are read too. */
    @Test
    public void wirelessBoxHistoryListsTheCameraRecordingsOfTheDaysPicked() throws Exception {
        start(WA);
        Activity box = openDevice(WA);
        box.findViewById(R.id.imgHistory_user_hgboxwa_config_expandlist).performClick();
        Intent intent = shadowOf(box).getNextStartedActivity(); // as with a camera linked to the box
        intent.putExtra("DEVICE_CAMERA_0", NetClient.getInstance().getTasks().get(StartApp.rowOf(19)).key);
        ActivityUserHGBoxWAHistory history = (ActivityUserHGBoxWAHistory) open(intent);
        aDayPickedListsItsRecordings(history, () -> history.camera0, () -> history.records0.size());
    }

    /** Opens the screen the given screen started, as Android does: the starting screen pauses. */
    static Activity child(Activity parent) throws InterruptedException {
        screens.get(parent).pause();
        return open(shadowOf(parent).getNextStartedActivity());
    }

    /** The child has finished: it pauses, its result goes to the parent, which resumes. */
    static void back(Activity parent, Activity child) throws InterruptedException {
        screens.get(child).pause();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        screens.get(parent).resume();
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /** The LC box: relay one switched on, its name and the box's alert set, a Monday and Wednesday schedule; all read back at the next start, and the history lists the switching. */
    @Test
    public void lcBoxRelaysSettingsScheduleHistory() throws Exception {
        start(LC);
        Activity box = openDevice(LC);
        box.findViewById(R.id.tbtnRelay01_user_lcbox_config).performClick();

        box.findViewById(R.id.imgSetup_user_lcbox_config).performClick();
        ActivityUserLCBoxSetting setting = (ActivityUserLCBoxSetting) child(box);
        setting.findViewById(R.id.llayoutRelay1_user_lcbox_setting).performClick();
        Activity relay = child(setting);
        ((android.widget.EditText) relay.findViewById(R.id.editName_user_lcbox_setting_relay)).setText("Garden light");
        relay.findViewById(R.id.imgBack_user_lcbox_setting_relay).performClick();
        back(setting, relay);
        setting.findViewById(R.id.togglebtnAlert_user_lcbox_setting).performClick();
        setting.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(setting::isFinishing);

        box.findViewById(R.id.imgRelay01Schedule_user_lcbox_config).performClick();
        Activity schedules = child(box);
        addMondayWednesday(schedules, R.id.llayoutWeek_user_lcbox_schedule2_setup, R.id.editName_user_lcbox_schedule2_setup,
                R.id.imgSetup_user_lcbox_schedule2_setup, "Watering");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(schedules::isFinishing);

        CacheItem again = start(LC);
        assertEquals(0x80, again.key.calibration.notifyBits & 0x80);
        box = openDevice(LC);
        assertTrue(((android.widget.ToggleButton) box.findViewById(R.id.tbtnRelay01_user_lcbox_config)).isChecked());
        assertEquals("Garden light", ((TextView) box.findViewById(R.id.txtRelay01Name_user_lcbox_config)).getText().toString());
        box.findViewById(R.id.imgRelay01Schedule_user_lcbox_config).performClick();
        Activity list = child(box);
        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> rows(rows).size() > 0);
        assertTrue(rows(rows).contains("Watering"));
        rows.performItemClick(null, 0, 0);
        assertEquals(0x0a, ((NetMessage.GroupEntry) shadowOf(list).getNextStartedActivity().getSerializableExtra("SCHEDULE")).weekdays);
        back(box, list);

        box.findViewById(R.id.imgHistory_user_lcbox_config).performClick();
        ListView history = child(box).findViewById(R.id.lstHistory_user_overheaddoor_history);
        waitFor(() -> rows(history).contains("開關一打開"));
        assertEquals("[開關一打開, LC box]", rows(history).subList(1, 3).toString());
    }

    /** A weekly schedule (Monday and Wednesday) added on the schedule list the screen opens; the list saves it on leaving. */
    static void addMondayWednesday(Activity list, int week, int name, int save, String title) throws InterruptedException {
        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        Activity setup = child(list);
        setup.findViewById(week).performClick();
        Activity days = child(setup);
        for (int day : new int[]{R.id.llayoutWeekTus_user_lcbox_schedule2_selectweek, R.id.llayoutWeekThu_user_lcbox_schedule2_selectweek,
                R.id.llayoutWeekFri_user_lcbox_schedule2_selectweek, R.id.llayoutWeekSat_user_lcbox_schedule2_selectweek,
                R.id.llayoutWeekSun_user_lcbox_schedule2_selectweek}) days.findViewById(day).performClick();
        days.onBackPressed();
        back(setup, days);
        ((android.widget.EditText) setup.findViewById(name)).setText(title);
        setup.findViewById(save).performClick();
        back(list, setup);
        list.onBackPressed();
    }

    /** The SBLD box: relay three set to its third mode, its name and the box's alert set, a Monday and Wednesday schedule; all read back at the next start. */
    @Test
    public void sbldBoxRelaysSettingsSchedule() throws Exception {
        start(SBLD);
        Activity box = openDevice(SBLD);
        box.findViewById(R.id.imgRelay03btn03_user_lcsbld_config).performClick();

        box.findViewById(R.id.imgSetup_user_lcsbld_config).performClick();
        Activity setting = child(box);
        setting.findViewById(R.id.llayoutRelay3_user_lcsbld_setting).performClick();
        Activity relay = child(setting);
        ((android.widget.EditText) relay.findViewById(R.id.editName_user_lcsbld_setting_relay)).setText("Curtain");
        relay.findViewById(R.id.imgBack_user_lcsbld_setting_relay).performClick();
        back(setting, relay);
        setting.findViewById(R.id.togglebtnAlert_user_lcsbld_setting).performClick();
        setting.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(setting::isFinishing);
        back(box, setting);

        box.findViewById(R.id.imgRelay03Schedule_user_lcsbld_config).performClick();
        Activity schedules = child(box);
        addMondayWednesday(schedules, R.id.llayoutWeek_user_lcsbld_schedule2_setup, R.id.editName_user_lcsbld_schedule2_setup,
                R.id.imgSetup_user_lcsbld_schedule2_setup, "Morning");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(schedules::isFinishing);

        CacheItem again = start(SBLD);
        assertEquals(0x80, again.key.blindInfo.modeB & 0x80);
        assertEquals(2, again.key.blindInfo.relay3Mode);
        box = openDevice(SBLD);
        assertEquals("Curtain", ((TextView) box.findViewById(R.id.txtRelay03Name_user_lcsbld_config)).getText().toString());
        box.findViewById(R.id.imgRelay03Schedule_user_lcsbld_config).performClick();
        Activity list = child(box);
        ListView rows = list.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> rows(rows).toString().contains("Morning"));
        rows.performItemClick(null, 0, 0);
        assertEquals(0x0a, ((NetMessage.GroupEntry) shadowOf(list).getNextStartedActivity().getSerializableExtra("SCHEDULE")).weekdays);
    }

    /** Opens the WA box's settings from the start and, on them, the schedule list this row opens (the arm schedules through their menu). */
    private Activity waSchedules(int row) throws InterruptedException {
        Activity box = openDevice(WA);
        box.findViewById(R.id.imgTool3_user_hgboxwa_config_expandlist).performClick();
        Activity setting = child(box);
        setting.findViewById(row).performClick();
        Activity list = child(setting);
        if (row != R.id.llayoutArmSch_hgboxwa_setting) return list;
        list.findViewById(R.id.btnMenu01_user_common_menu).performClick();
        return child(list);
    }

    /** Adds a schedule for zone one, named so, on the list's setup screen and saves the list as it asks on leaving. */
    private static void addZoneOne(Activity list, String name) throws InterruptedException {
        list.findViewById(R.id.imgTool3_user_common_list).performClick();
        Activity setup = child(list);
        ((android.widget.CheckBox) setup.findViewById(R.id.chkArea01_user_hgboxwa_schedule_arm_setup)).setChecked(true);
        ((android.widget.EditText) setup.findViewById(R.id.editName_user_hgboxwa_schedule_arm_setup)).setText(name);
        setup.findViewById(R.id.imgSetup_user_hgboxwa_schedule_arm_setup).performClick();
        back(list, setup);
        list.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(list::isFinishing);
    }

    /** An arm schedule and a no-arm notice for zone one are kept by the box: their lists show them after a new start. */
    @Test
    public void wirelessBoxSchedulesKept() throws Exception {
        start(WA);
        addZoneOne(waSchedules(R.id.llayoutArmSch_hgboxwa_setting), "Night");
        start(WA);
        addZoneOne(waSchedules(R.id.llayoutNoArmSch_hgboxwa_setting), "Leaving");

        start(WA);
        ListView arm = waSchedules(R.id.llayoutArmSch_hgboxwa_setting).findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> rows(arm).size() > 0);
        assertEquals(1, arm.getAdapter().getCount());
        assertTrue(rows(arm).contains("Night"));
        start(WA);
        ListView notice = waSchedules(R.id.llayoutNoArmSch_hgboxwa_setting).findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> rows(notice).size() > 0);
        assertEquals(1, notice.getAdapter().getCount()); // the empty slots sent with it are no schedules
        assertTrue(rows(notice).contains("Leaving"));
    }

    /** An arm schedule renamed on its setup screen and left by back: the box keeps the new name. */
    @Test
    public void wirelessBoxArmScheduleEdited() throws Exception {
        start(WA);
        addZoneOne(waSchedules(R.id.llayoutArmSch_hgboxwa_setting), "Night");
        start(WA);
        Activity list = waSchedules(R.id.llayoutArmSch_hgboxwa_setting);
        ListView arm = list.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> rows(arm).size() > 0);
        arm.performItemClick(null, 0, 0);
        Activity setup = child(list);
        ((EditText) setup.findViewById(R.id.editName_user_hgboxwa_schedule_arm_setup)).setText("Late");
        setup.onBackPressed();
        back(list, setup);
        list.onBackPressed(); // the list asks to save what changed
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(list::isFinishing);

        start(WA);
        ListView kept = waSchedules(R.id.llayoutArmSch_hgboxwa_setting).findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> rows(kept).size() > 0);
        assertTrue(rows(kept).toString(), rows(kept).contains("Late"));
    }

    /** The names the WA box's screen lists in one group of its accessories (1 and 3 sensors, 2 relays). */
    static List<String> accessories(Activity box, int group) {
        ExpandableListView list = box.findViewById(R.id.expandlistDevice_user_hgboxwa_config_expandlist);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
            names.add(StartApp.texts(list.getExpandableListAdapter().getChildView(group, i, false, null, list), new ArrayList<String>()).get(0));
        }
        return names;
    }

    /** Adds a door sensor on the box's add screen by its code, typed or read from a QR picture, under this name. */
    private static void addDoorSensor(Activity box, String code, boolean byQr, String name) throws Exception {
        box.findViewById(R.id.imgAdd_user_hgboxwa_config_expandlist).performClick();
        Activity add = child(box);
        add.findViewById(R.id.llayoutAddDoorMagnet_user_hgboxwa_setting_adddevice).performClick();
        Activity byCode = child(add);
        if (byQr) {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
            Bitmap picture = Bitmap.createBitmap(280, 280, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.WHITE);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) picture.setPixel(20 + x, 20 + y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
            File file = File.createTempFile("accessory", ".png");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.setProperty(CameraManager.PICTURE_PROPERTY, file.getPath());
            byCode.findViewById(R.id.btnQR_user_hgboxwa_setting_adddevice_i01).performClick();
            Activity scan = child(byCode);
            SurfaceView preview = scan.findViewById(R.id.preview_view);
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(preview.getHolder());
            waitFor(scan::isFinishing);
            back(byCode, scan);
        } else {
            ((EditText) byCode.findViewById(R.id.editDeviceID_user_hgboxwa_setting_adddevice_i01)).setText(code);
        }
        byCode.findViewById(R.id.imgSure_user_hgboxwa_setting_adddevice_i01).performClick();
        Activity search = child(byCode);
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null); // the box found the sensor
        Activity sensor = child(search);
        ((EditText) sensor.findViewById(R.id.editName_user_hgboxwa_setting_sensor)).setText(name);
        sensor.findViewById(R.id.imgSure_user_hgboxwa_setting_sensor).performClick();
        waitFor(sensor::isFinishing);
        back(search, sensor);
        back(byCode, search);
        back(add, byCode);
        back(box, add);
    }

    /** Accessories: door sensors added by a typed code and by a QR picture are listed; one renamed, one deleted, the siren's name and restore time set; a new start lists them so. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wirelessBoxAccessories() throws Exception {
        System.setProperty("wifi.ssid", "SK-1005");
        start(WA);
        lanLink(WA);
        Activity box = openDevice(WA);
        addDoorSensor(box, "ABCDE3805030", false, "Porch");
        addDoorSensor(box, "FGHIJ3805030", true, "Garage");
        assertEquals("[Front door, Hall PIR, Porch, Garage]", accessories(box, 1).toString());
        // A code already added is refused on the add screen.
        box.findViewById(R.id.imgAdd_user_hgboxwa_config_expandlist).performClick();
        Activity add = child(box);
        add.findViewById(R.id.llayoutAddDoorMagnet_user_hgboxwa_setting_adddevice).performClick();
        Activity again = child(add);
        ((EditText) again.findViewById(R.id.editDeviceID_user_hgboxwa_setting_adddevice_i01)).setText("ABCDE3805030");
        again.findViewById(R.id.imgSure_user_hgboxwa_setting_adddevice_i01).performClick();
        assertEquals("裝置已存在", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());

        start(WA);
        lanLink(WA);
        ActivityUserHGBoxWAConfigExpandList listed = (ActivityUserHGBoxWAConfigExpandList) openDevice(WA);
        assertEquals("[Front door, Hall PIR, Porch, Garage]", accessories(listed, 1).toString());
        listed.childClickListener.onChildClick(null, null, 1, 2, 2);
        Activity porch = child(listed);
        ((EditText) porch.findViewById(R.id.editName_user_hgboxwa_setting_sensor)).setText("Back porch");
        porch.findViewById(R.id.tbtnDisable_user_hgboxwa_setting_sensor).performClick();
        porch.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(porch::isFinishing);
        back(listed, porch);

        listed.childClickListener.onChildClick(null, null, 2, 0, 0);
        Activity siren = child(listed);
        ((EditText) siren.findViewById(R.id.editName_user_hgboxwa_setting_relay)).setText("Alarm siren");
        ((Spinner) siren.findViewById(R.id.spinRestoreTime_user_hgboxwa_setting_relay)).setSelection(3);
        siren.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(siren::isFinishing);
        back(listed, siren);

        RoboMenuItem delete = new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(1, 3), 3);
            }
        };
        listed.onContextItemSelected(delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> accessories(listed, 1).size() == 3);

        CacheItem reopened = start(WA);
        Activity box2 = openDevice(WA);
        assertEquals("[Front door, Hall PIR, Back porch]", accessories(box2, 1).toString());
        assertEquals("[Alarm siren]", accessories(box2, 2).toString());
        assertEquals(5, reopened.key.wirelessBoxInfo.camAccounts[0].restoreCode);
        assertEquals(1, reopened.key.wirelessBoxInfo.accessories[2].disableFlag);
    }
}
