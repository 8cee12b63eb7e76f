package com.box.satrizon.iotshomeplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.box.satrizon.netservice.CSTBNetService;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import app.device.NetClient;

/**
 * A test's own device stand-in, started as README starts it (a JVM of its own, with no Android
 * natives), on the second server address (.ci/run's holds the first), with the app pointed at it
 * as the known user; what it prints is kept in log and echoed. At the test's end the screens it
 * opened are left, the app's link dropped and the stand-in stopped.
 */
public class StandInRule extends ExternalResource {

    private Process device;
    /** What the stand-in printed. */
    public final StringBuffer log = new StringBuffer();

    @Override
    protected void before() throws Throwable {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DB_FIRST_VER", "20240105").putString("USER_PHONE_NUMBER", "0912345678")
                .putInt("FIRST_SERVER_ADDR_NO", 1).commit();
        device = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "standin.DeviceStandIn", CSTBNetService.SERVER_ADDRESSES[1]).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        for (String line; !log.toString().contains("device stand-in on"); log.append(line).append('\n')) {
            if ((line = out.readLine()) == null) throw new AssertionError("the device stand-in did not start:\n" + log);
        }
        Thread echo = new Thread(() -> { // until the stand-in ends
            try {
                for (String line; (line = out.readLine()) != null; log.append(line).append('\n')) System.out.println("stand-in: " + line);
            } catch (IOException e) {
            }
        });
        echo.setDaemon(true);
        echo.start();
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
        stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the stand-in (its ports free again). */
    public void stop() {
        device.destroy();
        try {
            device.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
