package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.box.satrizon.netservice.GuardedConnection.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import app.device.CacheItem;
import app.device.DeviceRecord;
import app.device.SettingsStore;

/** A device screen opened from the main page shows a word on each control a person can tap. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceScreenWordsTest {

    private static boolean hasWord(View v) {
        if (StartApp.word(v) != null && StartApp.word(v).length() > 0) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasWord(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Shown controls, fields and lists without a word on them or just before them. */
    private static void unworded(View v, List<String> out) {
        boolean control = v.hasOnClickListeners() || v instanceof EditText || v instanceof Spinner;
        if (control && v.isShown()) {
            ViewGroup parent = (ViewGroup) v.getParent();
            int at = parent.indexOfChild(v);
            View before = at > 0 ? parent.getChildAt(at - 1) : null;
            boolean worded = hasWord(v)
                    || (v instanceof EditText && ((EditText) v).getHint() != null)
                    || ((v instanceof EditText || v instanceof Spinner) && before instanceof TextView && hasWord(before));
            if (!worded) {
                out.add(v.getResources().getResourceEntryName(v.getId()));
            }
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                unworded(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void eachControlOfADeviceScreenHasAWord() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DB_FIRST_VER", "20240105").commit();
        new SettingsStore(RuntimeEnvironment.getApplication()).setUserPhoneNumber("0912345678");
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) StartApp.openStartPage(0);
        // A smart plug, a shutter door and a lock, as the main page's list opens them.
        for (int code : new int[] {304, 302, 328}) {
            CacheItem item = new CacheItem();
            item.key = new DeviceRecord((short) code);
            item.key.deviceTypeCode = (short) code;
            item.payload = new SessionData();
            item.flags = 1;
            main.openDevice(item);
            Intent opened = shadowOf(main).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(StartApp.classOf(opened), opened).setup().get();
            List<String> missing = new ArrayList<>();
            unworded(screen.getWindow().getDecorView(), missing);
            assertTrue(opened.getComponent().getShortClassName() + ": " + missing, missing.isEmpty());
        }
    }
}
