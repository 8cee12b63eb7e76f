/*
 * Keeps the current camera list together with per-device timer values loaded from AppDatabase, and
 * returns filtered, sorted views of that list. The constructor loads every stored DevicePack into
 * deviceMap keyed by MAC. setCameras copies the outgoing list's timers into that map, then gives
 * the incoming items their stored timers and a hits rank, which filterAndSort reads. saveAll
 * writes the map back and closes storage, so it comes last.
 */
package com.box.satrizon.iotshomeplus.utility;

import android.annotation.SuppressLint;
import android.content.Context;

import app.device.CacheItem;
import app.util.AppDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeviceStateStore implements Serializable {
    private AppDatabase storage;
    private ArrayList<CacheItem> filteredCameras;
    private ArrayList<CacheItem> cameras;
    public boolean[] enabledTypes;
    /**
     * Timer values per device, keyed by kitMac / macAddress; entries are added or replaced but
     * never removed.
     */
    private HashMap<Long, AppDatabase.DevicePack> deviceMap = null;

    @SuppressLint("UseSparseArrays")
    public DeviceStateStore(final Context context) {
        this.storage = new AppDatabase(context);
        this.deviceMap = new HashMap<>();
        if (deviceMap != null) {
            AppDatabase.DevicePack[] devicePacks = this.storage.getAllDevicePacks();
            if (devicePacks != null && devicePacks.length > 0) {
                for (int i = 0; i < devicePacks.length; i++)
                    deviceMap.put(devicePacks[i].kitMac, devicePacks[i]);
            }
        }
        cameras = new ArrayList<>();
        filteredCameras = new ArrayList<>();
        // Indexed by key.deviceTypeCode, so codes must fall in 0..351. All types start disabled, so
        // filterAndSort returns nothing until a type is switched on.
        enabledTypes = new boolean[352];
        Arrays.fill(enabledTypes, false);
    }

    /**
     * Returns the same internal list on every call, so the previous result is cleared and
     * refilled. With showAll false only items with userRight > 0 are kept. Sort 1 is ascending hits,
     * sort 2 is newest timestamp first, and any other value keeps list order.
     */
    public ArrayList<CacheItem> filterAndSort(int sort, boolean showAll) {
        filteredCameras.clear();
        if (cameras == null || cameras.isEmpty())
            return filteredCameras;
        for (CacheItem e : cameras) {
            boolean isEnabled = enabledTypes[e.key.deviceTypeCode];
            if (isEnabled && (showAll || e.key.userRight > 0)) {
                filteredCameras.add(e);
            }
        }
        if (filteredCameras.isEmpty())
            return filteredCameras;
        switch(sort) {
            case 1:
                Collections.sort(filteredCameras, new Comparator<CacheItem>() {
                    @Override
                    public int compare(CacheItem o1, CacheItem o2) {
                        // Ascending by the hits rank set in setCameras, e.g. 301 (1) before 303
                        // (2) before 304 (4). Collections.sort is stable, so equal ranks such as
                        // 302, 305 and 308 keep list order.
                        return o1.hits - o2.hits;
                    }
                });
                break;
            case 2:
                Collections.sort(filteredCameras, new Comparator<CacheItem>() {
                    @Override
                    public int compare(CacheItem o1, CacheItem o2) {
                        // The long difference is reduced to its sign, not cast to int, since a
                        // cast could drop or flip the sign; positive means o2 is newer and sorts
                        // first.
                        long diff = o2.timestamp - o1.timestamp;
                        if(diff == 0)
                            return 0;

                        return diff > 0 ? 1 : -1;
                    }
                });
                break;
        }

        return filteredCameras;
    }

    public void saveAll() {
        if (cameras != null && !cameras.isEmpty()) {
            for (CacheItem e : cameras) {
                // Only items with a timer set are copied; an item with both at zero leaves any
                // stored pack for its MAC as it is.
                if (e.timestamp != 0 || e.expiry != 0) {
                    AppDatabase.DevicePack devicePack = new AppDatabase.DevicePack();
                    devicePack.kitMac = e.key.macAddress;

                    devicePack.timerLastUpdate = e.timestamp;
                    devicePack.timerUserDefine = e.expiry;
                    deviceMap.put(devicePack.kitMac, devicePack);
                }
            }
        }

        // The map is copied to an array before saving, and every pack is written again, including
        // ones loaded at construction and never changed.
        if (!deviceMap.isEmpty()) {
            int size = deviceMap.size();
            AppDatabase.DevicePack[] packList = new AppDatabase.DevicePack[size];
            int index = 0;
            Iterator<Map.Entry<Long, AppDatabase.DevicePack>> iterator = deviceMap.entrySet().iterator();
            while (iterator.hasNext())
                packList[index++] = iterator.next().getValue();
            for (int i = 0; i < size; i++)
                storage.saveDevicePack(packList[i]);
        }

        // After this storage is closed, and saveAll cannot write again on this instance.
        if (storage != null) {
            storage.close();
        }
    }

    public void setCameras(ArrayList<CacheItem> list) {
        if (list == null) return;

        // Before the list is replaced, timers from the outgoing items are kept in deviceMap, so
        // they carry over to the new list and a later saveAll.
        if (cameras != null && !cameras.isEmpty()) {
            for (CacheItem e : cameras) {
                if (e.timestamp != 0 || e.expiry != 0) {
                    AppDatabase.DevicePack devicePack = new AppDatabase.DevicePack();
                    devicePack.kitMac = e.key.macAddress;
                    devicePack.timerLastUpdate = e.timestamp;
                    devicePack.timerUserDefine = e.expiry;
                    deviceMap.put(devicePack.kitMac, devicePack);
                }
            }
        }

        // An empty list replaces the current one with no further work.
        if (list.isEmpty()) {
            cameras = list;
            return;
        }

        // Items are changed in place and the caller's list itself becomes cameras, so later
        // filterAndSort results share these objects.
        for (CacheItem item : list) {
            if (!deviceMap.isEmpty()) {
                Long key = item.key.macAddress;
                AppDatabase.DevicePack devicePack = deviceMap.get(key);
                if (devicePack != null) {
                    item.timestamp = devicePack.timerLastUpdate;
                    item.expiry = devicePack.timerUserDefine;
                }
            }

            // Rank used by sort 1; codes not listed keep whatever hits they already had.
            switch (item.key.deviceTypeCode) {
                case 301:
                    item.hits = 1;
                    break;
                case 303:
                    item.hits = 2;
                    break;
                case 304:
                    item.hits = 4;
                    break;
                case 302:
                case 305:
                    item.hits = 8;
                    break;
                case 306:
                    item.hits = 16;
                    break;
                case 307:
                    item.hits = 32;
                    break;
                case 308:
                    item.hits = 8;
                    break;
                default:

                    break;
            }
        }
        cameras = list;
    }
}
