package com.box.satrizon.iotshomeplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.box.satrizon.netservice.CSTBNetService;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.device.NetClient;
import standin.DeviceStandIn;

/**
 * A test's own device stand-in on the second server address (.ci/run's holds the first), with
 * the app pointed at it as the known user; at the test's end the screens it opened are left,
 * the app's link dropped and the stand-in stopped.
 */
public class StandInRule extends ExternalResource {

    DeviceStandIn device;

    @Override
    protected void before() throws Throwable {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DB_FIRST_VER", "20240105").putString("USER_PHONE_NUMBER", "0912345678")
                .putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        device = new DeviceStandIn(CSTBNetService.SERVER_ADDRESSES[1]);
        device.start();
    }

    @Override
    protected void after() {
        try {
            StartApp.settle(); // what the screens started settles before they are left
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        StartApp.closeScreens();
        NetClient.getInstance().disconnect();
        device.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
