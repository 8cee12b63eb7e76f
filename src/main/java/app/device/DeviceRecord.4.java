package app.device;

import com.box.satrizon.netservice.NetPacket;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

// Serializable device record. Reads and writes the character info packets and dispatches
// incoming network messages to their loaders.
public class DeviceRecord implements Serializable {
    public long sequence;
    public long endTime;
    public byte kind;
    public short code2;
    public short flagWord;
    public byte channel2;
    public byte level;
    public int count;
    public byte channel3;
    public byte group;
    /**
     * Fixed sizes of 10 and 13 bytes are set at construction; code that indexes into these arrays
     * depends on those lengths.
     */
    public byte[] reserved = new byte[10];
    public byte[] payload = new byte[13];
    public byte slot;
    public byte group2;
    public byte flagT;
    public byte flagU;
    public byte flagV2;
    public short count2;
    public byte flagZ;

    public DeviceStatus calibration;
    public ExtendedInfo extInfo;
    public ItemList itemList;
    public AvatarData avatarData;
    public AuxiliaryInfo auxiliaryInfo;
    public DetailInfo detailInfo;
    public ShortInfo shortInfo;
    public ChannelConfig channelConfig;
    public Attributes attributes;
    public ExtraRecord extraRecord;
    public Extra extra;
    public AlarmInfo alarmInfo;
    public Header header;
    public SettingsInfo settingsInfo;
    public long experience = 0L;

    public String name2;

    /**
     * The timestamp is taken when the record is created, not when a packet is read.
     */
    public Date timestamp = new Date();
    public String name = "";
    public double ratioA = 0.0;
    public double ratioB = 0.0;

    public static class Counters implements Serializable {
        public int first, second, third, fourth, fifth;
        /**
         * Returns an independent copy; the fields are primitives, so no state is shared with the
         * original.
         */
        public Counters copy() {
            Counters n = new Counters();
            n.first = first; n.second = second; n.third = third;
            n.fourth = fourth; n.fifth = fifth; return n;
        }
        /**
         * A null argument never matches. Otherwise all five counters must be equal.
         */
        public boolean matches(Counters info) {
            if (info == null) return false;
            if (this.first != info.first) return false;
            if (this.second != info.second) return false;
            if (this.third != info.third) return false;
            if (this.fourth != info.fourth) return false;
            if (this.fifth != info.fifth) return false;
            else return true;
        }
        /**
         * info must be non-null; unlike matches, this dereferences it without a check.
         */
        public void copyFrom(Counters info) {
            this.first = info.first; this.second = info.second; this.third = info.third;
            this.fourth = info.fourth; this.fifth = info.fifth;
        }
    }
    public Counters counters;
    public static class FloatPair implements Serializable {
        public float offsetX, offsetY;
        public FloatPair copy() {
            FloatPair n = new FloatPair();
            n.offsetX = offsetX; n.offsetY = offsetY; return n;
        }
        public boolean matches(FloatPair info) {
            if (info == null) return false;
            // Floats are compared with !=, so a NaN offset never matches, even itself, while 0.0
            // and -0.0 count as equal.
            if (this.offsetX != info.offsetX) return false;
            if (this.offsetY != info.offsetY) return false;
            else return true;
        }
        public void copyFrom(FloatPair info) {
            this.offsetX = info.offsetX; this.offsetY = info.offsetY;
        }
    }
    public FloatPair position;
    public static class BoolFlag implements Serializable {
        public boolean enabled;
        public BoolFlag copy() {
            BoolFlag n = new BoolFlag();
            n.enabled = enabled; return n;
        }
        public boolean matches(BoolFlag info) {
            if (info == null) return false;
            return (this.enabled == info.enabled);
        }
        public void copyFrom(BoolFlag info) {
            this.enabled = info.enabled;
        }
    }
    public BoolFlag flagInfo;
    public static class Marker2 implements Serializable {
        public boolean active;
        public Marker2 copy() {
            Marker2 n = new Marker2();
            n.active = active; return n;
        }
        public boolean matches(Marker2 info) {
            if (info == null) return false;
            return (this.active == info.active);
        }
        public void copyFrom(Marker2 info) {
            this.active = info.active;
        }
    }
    public Marker2 toggleInfo;

