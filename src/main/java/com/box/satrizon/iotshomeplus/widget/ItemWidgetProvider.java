/*
 * Draws home-screen widgets that each control one device and turns their button taps back into
 * device commands. buildViews turns a stored per-widget ItemConfig into a DeviceRecord, picks a
 * layout by the device type code and wires up to five buttons to broadcasts back to this provider
 * that carry the device and an action code. onReceive handles those clicks by starting a
 * CstbDeviceClient with a matching command, and a separate update broadcast rebuilds every widget
 * in the group of ids kept by ActivityItemWidgetConfig. onUpdate and onDeleted keep that group in
 * step with the widgets the host adds and removes.
 */
package com.box.satrizon.iotshomeplus.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.box.satrizon.iotshomeplus.ActivityItemWidgetConfig;
import com.box.satrizon.iotshomeplus.R;
import com.box.satrizon.iotshomeplus.utility.CstbDeviceClient;
import com.box.satrizon.netservice.GuardedConnection;

import app.device.DeviceRecord;
import app.util.AppLogger;

import java.io.Serializable;

public class ItemWidgetProvider extends AppWidgetProvider {

    /**
     * Builds views from the config alone, with no device lookup. Unknown type codes get the
     * no-device layout with no click handlers; known codes get their layout, the name and the
     * button handlers.
     */
    private static RemoteViews buildViews(Context aContext, ActivityItemWidgetConfig.ItemConfig itemConfig){
        DeviceRecord device = null;
        RemoteViews rvViews;
        int hshuttercode = 0;

        device = new DeviceRecord((short) 302);
        device.sequence = itemConfig.id;
        device.macAddress = itemConfig.key;
        device.deviceTypeCode = itemConfig.type;
        device.kind = itemConfig.kind;
        device.name = itemConfig.name;
        // Fold the key's decimal digits into a base request code for the pending intents
        String skey = Long.toString(itemConfig.key);
        // The key's digit characters are XORed into four 6-bit lanes (digit and '-' bytes are all
        // below 0x40), with every fourth character landing in the same lane. For example, key 12
        // gives '1' = 0x31 and '2' = 0x32, so iKey = 0x31 ^ (0x32 << 6) = 0xCB1 = 3249. The folded
        // value, below 2^24, is then shifted left by four bits, so each folded value gets its own
        // block of sixteen codes, stays non-negative, and adding up to 15 cannot overflow.
        byte[] byteKey = skey.getBytes();
        // iCnt picks the lane for the current character and cycles 0, 1, 2, 3, 0.
        int iCnt = 0;
        int iKey = 0;
        for (byte bk : byteKey) {
            switch (iCnt) {
                case 0:
                    iKey = iKey ^ (bk);
                    break;
                case 1:
                    iKey = iKey ^ (bk << 6);
                    break;
                case 2:
                    iKey = iKey ^ (bk << 12);
                    break;
                case 3:
                    iKey = iKey ^ (bk << 18);
                    break;
            }
            iCnt++;
            if (iCnt >= 4)
                iCnt = 0;
        }
        iKey = iKey << 4;
        boolean bCircle1 = false;
        boolean bCircle2 = false;
        if (device == null) {
            rvViews = new RemoteViews(aContext.getPackageName(), R.layout.itemappwidget_layout_nodevice);
            return rvViews;
        }
        // 305, 335 and 342 get only the up, stop and down buttons. 308 and 336 add the first
        // circle button. 302 and 337 add both circle buttons.
        switch (device.deviceTypeCode) {
            case 305:
            case 335:
            case 342:
                rvViews = new RemoteViews(aContext.getPackageName(), R.layout.itemappwidget_layout_rs1s);
                break;
            case 308:
            case 336:
                rvViews = new RemoteViews(aContext.getPackageName(), R.layout.itemappwidget_layout_rsplus);
                bCircle1 = true;
                break;
            case 302:
            case 337:
                rvViews = new RemoteViews(aContext.getPackageName(), R.layout.itemappwidget_layout_rs2sg);
                bCircle1 = true;
                bCircle2 = true;
                break;
            default:
                rvViews = new RemoteViews(aContext.getPackageName(), R.layout.itemappwidget_layout_nodevice);
                return rvViews;
        }
        // The device name is shown after a fixed prefix.
        rvViews.setTextViewText(R.id.txtName_itemappwidget, "(門神)" + device.name);
        // The six intents share one action and differ only in the ACTCODE extra. setPackage limits
        // delivery to this app, so the broadcast returns to this provider's onReceive.
        Intent upIntent = new Intent("com.box.satrizon.WIDGET.RSHUTTER.CLICK");
        upIntent.setPackage(aContext.getPackageName());
        upIntent.putExtra("DEVICE", device);
        // KIND is always 0 here.
        upIntent.putExtra("KIND", hshuttercode);
        upIntent.putExtra("NODE", (Serializable) null);
        upIntent.putExtra("ACTCODE", 1);
        Intent stopIntent = new Intent("com.box.satrizon.WIDGET.RSHUTTER.CLICK");
        stopIntent.setPackage(aContext.getPackageName());
        stopIntent.putExtra("DEVICE", device);
        stopIntent.putExtra("KIND", hshuttercode);
        stopIntent.putExtra("NODE", (Serializable) null);
        stopIntent.putExtra("ACTCODE", 2);
        Intent downIntent = new Intent("com.box.satrizon.WIDGET.RSHUTTER.CLICK");
        downIntent.setPackage(aContext.getPackageName());
        downIntent.putExtra("DEVICE", device);
        downIntent.putExtra("KIND", hshuttercode);
        downIntent.putExtra("NODE", (Serializable) null);
        downIntent.putExtra("ACTCODE", 3);
        Intent intent04 = new Intent("com.box.satrizon.WIDGET.RSHUTTER.CLICK");
        intent04.setPackage(aContext.getPackageName());
        intent04.putExtra("DEVICE", device);
        intent04.putExtra("KIND", hshuttercode);
        intent04.putExtra("NODE", (Serializable) null);
        intent04.putExtra("ACTCODE", 4);
        Intent circle1Intent = new Intent("com.box.satrizon.WIDGET.RSHUTTER.CLICK");
        circle1Intent.setPackage(aContext.getPackageName());
        circle1Intent.putExtra("DEVICE", device);
        circle1Intent.putExtra("KIND", hshuttercode);
        circle1Intent.putExtra("NODE", (Serializable) null);
        circle1Intent.putExtra("ACTCODE", 5);
        Intent circle2Intent = new Intent("com.box.satrizon.WIDGET.RSHUTTER.CLICK");
        circle2Intent.setPackage(aContext.getPackageName());
        circle2Intent.putExtra("DEVICE", device);
        circle2Intent.putExtra("KIND", hshuttercode);
        circle2Intent.putExtra("NODE", (Serializable) null);
        circle2Intent.putExtra("ACTCODE", 6);
        // PendingIntent matching ignores extras, so with FLAG_UPDATE_CURRENT, buttons that shared
        // a request code would overwrite each other's ACTCODE. Each button therefore gets its own
        // offset in the key's block of sixteen: up +10, stop +11, down +12, circle one +14, circle
        // two +15. With key 12, iKey is 3249 << 4 = 51984, so up is 51994 and circle two is 51999.
        PendingIntent upPending, stopPending, downPending, circle1Pending, circle2Pending;
        // From Android 12 on, a PendingIntent must state its mutability or creation throws
        // IllegalArgumentException, hence FLAG_IMMUTABLE and the catch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                int requestCode = iKey + 10;
                upPending = PendingIntent.getBroadcast(aContext, requestCode, upIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                requestCode++;
                stopPending = PendingIntent.getBroadcast(aContext, requestCode, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                requestCode++;
                downPending = PendingIntent.getBroadcast(aContext, requestCode, downIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } catch (IllegalArgumentException ilgException) {
                // If creation fails, the views go out with the name set but no buttons wired.
                return rvViews;
            }
        }
        else {
            upPending = PendingIntent.getBroadcast(aContext, iKey + 10, upIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            stopPending = PendingIntent.getBroadcast(aContext, iKey + 11, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            downPending = PendingIntent.getBroadcast(aContext, iKey + 12, downIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        rvViews.setOnClickPendingIntent(R.id.imgUp_itemappwidget, upPending);
        rvViews.setOnClickPendingIntent(R.id.imgStop_itemappwidget, stopPending);
        rvViews.setOnClickPendingIntent(R.id.imgDown_itemappwidget, downPending);
        // A failure here returns after up, stop and down are already wired, so only the circle
        // buttons stay inert.
        if (bCircle1 == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    circle1Pending = PendingIntent.getBroadcast(aContext, iKey + 14, circle1Intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } catch (IllegalArgumentException ilgException) {
                    return rvViews;
                }
            }
            else {
                circle1Pending = PendingIntent.getBroadcast(aContext, iKey + 14, circle1Intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            rvViews.setOnClickPendingIntent(R.id.imgCircle01_itemappwidget, circle1Pending);
        }
        if (bCircle2 == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    circle2Pending = PendingIntent.getBroadcast(aContext, iKey + 15, circle2Intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } catch (IllegalArgumentException ilgException) {
                    return rvViews;
                }
            }
            else {
                circle2Pending = PendingIntent.getBroadcast(aContext, iKey + 15, circle2Intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            rvViews.setOnClickPendingIntent(R.id.imgCircle02_itemappwidget, circle2Pending);
        }
        return rvViews;
    }

    /**
     * Pushes views for one widget straight from the config the caller passes, without loading the
     * stored one.
     */
    public static void updateWidget(Context aContext, int appWidgetId, ActivityItemWidgetConfig.ItemConfig itemConfig) {
        RemoteViews rvViews;
        AppWidgetManager appWidgetManager;
        rvViews = buildViews(aContext, itemConfig);
        appWidgetManager = AppWidgetManager.getInstance(aContext);
        appWidgetManager.updateAppWidget(appWidgetId, rvViews);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Widgets without a stored config are skipped and keep whatever they last showed.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            ActivityItemWidgetConfig.ItemConfig itemConfig = ActivityItemWidgetConfig.loadConfig(context, appWidgetId);
            if (itemConfig == null)
                continue;
            RemoteViews views = buildViews(context, itemConfig);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // All ids are added to the group, including those skipped above, so later update
        // broadcasts also reach them.
        ActivityItemWidgetConfig.addGroupIds(context, appWidgetIds);
    }


    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        final String hcmd_rshutter = "com.box.satrizon.WIDGET.RSHUTTER.CLICK";
        final String hcmd_update = "com.box.satrizon.WIDGET.RSHUTTER.UPDATE";
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks; the two custom actions are handled below.
        super.onReceive(aContext, aIntent);
        if (hcmd_rshutter.equals(aIntent.getAction())) {
            DeviceRecord device;
            GuardedConnection.SessionData node;
            int hkind = aIntent.getIntExtra("KIND", 0);
            device = (DeviceRecord) aIntent.getSerializableExtra("DEVICE");
            node = (GuardedConnection.SessionData) aIntent.getSerializableExtra("NODE");
            // A missing extra reads as 0 and falls to the default branch.
            int actcode = aIntent.getIntExtra("ACTCODE", 0);
            CstbDeviceClient dc;
            // ACTCODE 1 to 3 are up, stop and down, and 5 and 6 are the circle buttons. Each is
            // passed to CstbDeviceClient as its own command value, with the same second argument.
            // ACTCODE 4 does nothing.
            switch (actcode) {
                case 1:
                    dc = new CstbDeviceClient(aContext, device, (short) 1, (short) 1);
                    dc.start();
                    break;
                case 2:
                    dc = new CstbDeviceClient(aContext, device, (short) 4, (short) 1);
                    dc.start();
                    break;
                case 3:
                    dc = new CstbDeviceClient(aContext, device, (short) 2, (short) 1);
                    dc.start();
                    break;
                case 4:
                    break;
                case 5:
                    dc = new CstbDeviceClient(aContext, device, (short) 8, (short) 1);
                    dc.start();
                    break;
                case 6:
                    dc = new CstbDeviceClient(aContext, device, (short) 16, (short) 1);
                    dc.start();
                    break;
                default:
                    Toast.makeText(aContext, "hello RS!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        else if (hcmd_update.equals(aIntent.getAction())) {
            // getPackage is the package the intent was addressed to with setPackage, not the
            // sender's. An update broadcast not explicitly addressed to this app is ignored.
            String senderPKG = aIntent.getPackage();
            String selfPKG = aContext.getPackageName();
            if (senderPKG == null)
                return;
            if (senderPKG.equals(selfPKG) == false)
                return;
            // With no stored group, nothing is rebuilt.
            int[] arrGroupIds = ActivityItemWidgetConfig.getGroupIds(aContext);
            if (arrGroupIds == null)
                return;
            // The RESET extra is only logged and does not change the rebuild.
            AppLogger.logInfo("ItemWidgetProvider", "bReset=" + aIntent.getBooleanExtra("RESET", false));
            AppWidgetManager awmWidgetManager = AppWidgetManager.getInstance(aContext);
            // Rebuilds every grouped widget that still has a config, the same way onUpdate does.
            for (int appWidgetId : arrGroupIds) {
                ActivityItemWidgetConfig.ItemConfig itemConfig = ActivityItemWidgetConfig.loadConfig(aContext, appWidgetId);
                if (itemConfig == null)
                    continue;
                RemoteViews views = buildViews(aContext, itemConfig);
                awmWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }


    @Override
    public void onEnabled(Context context) {
        // Only defers to the base class.
        super.onEnabled(context);
    }


    @Override
    public void onDisabled(Context context) {
        // Only defers to the base class.
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Drops the deleted ids from the group so later update broadcasts skip them.
        ActivityItemWidgetConfig.removeGroupIds(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Size changes keep the current views; nothing is rebuilt.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }
}
