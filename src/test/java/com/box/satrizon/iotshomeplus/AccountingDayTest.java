package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// ApplicationIOTNoGroup is not in the build yet (README: files still out).
@Config(application = android.app.Application.class)
public class AccountingDayTest {

    @Test
    public void swipeUpThenOkReturnsTheNextDay() {
        Intent start = new Intent().putExtra("ACCOUNTING_DAY", 10);
        ActivityController<ActivityUserSmartplugPowerusedAccountingDay> controller =
                Robolectric.buildActivity(ActivityUserSmartplugPowerusedAccountingDay.class, start).setup();
        Activity activity = controller.get();

        View day = activity.findViewById(R.id.imgDay_user_smartplug_powerused_accountingday);
        long now = SystemClock.uptimeMillis();
        day.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 100, 0));
        day.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 40, 0));
        activity.findViewById(R.id.imgOK_user_smartplug_powerused_accountingday).performClick();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(15, Shadows.shadowOf(activity).getResultIntent().getIntExtra("ACCOUNTING_DAY", 0));
    }
}
