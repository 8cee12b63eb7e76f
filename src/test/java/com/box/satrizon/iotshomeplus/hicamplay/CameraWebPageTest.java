package com.box.satrizon.iotshomeplus.hicamplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.box.satrizon.iotshomeplus.utility.HiCamManager;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The camera's own web page (the camera stand-in's HiCameraCgi) as the add screen calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CameraWebPageTest {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void addScreenTurnsTheCamerasTimedRebootOff() throws Exception {
        // Connected as the UID step of the add screens leaves it, with its timed reboot on.
        HiCamera camera = new HiCamera(RuntimeEnvironment.getApplication(), "HICM-000001-SATRZ", "admin", "admin");
        AtomicInteger enabled = new AtomicInteger(-1);
        camera.registerIOSessionListener(new ICameraIOSessionCallback() {
            public void receiveSessionState(HiCamera c, int state) {
            }

            public void receiveIOCtrlData(HiCamera c, int type, byte[] data, int size) {
                if (type == 16754)
                    enabled.set(Packet.byteArrayToInt_Little(data, 0));
            }
        });
        HiCamManager.getInstance().camera = camera;
        camera.connect();
        idleUntil(() -> camera.getConnectState() == 4);
        camera.sendIOCtrl(16753, Arrays.copyOf(Packet.intToByteArray_Little(1), 16));
        camera.sendIOCtrl(16754, new byte[0]);
        idleUntil(() -> enabled.get() == 1);

        Robolectric.buildActivity(ActivityUserHiCameraManualAddC01.class).setup();
        idleUntil(() -> {
            camera.sendIOCtrl(16754, new byte[0]);
            return enabled.get() == 0;
        });
    }
}
