/*
 * Keeps the older camera slot layout: groups keyed by a cache key, each with ten slots of one data
 * packet and a single main-stream and sub-stream record. Finding, listing, clearing and restoring
 * slots follow the same rules as the bulk-packet store. Listed items share the stored packet and
 * records directly, and nothing is compacted.
 */
package com.box.satrizon.iotshomeplus.utility;

import app.device.CacheItem;
import app.device.DeviceRecord;

import com.box.satrizon.netservice.NetMessage.DataPacket;

import java.io.Serializable;
import java.util.ArrayList;

public class LegacyCameraSlotStore implements Serializable {
    public ArrayList<LegacySlotGroup> slots;

    public LegacyCameraSlotStore() {
        slots = new ArrayList<>();
    }
    /**
     * Returns the first slot whose packet is missing or has flags 0, in the first group with an
     * equal key. Returns -1 for a null key, for no matching group or for a full group.
     */
    public int findIndex(CacheItem key) {
        int index = -1;
        if (key==null) return -1;
        for (LegacySlotGroup group : slots) {
            if (key.equals(group.key)) {
                index = group.findFreeIndex();
                break;
            }
        }
        return index;
    }
    public ArrayList<LegacySlotItem> collectItems() {
        ArrayList<LegacySlotItem> items = new ArrayList<>();
        for (LegacySlotGroup group : slots) {
            items.addAll(group.listItems());
        }
        return items;
    }
    /**
     * The search stops at the first group with an equal key, even when nothing is cleared there.
     */
    public void clearSlot(LegacySlotItem item) {
        for (LegacySlotGroup group : slots) {
            if (group.clearSlot(item)) break;
        }
    }
    public void restoreSlot(LegacySlotItem item) {
        for (LegacySlotGroup group : slots) {
            if (group.storeSlot(item)) break;
        }
    }

    public static class LegacySlotGroup implements Serializable {
        public CacheItem key;
        public DataPacket[] infos;
        public DeviceRecord[] mainStreams;
        public DeviceRecord[] subStreams;

        public LegacySlotGroup() {
            key = null;
            infos = new DataPacket[10];
            mainStreams = new DeviceRecord[10];
            subStreams = new DeviceRecord[10];
        }
        public int findFreeIndex() {
            int index = -1;
            if (key==null) return -1;
            for (int i=0; i<10; i++) {
                if (infos[i]==null || infos[i].flags==0) {
                    index = i;
                    break;
                }
            }
            return index;
        }
        /**
         * Items reference the stored packet and records, so changing fields of an item's packet
         * changes the stored packet.
         */
        public ArrayList<LegacySlotItem> listItems() {
            ArrayList<LegacySlotItem> items = new ArrayList<>();
            for (int i=0; i<10; i++) {
                if (infos[i]==null || infos[i].flags==0) continue;
                LegacySlotItem item = new LegacySlotItem();
                item.key = key;
                item.info = infos[i];
                item.mainStream = mainStreams[i];
                item.subStream = subStreams[i];
                items.add(item);
            }
            return items;
        }
        /**
         * Uses the packet's kind as the slot number, so it reaches the slot the item was listed
         * from only when kind equals that position. It returns true whenever the keys match, even
         * if kind is outside 0 to 9.
         */
        public boolean clearSlot(LegacySlotItem item) {
            if (item==null) return false;
            if (!item.key.equals(this.key)) return false;
            if (item.info!=null && item.info.kind>=0 && item.info.kind<10) {
                infos[item.info.kind] = null;
                mainStreams[item.info.kind] = null;
                subStreams[item.info.kind] = null;
            }
            return true;
        }
        /**
         * Writes the packet and both records into the slot numbered by kind. An item with a null
         * packet leaves the group unchanged but still ends the store's search.
         */
        public boolean storeSlot(LegacySlotItem item) {
            if (item==null) return false;
            if (!item.key.equals(this.key)) return false;
            if (item.info!=null && item.info.kind>=0 && item.info.kind<10) {
                infos[item.info.kind] = item.info;
                mainStreams[item.info.kind] = item.mainStream;
                subStreams[item.info.kind] = item.subStream;
            }
            return true;
        }
    }

    public static class LegacySlotItem implements Serializable {
        public CacheItem key;
        public DataPacket info;
        public DeviceRecord mainStream;
        public DeviceRecord subStream;
        public LegacySlotItem() {
            key = null;
            info = null;
            mainStream = null;
            subStream = null;
        }
    }
}
