package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHiCameraManualList;
import com.box.satrizon.widget.view.DragViewPager;

import org.junit.Before;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.device.SettingsStore;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartPagesTest {

    @Before
    public void notTheFirstLaunch() {
        // The database import of a first launch is done, so the logo waits 1.6 s, not 10 s.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DB_FIRST_VER", "20240105").commit();
    }

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The views under this one that show this text. */
    private static List<View> showing(View view, String text, List<View> found) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            showing(((ViewGroup) view).getChildAt(i), text, found);
        }
        return found;
    }

    // A scene added on the scene page shows its whole name under its icon after a new start.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSceneShowsItsNameUnderItsIcon() throws Exception {
        Activity scenes = StartApp.openStartPage(1);
        StartApp.settle(); // the page's connection lists its scenes
        scenes.findViewById(R.id.imgAdd_user_scene).performClick();
        Activity setting = StartApp.child(scenes);
        setting.findViewById(R.id.txtName_user_scene_setting).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("晚安");
        rename.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        setting.findViewById(R.id.imgSure_user_user_scene_setting).performClick();
        StartApp.back(scenes, setting);
        StartApp.closeScreens();

        View pager = StartApp.openStartPage(1).findViewById(R.id.viewpager);
        List<View> names = new ArrayList<>();
        StartApp.waitFor(() -> {
            names.clear();
            return !showing(pager, "晚安", names).isEmpty() && names.get(0).getHeight() > 0;
        });
        View name = names.get(0), icon = ((ViewGroup) name.getParent()).getChildAt(0);
        assertTrue(icon.getHeight() >= name.getHeight()); // the icon clearly visible, not squeezed by its name
        assertTrue(name.getTop() >= icon.getBottom());
        assertTrue(name.getHeight() >= ((TextView) name).getLineHeight() * ((TextView) name).getLineCount());
    }

    // A scene name one emoji past the 31 bytes of its field loses the whole emoji, not half of it.
    @Test
    public void aNameTooLongByAnEmojiLosesAllOfIt() throws Exception {
        Activity scenes = StartApp.openStartPage(1);
        StartApp.settle(); // the page's connection lists its scenes
        scenes.findViewById(R.id.imgAdd_user_scene).performClick();
        StartApp.child(scenes).findViewById(R.id.txtName_user_scene_setting).performClick();
        EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        name.setText("123456789012345678901234567890\uD83D\uDE00");
        assertEquals("123456789012345678901234567890", name.getText().toString());
    }

    // A scene with its own icon picture can be drawn again in its slot, as a drag that swaps it does.
    @Test
    public void aSceneWithItsOwnIconIsDrawnAgain() throws Exception {
        Activity scenes = StartApp.openStartPage(1);
        StartApp.settle(); // the page's connection lists its scenes
        DragViewPager pager = scenes.findViewById(R.id.viewpager);
        DragViewPager.PageItem scene = new DragViewPager.PageItem(new ImageView(scenes), "晚安");
        assertTrue(pager.addItem(0, 8, scene));
        assertTrue(pager.addItem(0, 8, scene));
    }

    // A single tap on the scene page's 頁面 shows its page menu, whose 增加分頁 adds a page.
    @Test
    public void aTapOnPagesShowsThePageMenu() throws Exception {
        Activity scenes = StartApp.openStartPage(1);
        StartApp.settle(); // the page's connection lists its scenes
        scenes.findViewById(R.id.btnPageMenu_user_scene).performClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(scenes.getString(R.string.act_user_boxlist_menu_addPage), ((MenuItem) menu.getItemAtPosition(0)).getTitle());
        menu.performItemClick(null, 0, 0);
        ViewPager pager = scenes.findViewById(R.id.viewpager);
        StartApp.waitFor(() -> pager.getAdapter().getCount() == 2);
    }

    @Test
    public void startOpensTheStoredPage() throws Exception {
        Activity page = StartApp.openStartPage(3);
        assertTrue(page instanceof ActivityUserQuickCtrlDeviceList);
    }

    @Test
    public void pageSwitchStoresAndOpensThePage() throws Exception {
        new SettingsStore(RuntimeEnvironment.getApplication()).setUserPhoneNumber("0912345678");
        Activity main = StartApp.openStartPage(0);
        main.findViewById(R.id.llayoutChangePage_user_main).performClick();
        ListView pages = (ListView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.listviewMain_dialog_common_listview);
        pages.performItemClick(null, 1, 1);

        assertEquals(ActivityUserHiCameraManualList.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, new SettingsStore(RuntimeEnvironment.getApplication()).getIntReserve01());
        assertTrue(main.isFinishing());
    }
}