    public void readCharacterInfo(NetPacket.CharacterInfo dd) {
        // Clear everything after the first NUL so the 24-byte names decode cleanly
        if (dd.name1 != null) {
            int i = 0;
            // The scan relies on each name array being at least 24 bytes long; a shorter array
            // throws ArrayIndexOutOfBoundsException before the NUL is found.
            while (i < 24 && dd.name1[i] != 0) { i++; }
            // Zeroing everything after the first NUL lets trim() strip the whole tail, since
            // trim() removes every char up to a space, NUL included. For example, "AB\0X\0..."
            // becomes "AB\0\0..." and then "AB". Without the fill the stray "X" would sit behind
            // an inner NUL and survive the trim.
            if (i < 24) Arrays.fill(dd.name1, i, 24, (byte) 0);
        }
        if (dd.name2 != null) {
            int i = 0;
            while (i < 24 && dd.name2[i] != 0) { i++; }
            if (i < 24) Arrays.fill(dd.name2, i, 24, (byte) 0);
        }
        if (dd.name3 != null) {
            int i = 0;
            while (i < 24 && dd.name3[i] != 0) { i++; }
            if (i < 24) Arrays.fill(dd.name3, i, 24, (byte) 0);
        }
        if (dd.name4 != null) {
            int i = 0;
            while (i < 24 && dd.name4[i] != 0) { i++; }
            if (i < 24) Arrays.fill(dd.name4, i, 24, (byte) 0);
        }
        if (dd.name5 != null) {
            int i = 0;
            while (i < 24 && dd.name5[i] != 0) { i++; }
            if (i < 24) Arrays.fill(dd.name5, i, 24, (byte) 0);
        }

        String name1 = null, name2 = null, name3 = null, name4 = null, name5 = null;
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run. If it did, that name and every later one would stay null and be stored that way.
        try {
            name1 = new String(dd.name1, "UTF8").trim();
            name2 = new String(dd.name2, "UTF8").trim();
            name3 = new String(dd.name3, "UTF8").trim();
            name4 = new String(dd.name4, "UTF8").trim();
            name5 = new String(dd.name5, "UTF8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The DeviceStatus is created once and then reused, so every field below overwrites the
        // previous packet's value.
        if (calibration == null) calibration = new DeviceStatus();
        calibration.name1 = name1;
        calibration.value1 = dd.value1;
        calibration.name2 = name2;
        calibration.value2 = dd.value2;
        calibration.name3 = name3;
        calibration.value3 = dd.value3;
        calibration.name4 = name4;
        calibration.value4 = dd.value4;
        calibration.name5 = name5;
        calibration.value5 = dd.value5;
        // The first three pair and entry slots are read here, and so are five bytes of each entry
        // below. The packet arrays need at least three elements and five bytes each, and the
        // calibration byte arrays need at least five.
        calibration.primary1First = dd.primaryPairs[0].first; calibration.primary1Second = dd.primaryPairs[0].second;
        calibration.primary1Value = dd.primaryEntries[0].value;
        calibration.primary2First = dd.primaryPairs[1].first; calibration.primary2Second = dd.primaryPairs[1].second;
        calibration.primary2Value = dd.primaryEntries[1].value;
        calibration.primary3First = dd.primaryPairs[2].first; calibration.primary3Second = dd.primaryPairs[2].second;
        calibration.primary3Value = dd.primaryEntries[2].value;
        calibration.secondary1First = dd.secondaryPairs[0].first; calibration.secondary1Second = dd.secondaryPairs[0].second;
        calibration.secondary1Value = dd.secondaryEntries[0].value;
        calibration.secondary2First = dd.secondaryPairs[1].first; calibration.secondary2Second = dd.secondaryPairs[1].second;
        calibration.secondary2Value = dd.secondaryEntries[1].value;
        calibration.secondary3First = dd.secondaryPairs[2].first; calibration.secondary3Second = dd.secondaryPairs[2].second;
        calibration.secondary3Value = dd.secondaryEntries[2].value;
        for (int si = 0; si < 5; si++) {
            calibration.primary1Bytes[si] = dd.primaryEntries[0].bytes[si];
            calibration.primary2Bytes[si] = dd.primaryEntries[1].bytes[si];
            calibration.primary3Bytes[si] = dd.primaryEntries[2].bytes[si];
            calibration.secondary1Bytes[si] = dd.secondaryEntries[0].bytes[si];
            calibration.secondary2Bytes[si] = dd.secondaryEntries[1].bytes[si];
            calibration.secondary3Bytes[si] = dd.secondaryEntries[2].bytes[si];
        }
    }

    public void writeCharacterInfo(NetPacket.CharacterInfoUpdate dt) {
        dt.header.sequence = sequence;
        dt.header.endTime = endTime;
        dt.header.kind = kind;
        dt.header.code = code2;
        // Status is always sent as 0, whatever the record holds.
        dt.status = 0;
        // With no calibration, only the header and status are set, and the name, value and entry
        // fields of dt keep whatever they held.
        if (calibration != null) {
            // copyOf pads with zero bytes or cuts to exactly 24 bytes, which matches the fixed
            // name width readCharacterInfo expects. A name longer than 24 bytes can lose the tail
            // of a multi-byte character. getBytes() uses the platform default charset, while
            // readCharacterInfo decodes as UTF-8.
            dt.name1 = Arrays.copyOf(calibration.name1.getBytes(), 24);
            dt.name2 = Arrays.copyOf(calibration.name2.getBytes(), 24);
            dt.name3 = Arrays.copyOf(calibration.name3.getBytes(), 24);
            dt.name4 = Arrays.copyOf(calibration.name4.getBytes(), 24);
            dt.name5 = Arrays.copyOf(calibration.name5.getBytes(), 24);
            dt.value1 = calibration.value1;
            dt.value2 = calibration.value2;
            dt.value3 = calibration.value3;
            dt.value4 = calibration.value4;
            dt.value5 = calibration.value5;
            dt.primaryPairs[0].first = calibration.primary1First; dt.primaryPairs[0].second = calibration.primary1Second;
            dt.primaryEntries[0].value = calibration.primary1Value;
            dt.primaryPairs[1].first = calibration.primary2First; dt.primaryPairs[1].second = calibration.primary2Second;
            dt.primaryEntries[1].value = calibration.primary2Value;
            dt.primaryPairs[2].first = calibration.primary3First; dt.primaryPairs[2].second = calibration.primary3Second;
            dt.primaryEntries[2].value = calibration.primary3Value;
            dt.secondaryPairs[0].first = calibration.secondary1First; dt.secondaryPairs[0].second = calibration.secondary1Second;
            dt.secondaryEntries[0].value = calibration.secondary1Value;
            dt.secondaryPairs[1].first = calibration.secondary2First; dt.secondaryPairs[1].second = calibration.secondary2Second;
            dt.secondaryEntries[1].value = calibration.secondary2Value;
            dt.secondaryPairs[2].first = calibration.secondary3First; dt.secondaryPairs[2].second = calibration.secondary3Second;
            dt.secondaryEntries[2].value = calibration.secondary3Value;
            for (int si = 0; si < 5; si++) {
                dt.primaryEntries[0].bytes[si] = calibration.primary1Bytes[si];
                dt.primaryEntries[1].bytes[si] = calibration.primary2Bytes[si];
                dt.primaryEntries[2].bytes[si] = calibration.primary3Bytes[si];
                dt.secondaryEntries[0].bytes[si] = calibration.secondary1Bytes[si];
                dt.secondaryEntries[1].bytes[si] = calibration.secondary2Bytes[si];
                dt.secondaryEntries[2].bytes[si] = calibration.secondary3Bytes[si];
            }
        }
    }

    /**
     * Ignores a null packet. The command number picks the message type, and several commands share
     * one parser. parse must run before load or apply so the handler sees the filled-in message.
     */
    public void handlePacket(NetPacket packet) {
        if (packet == null) return;
        short cmd = NetPacket.getCommand(packet.data);
        switch (cmd) {
            case 5:
            case 8:
            case 9:
            case 12:
            case 13:
            case 16:
            case 18:
            case 303:
            case 304:
            {
                NetPacket.Command5Message dt = new NetPacket.Command5Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 7:
            case 10:
            case 11:
            case 26:
            case 28:
            case 204:
            case 301:
            case 327:
            {
                NetPacket.Command7Message dt = new NetPacket.Command7Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 15:
            case 307:
            case 326:
            case 340:
            case 346:
            case 347:
            {
                NetPacket.Command15Message dt = new NetPacket.Command15Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 17:
            case 29:
            case 302:
            case 305:
            case 308:
            case 312:
            case 313:
            case 314:
            case 317:
            case 324:
            case 335:
            case 336:
            case 337:
            case 338:
            case 342:
            case 345:
            case 348:
            case 349:
            case 350:
            {
                NetPacket.Command17Message dt = new NetPacket.Command17Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 19:
            {
                NetPacket.Command19Message dt = new NetPacket.Command19Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 20:
            case 332:
            case 333:
            case 334:
            {
                NetPacket.Command20Message dt = new NetPacket.Command20Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 21:
            case 22:
            case 343:
            case 344:
            {
                NetPacket.Command21Message dt = new NetPacket.Command21Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 24:
            case 25:
            {
                NetPacket.Command24Message dt = new NetPacket.Command24Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 27:
            case 306:
            {
                NetPacket.Command27Message dt = new NetPacket.Command27Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 101:
            case 102:
            case 103:
            {
                NetPacket.Command101Message dt = new NetPacket.Command101Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            // This group goes to apply instead of load, unlike every other command.
            case 202:
            case 203:
            case 205:
            {
                NetPacket.Command202Message dt = new NetPacket.Command202Message();
                dt.parse(packet.data);
                apply(dt);
            } break;
            case 309:
            {
                NetPacket.Command309Message dt = new NetPacket.Command309Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 310:
            case 311:
            case 319:
            case 320:
            case 321:
            case 322:
            case 341:
            case 351:
            {
                NetPacket.Command310Message dt = new NetPacket.Command310Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 315:
            case 323:
            {
                NetPacket.Command315Message dt = new NetPacket.Command315Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 316:
            {
                NetPacket.Command316Message dt = new NetPacket.Command316Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 318:
            {
                NetPacket.Command318Message dt = new NetPacket.Command318Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            case 328:
            case 329:
            case 330:
            case 331:
            case 339:
            {
                NetPacket.Command328Message dt = new NetPacket.Command328Message();
                dt.parse(packet.data);
                load(dt);
            } break;
            // Any command not listed here is parsed as a GenericMessage rather than dropped.
            default:
            {
                NetPacket.GenericMessage dt = new NetPacket.GenericMessage();
                dt.parse(packet.data);
                load(dt);
            }
        }
    }

    /**
     * Delegates with a second argument of 0.
     */
    public boolean matches(DeviceRecord other) {
        return matches(other, 0);
    }

}
