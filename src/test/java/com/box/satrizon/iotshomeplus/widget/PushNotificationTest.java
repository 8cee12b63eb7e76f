package com.box.satrizon.iotshomeplus.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.box.satrizon.iotshomeplus.ActivityMain;
import com.box.satrizon.iotshomeplus.ActivityUserLogo2;
import com.box.satrizon.iotshomeplus.ActivityUserNoBoxMain;

import app.device.DeviceRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushNotificationTest {

    @Test
    public void aPushBecomesANotificationThatOpensTheMainPage() {
        Receive_FCMMessage service = Robolectric.setupService(Receive_FCMMessage.class);
        // As Firebase hands a data message to the app's messaging service.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:1")
                .putExtra("from", "/topics/notification")
                .putExtra("pushname", "門鈴")
                .putExtra("camerauid", "HICAM-000001-SATRZ"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("門鈴", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActivityUserNoBoxMain.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aTappedPushStartsTheAppWithItsDevice() {
        // Tapped while the app is away, a push's data comes to the launcher as extras.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("box_mac", "1001")
                .putExtra("kit_mac", "2002").putExtra("devicetype", "316");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launch).create().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityUserLogo2.class.getName(), next.getComponent().getClassName());
        DeviceRecord device = (DeviceRecord) next.getSerializableExtra("DEVICE_NOTIFY");
        assertEquals(316, device.deviceTypeCode);
        assertEquals(2002L, device.macAddress);
        assertEquals(2, next.getIntExtra("FORCEMODE", 0));
    }
}
