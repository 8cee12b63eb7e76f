package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.iotshomeplus.hicamplay.ActivityUserHicameraUsePlaybackDateTime;
import com.box.satrizon.iotshomeplus.test.ActivityTestForEmptyPage;
import com.box.satrizon.iotshomeplus.widget.ListPopupDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// ApplicationIOTNoGroup is not in the build yet (README: files still out).
@Config(application = android.app.Application.class)
public class ScreenResourcesTest {

    @Test
    public void screensOpenWithTheViewsTheirCodeCasts() {
        Activity dateTime = Robolectric.buildActivity(ActivityUserHicameraUsePlaybackDateTime.class).setup().get();
        assertTrue(dateTime.findViewById(R.id.btnEndTime_user_hicamera_use_playback_datetime) instanceof Button);

        Activity door = Robolectric.buildActivity(ActivityTestForEmptyPage.class).setup().get();
        assertTrue(door.findViewById(R.id.togglebtnSW_user_overheaddoor_config) instanceof ToggleButton);
        assertTrue(door.findViewById(R.id.rlayoutVideoTop_user_overheaddoor_config) instanceof RelativeLayout);
        assertTrue(door.findViewById(R.id.rlayoutVideoTop_user_overheaddoor_config).getLayoutParams()
                instanceof LinearLayout.LayoutParams);

        // The calendar dialog's cells, and the live view's light popup, whose code picks a radio
        // button by its index in the group (auto 0, open 1, close 2).
        View calendar = View.inflate(door, R.layout.dialog_calendar, null);
        assertTrue(calendar.findViewById(R.id.imgPos41_dialog_calendar) instanceof ImageView);
        assertTrue(calendar.findViewById(R.id.txtPos41_dialog_calendar) instanceof TextView);
        View light = View.inflate(door, R.layout.view_user_hicamera_use_livescreen_popview_light_set, null);
        RadioGroup abs = light.findViewById(R.id.live_view_abs_light_layout);
        assertEquals(R.id.abs_light_close, abs.getChildAt(2).getId());
        assertTrue(abs.getChildAt(2) instanceof RadioButton);
    }

    @Test
    public void listPopupFindsThePageRootAboveItsAnchor() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        page.setContentView(R.layout.activity_user_hicamera_manual_list);
        View anchor = page.findViewById(R.id.llayoutChangePage_user_main);
        // The popup walks up from the anchor's parent until it meets the id; it fails if the root
        // is not above the anchor's parent.
        ListPopupDialog popup = new ListPopupDialog(page, anchor, R.id.llayoutRoot_user_main,
                new ArrayAdapter<>(page, R.layout.simple_list_item_1, new String[] {"1"}));
        popup.show();
        assertTrue(popup.isShowing());
    }
}
