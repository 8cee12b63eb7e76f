/*
 * Keeps camera stream slots grouped by a cache key. Each group has ten slots, and each slot holds
 * one bulk packet plus up to three main-stream and three sub-stream device records. A slot counts
 * as used only when its packet is present with non-zero flags. Items are read out with their
 * packet's groups compacted, and they are written back or cleared through the group whose key
 * matches, at the slot given by the packet's kind. Reading items with collectItems therefore
 * rewrites the stored packets and stream arrays.
 */
package com.box.satrizon.iotshomeplus.utility;

import app.device.CacheItem;
import app.device.DeviceRecord;

import com.box.satrizon.netservice.NetMessage.BulkPacket;
import com.box.satrizon.netservice.NetMessage.GroupBody;
import com.box.satrizon.netservice.NetMessage.GroupHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraSlotStore implements Serializable {
    /**
     * findIndex, clearSlot and restoreSlot search this list in order and act only on the first
     * group with a matching key, so a later group with a duplicate key is never reached by them.
     */
    public ArrayList<SlotGroup> slots;

    public CameraSlotStore() {
        slots = new ArrayList<>();
    }
    /**
     * Returns the first free slot of the first group whose key equals the given key. For example,
     * slots 0 and 1 in use and slot 2 with flags 0 gives 2. Returns -1 for a null key, for no
     * matching group, or when all ten slots of that group are in use.
     */
    public int findIndex(CacheItem key) {
        int index = -1;
        if (key==null) return -1;
        for (SlotGroup group : slots) {
            if (key.equals(group.key)) {
                index = group.findFreeIndex();
                break;
            }
        }
        return index;
    }
    /**
     * Runs listItems on each group in list order, so every call compacts the used slots' packets
     * and replaces those groups' stream arrays.
     */
    public ArrayList<SlotItem> collectItems() {
        ArrayList<SlotItem> items = new ArrayList<>();
        for (SlotGroup group : slots) {
            items.addAll(group.listItems());
        }
        return items;
    }
    /**
     * The search stops at the first group with an equal key, even when the item's kind is out of
     * range and nothing is cleared there.
     */
    public void clearSlot(SlotItem item) {
        for (SlotGroup group : slots) {
            if (group.clearSlot(item)) break;
        }
    }
    public void restoreSlot(SlotItem item) {
        for (SlotGroup group : slots) {
            if (group.storeSlot(item)) break;
        }
    }

    /**
     * Index i of infos, mainStreams and subStreams describes one slot, and after listing, each
     * stream array lines up by position with that packet's groupsA or groupsB.
     */
    public static class SlotGroup implements Serializable {
        public CacheItem key;
        public BulkPacket[] infos;
        public DeviceRecord[/*kind*/][] mainStreams;
        public DeviceRecord[/*kind*/][] subStreams;

        public SlotGroup() {
            key = null;
            infos = new BulkPacket[10];
            mainStreams = new DeviceRecord[10][3];
            subStreams = new DeviceRecord[10][3];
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
         * Items hold the stored packet itself, so compact() rewrites that packet's groupsA and
         * groupsB in place. The item's stream arrays are replaced by new ones, and the group keeps
         * copies of them so its arrays stay aligned with the rewritten packet.
         */
        public ArrayList<SlotItem> listItems() {
            ArrayList<SlotItem> items = new ArrayList<>();
            for (int i=0; i<10; i++) {
                if (infos[i]==null || infos[i].flags==0) continue;
                SlotItem item = new SlotItem();
                item.key = key;
                item.info = infos[i];
                item.mainStreams = mainStreams[i];
                item.subStreams = subStreams[i];
                item.compact();
                mainStreams[i] = item.mainStreams.clone();
                subStreams[i] = item.subStreams.clone();
                items.add(item);
            }
            return items;
        }
        /**
         * Clears the slot numbered by the packet's kind, which is the slot listItems read it from
         * only when kind equals that position. Returns true whenever the keys match, even if a
         * null packet or a kind outside 0 to 9 leaves the group unchanged.
         */
        public boolean clearSlot(SlotItem item) {
            if (item==null) return false;
            if (!item.key.equals(this.key)) return false;
            if (item.info!=null && item.info.kind>=0 && item.info.kind<10) {
                infos[item.info.kind] = null;
                Arrays.fill(mainStreams[item.info.kind], null);
                Arrays.fill(subStreams[item.info.kind], null);
            }
            return true;
        }
        /**
         * Stores the item's packet and its own stream arrays by reference in the slot numbered by
         * kind, so later edits to the item show in the group.
         */
        public boolean storeSlot(SlotItem item) {
            if (item==null) return false;
            if (!item.key.equals(this.key)) return false;
            if (item.info!=null && item.info.kind>=0 && item.info.kind<10) {
                infos[item.info.kind] = item.info;
                mainStreams[item.info.kind] = item.mainStreams;
                subStreams[item.info.kind] = item.subStreams;
            }
            return true;
        }
    }
    public static class SlotItem implements Serializable {
        public CacheItem key;
        public BulkPacket info;
        public DeviceRecord[] mainStreams;
        public DeviceRecord[] subStreams;
        public SlotItem() {
            this.key = null;
            info = null;
            mainStreams = new DeviceRecord[3];
            subStreams = new DeviceRecord[3];
        }
        // use after items list
        public void compact() {
            // Moves groups with kind > 0 to the front, keeping order, and aligns stream records
            // with them. Example: kinds [0, 2, 1] give [g1, g2, filler] and streams [s1, s2,
            // null]. this.mainStreams must be at least as long as info.groupsA.
            if (info!=null) {
                GroupHeader[] groupAs = new GroupHeader[info.groupsA.length];
                int groupA_count = 0;
                DeviceRecord[] mainStreams = new DeviceRecord[groupAs.length];
                for (int i=0; i<groupAs.length; i++) {
                    if (info.groupsA[i]==null || info.groupsA[i].kind<=0) continue;
                    groupAs[groupA_count] = info.groupsA[i];
                    mainStreams[groupA_count] = this.mainStreams[i];
                    // A group with no stored record gets a new one built from that group's node
                    // and port, with counter set to -1.
                    if (mainStreams[groupA_count]==null) {
                        mainStreams[groupA_count] = new DeviceRecord(groupAs[groupA_count].node.port);
                        mainStreams[groupA_count].loadFrom(groupAs[groupA_count].node);
                        mainStreams[groupA_count].counter = -1;
                    }
                    groupA_count++;
                }
                // Positions after the kept groups are filled with kind-0 headers on port 0, so the
                // packet keeps its group count and has no null entries.
                for (int i=0; i<groupAs.length; i++) {
                    if (groupAs[i]==null) {
                        groupAs[i] = new GroupHeader();
                        groupAs[i].kind = 0;
                        groupAs[i].node.port = 0;
                    }
                }
                // The stream array is replaced by one as long as groupsA, so after compaction its
                // length follows the packet rather than the initial three.
                info.groupsA = groupAs;
                this.mainStreams = mainStreams;
                // The same pass runs for groupsB and the sub-stream records; this.subStreams must
                // be at least as long as info.groupsB.
                GroupBody[] groupBs = new GroupBody[info.groupsB.length];
                int groupB_count = 0;
                DeviceRecord[] subStreams = new DeviceRecord[groupBs.length];
                for (int i=0; i<groupBs.length; i++) {
                    if (info.groupsB[i]==null || info.groupsB[i].kind<=0) continue;
                    groupBs[groupB_count] = info.groupsB[i];
                    subStreams[groupB_count] = this.subStreams[i];
                    if (subStreams[groupB_count]==null) {
                        subStreams[groupB_count] = new DeviceRecord(groupBs[groupB_count].node.port);
                        subStreams[groupB_count].loadFrom(groupBs[groupB_count].node);
                        subStreams[groupB_count].counter = -1;
                    }
                    groupB_count++;
                }
                for (int i=0; i<groupBs.length; i++) {
                    if (groupBs[i]==null) {
                        groupBs[i] = new GroupBody();
                        groupBs[i].kind = 0;
                        groupBs[i].node.port = 0;
                    }
                }
                info.groupsB = groupBs;
                this.subStreams = subStreams;
            }
        }
    }
}
