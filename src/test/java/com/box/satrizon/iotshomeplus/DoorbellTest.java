package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.box.satrizon.iotshomeplus.StartApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.box.satrizon.Native.widget.FFGLRender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import app.device.NetClient;

/** The doorbell from the main page, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class DoorbellTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /** Opens the main page's row whose text holds name and returns the screen it starts. */
    static ActivityController<? extends Activity> openDevice(String name) throws Exception {
        Activity main = StartApp.openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> row(list, name) >= 0);
        for (int i = 0; i < 10; i++) { // the page's own connection completes and lists the devices again
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        int row = row(list, name);
        list.performItemClick(null, row, row);
        Intent open = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(StartApp.classOf(open), open).setup();
    }

    /** Clicks the view, leaves the screen (paused) and opens the screen it started. */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> from, int view, Class<T> type) {
        from.get().findViewById(view).performClick();
        Intent open = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), open.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle(); // what the screen had queued runs before it pauses, as on a phone
        from.pause();
        return Robolectric.buildActivity(type, open).setup();
    }

    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().endsWith(" " + name)) return i;
        }
        return -1;
    }

    /**
     * Opens the doorbell from the main page and waits until its live view shows the doorbell's
     * own pictures (320x240), which reach the view through the player.
     */
    static ActivityController<? extends Activity> openDoorbell() throws Exception {
        ActivityController<? extends Activity> media = openDevice("Doorbell");
        Field field = ActivityUserDoorbellMedia.class.getDeclaredField("glRender");
        field.setAccessible(true);
        Field frame = FFGLRender.class.getDeclaredField("frame");
        frame.setAccessible(true);
        waitFor(() -> {
            try {
                Object render = field.get(media.get());
                return render != null && frame.get(render) != null && ((Bitmap) frame.get(render)).getWidth() == 320;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return media;
    }

    @Test
    public void liveViewShowsTheDoorbellsPicturesAndTalkStartsAndStops() throws Exception {
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        ActivityController<? extends Activity> controller = openDoorbell();
        Activity media = controller.get();
        waitFor(() -> played.get() > 0);

        media.findViewById(R.id.imgPush2Talk_user_doorbell_media).performLongClick();
        waitFor(() -> standIn.log.toString().contains("Doorbell hears the phone's talk"));
        // Held a moment, as a person talks, then let go: the doorbell heard the talk and plays its sound again.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        media.findViewById(R.id.imgPush2Talk_user_doorbell_media)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> standIn.log.toString().matches("(?s).*Doorbell heard [1-9][0-9]* bytes of the phone's talk, its sound on.*"));
        assertFalse(media.isFinishing());
        controller.pause();
    }

    @Test
    public void settingsIncludingTheLockLinkReadBackAndTheVersionShows() throws Exception {
        ActivityController<ActivityUserDoorbellSetting> setting =
                next(openDoorbell(), R.id.imgSetup_user_doorbell_media, ActivityUserDoorbellSetting.class);
        waitFor(() -> NetClient.getInstance().isConnected());
        ((ToggleButton) setting.get().findViewById(R.id.togglebtnNotification_user_doorbell_setting)).setChecked(true);
        ((ToggleButton) setting.get().findViewById(R.id.togglebtnSetLink_user_doorbell_setting)).setChecked(true);
        setting.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(setting.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setting.get()).getResultCode());
        setting.pause();

        ActivityController<? extends Activity> media = openDoorbell();
        ActivityController<ActivityUserDoorbellSetting> reopened = next(media, R.id.imgSetup_user_doorbell_media, ActivityUserDoorbellSetting.class);
        ActivityUserDoorbellSetting shown = reopened.get();
        ToggleButton link = shown.findViewById(R.id.togglebtnSetLink_user_doorbell_setting);
        ToggleButton notification = shown.findViewById(R.id.togglebtnNotification_user_doorbell_setting);
        waitFor(() -> link.isChecked() && notification.isChecked());
        reopened.pause();

        ActivityUserDoorbellVersion version = next(openDoorbell(), R.id.imgInformation_user_doorbell_media, ActivityUserDoorbellVersion.class).pause().get();
        assertTrue(((TextView) version.findViewById(R.id.txtVersion_user_common_version)).getText().toString().endsWith("V2.15"));
    }

    /** The doorbell's lock link lists the lock of the box; linked there, it is the one checked after a new start. */
    @Test
    public void theDoorbellLinksALock() throws Exception {
        for (boolean linked : new boolean[] {false, true}) {
            ActivityController<ActivityUserDoorbellSetting> setting =
                    next(openDoorbell(), R.id.imgSetup_user_doorbell_media, ActivityUserDoorbellSetting.class);
            waitFor(() -> NetClient.getInstance().isConnected());
            ActivityController<ActivityUserDoorbellSettingRelaySimList> shown =
                    next(setting, R.id.btnLockEyeLink_user_doorbell_setting, ActivityUserDoorbellSettingRelaySimList.class);
            ActivityUserDoorbellSettingRelaySimList locks = shown.get();
            ListView list = locks.findViewById(R.id.listCamera_user_overheaddoor2_vsrc_local);
            waitFor(() -> list.getAdapter().getCount() == 2); // the doorbell itself, then the lock
            app.device.DeviceRecord lock = (app.device.DeviceRecord) list.getAdapter().getItem(1);
            assertEquals("Front lock", lock.name);
            assertEquals(linked ? 1 : 0, lock.counter);
            if (linked) return;
            list.performItemClick(null, 1, 1);
            locks.findViewById(R.id.imgSure_user_overheaddoor2_vsrc_local).performClick();
            waitFor(locks::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(locks).getResultCode());
            shown.pause();
        }
    }
}
