package com.box.satrizon.iotshomeplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.box.satrizon.iotshomeplus.widget.WordImageView;
import com.box.satrizon.netservice.CSTBNetService;

import app.device.CacheItem;
import app.device.NetClient;
import app.device.SettingsStore;

/**
 * The start command (README): runs the app in Robolectric from the manifest. Robolectric makes
 * ApplicationIOTNoGroup and calls its onCreate; the start page (-Dstart.page=0..3) goes into
 * SettingsStore and the phone's Wi-Fi (-Dwifi.ssid, -Dwifi.scan) into Robolectric's Wi-Fi; the
 * launcher ActivityMain hands on to ActivityUserLogo2, which goes through its lifecycle and
 * permission step and opens that page, whose screen, texts and picture
 * (target/start-page-N.png) are reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** As Android does, binding the app's network service gives its binder. */
    static void bindNetService() {
        Application app = RuntimeEnvironment.getApplication();
        CSTBNetService service = Robolectric.buildService(CSTBNetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.box.satrizon.CSTBNetService").setPackage(app.getPackageName()),
                new ComponentName(app, CSTBNetService.class), service.onBind(null));
    }

    /**
     * The phone's Wi-Fi, the host's part: -Dwifi.ssid=NAME is the network the phone is on,
     * -Dwifi.gateway=ADDRESS its gateway (a box's own access point: the box) and
     * -Dwifi.scan=NAME,NAME,... the access points a Wi-Fi scan finds.
     */
    static void setWifi() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        String ssid = System.getProperty("wifi.ssid");
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(wifi).setConnectionInfo(info);
        }
        String gateway = System.getProperty("wifi.gateway");
        if (gateway != null) {
            DhcpInfo dhcp = new DhcpInfo();
            String[] parts = gateway.split("\\.");
            for (int i = 3; i >= 0; i--) dhcp.gateway = dhcp.gateway << 8 | Integer.parseInt(parts[i]);
            shadowOf(wifi).setDhcpInfo(dhcp);
        }
        List<ScanResult> found = new ArrayList<ScanResult>();
        for (String name : System.getProperty("wifi.scan", "").split(",")) {
            if (!name.isEmpty()) found.add(ShadowScanResult.newInstance(name, "", "[WPA2-PSK-CCMP]", -50, 2412));
        }
        shadowOf(wifi).setScanResults(found);
    }

    /** Runs the start with this start page stored and returns the screen it opens. */
    public static Activity openStartPage(int page) throws InterruptedException {
        setWifi();
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        store.setIntReserve01(page);
        store.close();

        bindNetService();
        // The manifest's launcher, ActivityMain, hands the launch on to the logo screen.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(classOf(launch), launch).setup().get();
        Intent toLogo = shadowOf(main).getNextStartedActivity();
        Activity logo = Robolectric.buildActivity(classOf(toLogo), toLogo).setup().get();
        // The permission step: the screen asked for its permissions; they are granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(logo).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            logo.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        // The logo's timer thread opens the page after its wait (at most about 10 s).
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(logo).getNextStartedActivity();
            // The permission request itself is recorded as an intent without a screen: skip it.
            if (next != null && next.getComponent() == null) {
                next = null;
                continue;
            }
            if (next == null) {
                Thread.sleep(50);
            }
        }
        if (next == null) {
            throw new AssertionError("the logo screen opened no start page");
        }
        return open(next);
    }

    private static final LinkedHashMap<Activity, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();
    private static final LinkedHashMap<Activity, Intent> startedBy = new LinkedHashMap<>();

    /** Opens the screen an intent names as Android would (created, started, resumed). */
    static Activity open(Intent intent) {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(classOf(intent), intent).setup();
        screens.put(screen.get(), screen);
        startedBy.put(screen.get(), intent);
        return screen.get();
    }

    /** At a test's end the screens opened are left (paused, stopped, destroyed), so their threads stop sending. */
    static void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens.values()) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already left
            }
        }
        screens.clear();
        startedBy.clear();
    }

    /** Waits (30 s at most) until the condition holds, the main looper idled meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 1200 && !(met = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(met);
    }

    /** Gives the screens time to ask their devices and read the replies. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /** Opens the screen the last one started, once it has started it, and lets it ask its device. */
    static Activity next(Activity from) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Activity screen = open(started[0]);
        settle();
        return screen;
    }

    /** As next, with the parent paused under the new screen, as Android does; back() resumes it. */
    static Activity child(Activity parent) throws InterruptedException {
        screens.get(parent).pause();
        return next(parent);
    }

    /** The finished child is left and its result goes back to its parent, which comes to the front. */
    static void back(Activity parent, Activity child) throws InterruptedException {
        waitFor(child::isFinishing);
        screens.remove(child).pause().stop().destroy();
        shadowOf(parent).receiveResult(startedBy.remove(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        screens.get(parent).resume();
        settle();
    }

    /** The main page's row of the device of this kind (-1: none). */
    static int rowOf(int deviceTypeCode) {
        List<CacheItem> devices = NetClient.getInstance().getTasks();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).key.deviceTypeCode == deviceTypeCode) return i;
        }
        return -1;
    }

    /** From the start: the main page's device of this kind opened (or its long-press 'more' screen). */
    static Activity openDevice(int deviceTypeCode, boolean more) throws InterruptedException {
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) openStartPage(0);
        settle(); // the new login's device list and their records
        return openDevice(main, deviceTypeCode, more);
    }

    /** The same on this main page, with no new start. */
    static Activity openDevice(ActivityUserNoBoxMain main, int deviceTypeCode, boolean more) throws InterruptedException {
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> rowOf(deviceTypeCode) >= 0 && list.getAdapter() != null
                && list.getAdapter().getCount() == NetClient.getInstance().getTasks().size());
        int row = rowOf(deviceTypeCode);
        if (more) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
            // Its menu shows; 其他畫面 is tapped there, which picks it and closes the menu, as a person's tap does.
            ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
            for (int i = 0; i < menu.getCount(); i++) {
                if (((android.view.MenuItem) menu.getItemAtPosition(i)).getItemId() == 7) menu.performItemClick(null, i, i);
            }
        } else {
            list.performItemClick(null, row, row);
        }
        return next(main);
    }

    /**
     * From the start on the box's own Wi-Fi (SK-...): the main page's device of this kind opened
     * over the box's LAN link, which the box's settings (its long-press menu) open.
     */
    static Activity openOnTheBoxWifi(String ssid, int deviceTypeCode) throws InterruptedException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ActivityUserNoBoxMain main = (ActivityUserNoBoxMain) openStartPage(0);
        ListView list = main.findViewById(R.id.listviewDevice_user_nobox_main);
        waitFor(() -> rowOf(deviceTypeCode) >= 0 && list.getAdapter() != null
                && list.getAdapter().getCount() == NetClient.getInstance().getTasks().size());
        int row = rowOf(deviceTypeCode);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        main.onContextItemSelected(new RoboMenuItem(3)); // the box's menu
        Activity menu = next(main);
        menu.findViewById(R.id.btnBoxSetting_user_midway_menu).performClick();
        next(menu);
        waitFor(() -> NetClient.getInstance().getTasks().get(row).flags == 1);
        main.refreshList();
        list.performItemClick(null, row, row);
        return next(main);
    }

    /** The main page's list once it holds the device of this name; the line's position. */
    static int listed(ListView list, String name) throws InterruptedException {
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).toString().endsWith(" " + name)) at[0] = i;
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    /** The message of the alert showing ("" if none). */
    static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || !alert.isShowing() ? "" : shadowOf(alert).getMessage().toString();
    }

    /** Waits for the alert with this text and presses its left button. */
    static void answer(String text) throws InterruptedException {
        waitFor(() -> alertText().equals(text));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text a view shows: a TextView's, or the word a placeholder button draws (null: none). */
    static CharSequence word(View v) {
        if (v instanceof TextView) return ((TextView) v).getText();
        return v instanceof WordImageView || v instanceof WordImageView.Button ? v.getContentDescription() : null;
    }

    static List<String> texts(View v, List<String> out) {
        CharSequence text = word(v);
        if (text != null && v.getVisibility() == View.VISIBLE && text.length() > 0) {
            out.add(text.toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        int page = Integer.parseInt(System.getProperty("start.page", "0"));
        Activity screen = openStartPage(page);
        for (int i = 0; i < 40; i++) { // the page's connection answers and fills it
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("start page " + page + ": " + screen.getClass().getName());
        for (String text : texts(root, new ArrayList<String>())) {
            System.out.println("  " + text);
        }

        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target", "start-page-" + page + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
