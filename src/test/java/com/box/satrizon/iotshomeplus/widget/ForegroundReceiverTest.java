package com.box.satrizon.iotshomeplus.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
// ApplicationIOTNoGroup is not in the build yet (README: files still out).
@Config(application = android.app.Application.class)
public class ForegroundReceiverTest {

    private static void push(Activity activity, String title) {
        activity.sendBroadcast(new Intent(Receive_Foreground.ACTION).setPackage(activity.getPackageName())
                .putExtra("TITLE", title).putExtra("BODY", "CAM-0001"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushWhileInFrontShowsOnTheScreenUnlessItIsADeviceScreenNotActive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Receive_Foreground deviceScreen = new Receive_Foreground(activity, new int[]{306});
        deviceScreen.register();
        push(activity, "門鈴");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        deviceScreen.unregister();

        Receive_Foreground receiver = new Receive_Foreground(activity);
        receiver.register();
        push(activity, "門鈴");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("門鈴", shadowOf(shown).getTitle().toString());
        assertEquals("CAM-0001", shadowOf(shown).getMessage().toString());

        // Once unregistered (onPause) nothing more is shown.
        receiver.unregister();
        ShadowAlertDialog.reset();
        push(activity, "警示");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
