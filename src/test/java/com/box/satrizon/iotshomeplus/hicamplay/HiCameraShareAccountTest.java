package com.box.satrizon.iotshomeplus.hicamplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.box.satrizon.iotshomeplus.R;

import app.device.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.function.BooleanSupplier;

/** Camera sharing through the web stand-in (stubs/web, started by .ci/run). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HiCameraShareAccountTest {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A share made on the config screen is listed, with its number, nickname and period. */
    @Test
    public void shareMadeInConfigIsListed() throws Exception {
        new SettingsStore(RuntimeEnvironment.getApplication()).setUserPhoneNumber("8869" + System.nanoTime());

        ActivityUserHicameraShareAccountConfig config = Robolectric.buildActivity(ActivityUserHicameraShareAccountConfig.class).setup().get();
        ((EditText) config.findViewById(R.id.editPhone_user_hicamera_use_shareaccount_config)).setText("912345678");
        ((EditText) config.findViewById(R.id.editNickName_user_hicamera_use_user_shareaccount_config)).setText("Mom");
        config.findViewById(R.id.imgFinish_user_hicamera_use_shareaccount_config).performClick();
        idleUntil(config::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        ActivityUserHicameraShareAccountList list = Robolectric.buildActivity(ActivityUserHicameraShareAccountList.class).setup().get();
        ListView listView = list.findViewById(R.id.listviewMain_user_common_list);
        idleUntil(() -> listView.getAdapter().getCount() == 1);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("886912345678", ((TextView) row.findViewById(R.id.txtName_item_shareaccount)).getText().toString());
        assertEquals("Mom", ((TextView) row.findViewById(R.id.txtNickName_item_shareaccount)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txtPeriod_item_shareaccount)).getText().toString()
                .endsWith("1900/01/01 00:00 - 2900/12/31 23:59"));
    }
}
