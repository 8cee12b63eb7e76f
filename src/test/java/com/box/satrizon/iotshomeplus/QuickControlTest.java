package com.box.satrizon.iotshomeplus;

import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.box.satrizon.iotshomeplus.utility.CameraSlotStore;
import com.box.satrizon.iotshomeplus.widget.ItemWidgetProvider;
import com.box.satrizon.iotshomeplus.utility.LegacyCameraSlotStore;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.NetClient;
import app.util.AppDatabase;

/** Quick control, scenes and the shutter widget: their commands change the stand-in's devices. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class QuickControlTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The quick page's row of the device of this type, as the list shows it. */
    static View row(Activity page, int type) throws InterruptedException {
        ListView list = page.findViewById(R.id.listviewMain_user_quickctrldev_list);
        for (int i = 0; i < 1500; i++) {
            for (int at = 0; at < list.getAdapter().getCount(); at++) {
                if (((CacheItem) list.getAdapter().getItem(at)).key.deviceTypeCode == type) return list.getAdapter().getView(at, null, list);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("no row of type " + type);
    }

    static boolean checked(Activity page, int type, int toggle) throws InterruptedException {
        return ((ToggleButton) row(page, type).findViewById(toggle)).isChecked();
    }

    /** After a new start, the shutter's history (2 days) lists these events, with the alarm the stand-in recorded at its start. */
    static void doorHistoryLists(int... events) throws InterruptedException {
        Activity door = StartApp.next(StartApp.openDevice(302, false));
        door.findViewById(R.id.imgHistory_user_overheaddoor_config).performClick();
        ListView rows = StartApp.next(door).findViewById(R.id.lstHistory_user_overheaddoor_history);
        waitFor(() -> rows.getAdapter().getCount() == events.length + 1);
        List<String> listed = new ArrayList<String>(), expected = new ArrayList<String>(List.of("發生警報"));
        for (int at = 0; at < rows.getAdapter().getCount(); at++)
            listed.add(((TextView) rows.getAdapter().getView(at, null, rows).findViewById(R.id.txtEvent_historylist)).getText().toString());
        for (int event : events) expected.add(door.getString(event));
        assertTrue(listed.toString(), listed.containsAll(expected));
    }

    /**
     * From start page 3: a guard box relay, then the plug and the light switch on, the shutter's
     * relay too, and it moves up and down; a new start shows them on and the door's history the moves.
     */
    @Test
    public void quickPageSwitchesAndMoves() throws Exception {
        Activity page = StartApp.openStartPage(3);
        row(page, 306).findViewById(R.id.tbtnRelay1_item_quickctrl_lcb).performClick();
        row(page, 304).findViewById(R.id.tbtnRelay1_item_quickctrl_lc).performClick();
        row(page, 303).findViewById(R.id.tbtnRelay1_item_quickctrl_lc).performClick();
        row(page, 302).findViewById(R.id.tbtnRelay1_item_quickctrl_rs).performClick();
        row(page, 302).findViewById(R.id.imgUp_item_quickctrl_rs).performClick();
        StartApp.settle();
        row(page, 302).findViewById(R.id.imgDown_item_quickctrl_rs).performClick();
        StartApp.settle();

        page.finish();
        shadowOf(Looper.getMainLooper()).idle();
        NetClient.getInstance().disconnect();
        Activity again = StartApp.openStartPage(3);
        assertTrue(checked(again, 306, R.id.tbtnRelay1_item_quickctrl_lcb));
        assertTrue(checked(again, 304, R.id.tbtnRelay1_item_quickctrl_lc));
        assertTrue(checked(again, 303, R.id.tbtnRelay1_item_quickctrl_lc));
        assertTrue(checked(again, 302, R.id.tbtnRelay1_item_quickctrl_rs));
        assertFalse(checked(again, 306, R.id.tbtnRelay2_item_quickctrl_lcb));
        doorHistoryLists(R.string.notify_system_rollershutter_dooropen, R.string.notify_system_rollershutter_doorclose);
    }

    /** Adds one action on the scene's settings screen through the action editor: device, 開啟, delay. */
    static void addAction(Activity setting, int type, int delay) throws Exception {
        setting.findViewById(R.id.imgActionAdd_user_scene_setting).performClick();
        Intent toEditor = shadowOf(setting).getNextStartedActivity();
        Activity editor = StartApp.open(toEditor);
        editor.findViewById(R.id.llayoutCondition_user_iotprogram_setting_action).performClick();
        Intent toSelect = shadowOf(editor).getNextStartedActivity();
        Activity select = StartApp.open(toSelect);
        ListView devices = select.findViewById(R.id.listviewMain_user_common_list);
        for (int at = 0; at < devices.getAdapter().getCount(); at++) {
            Object item = devices.getAdapter().getItem(at);
            CacheItem device = item instanceof CameraSlotStore.SlotGroup ? ((CameraSlotStore.SlotGroup) item).key
                    : ((LegacyCameraSlotStore.LegacySlotGroup) item).key;
            if (device.key.deviceTypeCode == type) devices.performItemClick(null, at, at);
        }
        shadowOf(editor).receiveResult(toSelect, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) editor.findViewById(R.id.spinActAct_user_iotprogram_setting_action)).setSelection(1);
        ((EditText) editor.findViewById(R.id.editActTime_user_iotprogram_setting_action)).setText(Integer.toString(delay));
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.imgSetup_user_iotprogram_setting_action).performClick();
        shadowOf(setting).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> rows(ListView list) {
        ArrayList<String> texts = new ArrayList<String>();
        for (int at = 0; at < list.getAdapter().getCount(); at++) {
            for (String text : StartApp.texts(list.getAdapter().getView(at, null, list), new ArrayList<String>())) texts.add(text.trim());
        }
        return texts;
    }

    /** A new scene of plug on and light on after 1 s, run from its page; its rows name the actions. */
    private void sceneRuns(Activity scenes) throws Exception {
        scenes.findViewById(R.id.imgAdd_user_scene).performClick();
        Intent toSetting = shadowOf(scenes).getNextStartedActivity();
        Activity setting = StartApp.open(toSetting);
        ListView actions = setting.findViewById(R.id.listviewMain_user_scene_setting);
        waitFor(() -> actions.getAdapter() != null);
        addAction(setting, 304, 0);
        addAction(setting, 303, 1);
        assertEquals(Arrays.asList("Smart plug", "打開", "Light controller", "延遲1秒後 打開"), rows(actions));
        setting.findViewById(R.id.imgSure_user_user_scene_setting).performClick();
        shadowOf(scenes).receiveResult(toSetting, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        scenes.findViewById(R.id.viewpager).findViewById(0).performClick();
        for (java.lang.reflect.Field sender : scenes.getClass().getDeclaredFields()) { // the page's sender has sent the last action
            if (sender.getType() != Thread.class) continue;
            sender.setAccessible(true);
            waitFor(() -> {
                try {
                    return sender.get(scenes) == null || !((Thread) sender.get(scenes)).isAlive();
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
        }
        StartApp.settle();
        NetClient.getInstance().disconnect();
        Activity quick = StartApp.openStartPage(3);
        assertTrue(checked(quick, 304, R.id.tbtnRelay1_item_quickctrl_lc) && checked(quick, 303, R.id.tbtnRelay1_item_quickctrl_lc));
    }

    @Test
    public void sceneFromStartPage1() throws Exception {
        sceneRuns(StartApp.openStartPage(1));
    }

    /** The older scene page, opened from the quick page's 情境; its page menu button shows the page menu. */
    @Test
    public void sceneFromQuickPage() throws Exception {
        Activity quick = StartApp.openStartPage(3);
        quick.findViewById(R.id.llayoutChangePage_user_main).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewMain_dialog_common_listview)).performItemClick(null, 1, 1);
        Intent toScenes = shadowOf(quick).getNextStartedActivity();
        assertEquals(ActivityUserNoBoxScene.class.getName(), toScenes.getComponent().getClassName());
        Activity scenes = Robolectric.buildActivity(ActivityUserNoBoxScene.class, toScenes).setup().get();
        scenes.findViewById(R.id.btnPageMenu_user_scene).performClick(); // its page menu shows
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scenes.getString(R.string.act_user_boxlist_menu_addPage), ((android.view.MenuItem) menu.getListView().getItemAtPosition(0)).getTitle().toString());
        menu.dismiss();
        sceneRuns(scenes);
    }

    /** A saved scene, deleted after the page was shown again with no result between (screen off and on), is gone; its menu shows again after a cancel, a delete and a pick on an empty place. */
    @Test
    public void aSceneDeletedAfterTheScreenWasOffIsGone() throws Exception {
        Activity scenes = StartApp.openStartPage(1);
        scenes.findViewById(R.id.imgAdd_user_scene).performClick();
        Intent toSetting = shadowOf(scenes).getNextStartedActivity();
        Activity setting = StartApp.open(toSetting);
        setting.findViewById(R.id.imgSure_user_user_scene_setting).performClick();
        shadowOf(scenes).receiveResult(toSetting, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        StartApp.closeScreens(); // the page saves its scene
        StartApp.bindNetService();
        ActivityController<ActivityUserNoBoxScene2> page = Robolectric.buildActivity(ActivityUserNoBoxScene2.class).setup();
        View pager = page.get().findViewById(R.id.viewpager);
        waitFor(() -> ((ViewGroup) pager.findViewById(0)).getChildCount() > 0);
        page.pause().resume();
        StartApp.settle();
        menuOnLongPress(pager.findViewById(0)).getListView().performItemClick(null, 4, 4);
        waitFor(() -> StartApp.alertText().equals("確定刪除此劇本"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 取消
        shadowOf(Looper.getMainLooper()).idle();
        menuOnLongPress(pager.findViewById(0)).getListView().performItemClick(null, 4, 4); // its menu shows again
        StartApp.answer("確定刪除此劇本");
        assertEquals(0, ((ViewGroup) pager.findViewById(0)).getChildCount());
        menuOnLongPress(pager.findViewById(0)).getListView().performItemClick(null, 1, 1); // and after the delete, 更改名稱 on the empty place
        shadowOf(Looper.getMainLooper()).idle();
        menuOnLongPress(pager.findViewById(0));
        page.pause().stop().destroy();
    }

    /** A long press on this place of the scene page shows the place's menu. */
    static android.app.AlertDialog menuOnLongPress(View place) {
        place.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing() && menu.getListView() != null && menu.getListView().getCount() == 5);
        return menu;
    }

    /** A scene added, its page then left in the background (paused and stopped) and its process killed, is kept. */
    @Test
    public void aSceneAddedIsKeptWhenTheBackgroundedProcessIsKilled() throws Exception {
        StartApp.bindNetService();
        ActivityController<ActivityUserNoBoxScene2> page = Robolectric.buildActivity(ActivityUserNoBoxScene2.class).setup();
        StartApp.settle();
        page.get().findViewById(R.id.imgAdd_user_scene).performClick();
        Intent toSetting = shadowOf(page.get()).getNextStartedActivity();
        Activity setting = StartApp.open(toSetting);
        setting.findViewById(R.id.imgSure_user_user_scene_setting).performClick();
        shadowOf(page.get()).receiveResult(toSetting, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        page.pause().stop();
        View pager = Robolectric.buildActivity(ActivityUserNoBoxScene2.class).setup().get().findViewById(R.id.viewpager);
        waitFor(() -> ((ViewGroup) pager.findViewById(0)).getChildCount() > 0);
    }

    /** A picture chosen for a new scene shows as its icon: the file the icon picker writes is the one read. */
    @Test
    public void aChosenPictureShowsAsTheSceneIcon() throws Exception {
        Activity scenes = StartApp.openStartPage(1);
        scenes.findViewById(R.id.imgAdd_user_scene).performClick();
        Activity setting = StartApp.open(shadowOf(scenes).getNextStartedActivity());
        setting.findViewById(R.id.imgIcon_user_scene_setting).performClick();
        Intent toPicker = shadowOf(setting).getNextStartedActivity();
        String name = "pic_for_device_" + toPicker.getLongExtra("MAC", 0) + "-" // as ActivitySetupSelectIcon names it
                + toPicker.getShortExtra("DEVICE_TYPE", (short) 0) + toPicker.getStringExtra("SUFFIXNAME") + ".png";
        try (java.io.FileOutputStream out = setting.openFileOutput(name, 0)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(setting).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("POS", 0xff));
        shadowOf(Looper.getMainLooper()).idle();
        Drawable icon = ((ImageView) setting.findViewById(R.id.imgIcon_user_scene_setting)).getDrawable();
        assertEquals(7, ((BitmapDrawable) icon).getBitmap().getWidth());
    }

    /** The quick page's 重新整理, wider than the button's image, stands whole on it: the image spans the button. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aLongWordStandsWholeOnItsButton() throws Exception {
        View refresh = StartApp.openStartPage(3).findViewById(R.id.imgRefresh_user_quickctrldev_list);
        waitFor(() -> refresh.getWidth() > refresh.getHeight()); // widened for its word
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(refresh.getWidth(), refresh.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        refresh.draw(new android.graphics.Canvas(drawn));
        assertEquals(255, android.graphics.Color.alpha(drawn.getPixel(0, 1)));
        assertEquals(255, android.graphics.Color.alpha(drawn.getPixel(refresh.getWidth() - 1, 1)));
    }

    /** The home-screen widget configured for the shutter moves the stand-in's door up and down. */
    @Test
    public void widgetMovesTheShutter() throws Exception {
        StartApp.openStartPage(3);
        waitFor(() -> NetClient.getInstance().getTasks().size() > 0);
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(widgets).createWidget(ItemWidgetProvider.class, R.layout.itemappwidget_layout_nodevice);
        Intent configure = new Intent(RuntimeEnvironment.getApplication(), ActivityItemWidgetConfig.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity config = Robolectric.buildActivity(ActivityItemWidgetConfig.class, configure).setup().get();
        ListView doors = config.findViewById(R.id.listviewMain_user_common_list);
        waitFor(() -> doors.getAdapter().getCount() > 0);
        for (int at = 0; at < doors.getAdapter().getCount(); at++) {
            if (((DeviceRecord) doors.getAdapter().getItem(at)).macAddress == 100202L) doors.performItemClick(null, at, at);
        }
        config.findViewById(R.id.imgTool3_user_common_list).performClick();

        shadowOf(widgets).getViewFor(id).findViewById(R.id.imgUp_itemappwidget).performClick();
        StartApp.settle();
        shadowOf(widgets).getViewFor(id).findViewById(R.id.imgDown_itemappwidget).performClick();
        StartApp.settle();
        doorHistoryLists(R.string.notify_system_rollershutter_dooropen, R.string.notify_system_rollershutter_doorclose);
    }

    /** Leaving the quick page saves its device packs, a pack stored before packs had names among them. */
    @Test
    public void quickPageLeavesWithAPackStoredWithoutName() throws Exception {
        AppDatabase store = new AppDatabase(RuntimeEnvironment.getApplication());
        ContentValues pack = new ContentValues();
        pack.put("kitmac", 100202L);
        store.getWritableDatabase().insert("tableDevicePack", null, pack);
        store.close();
        StartApp.bindNetService();
        Robolectric.buildActivity(ActivityUserQuickCtrlDeviceList.class).setup().pause().stop().destroy();
    }
}
