package com.box.satrizon.netservice;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * One frame of the box protocol, and the message bodies it carries.
 * A frame is 262 bytes: '$' (36), flags, flags2 (the message code the screens switch on),
 * subtype (the body length), two zero bytes, then the 256-byte buffer. Every number is
 * little-endian, as in app.util.NumericCodec.
 */
public class NetMessage implements Serializable {
    public static final int FRAME_SIZE = 262;
    public static final int HEADER_SIZE = 6;
    public static final int BUFFER_SIZE = 256;

    public byte flags;
    public byte flags2;
    public byte subtype;
    public byte[] buffer = new byte[BUFFER_SIZE];

    public NetMessage() {
    }

    /** Reads a received frame; a short frame leaves the rest of the buffer zero. */
    public NetMessage(byte[] data) {
        if (data == null) return;
        if (data.length > 1) flags = data[1];
        if (data.length > 2) flags2 = data[2];
        if (data.length > 3) subtype = data[3];
        if (data.length > HEADER_SIZE)
            System.arraycopy(data, HEADER_SIZE, buffer, 0, Math.min(BUFFER_SIZE, data.length - HEADER_SIZE));
    }

    public byte[] toBytes() {
        byte[] out = new byte[FRAME_SIZE];
        out[0] = 36;
        out[1] = flags;
        out[2] = flags2;
        out[3] = subtype;
        if (buffer != null)
            System.arraycopy(buffer, 0, out, HEADER_SIZE, Math.min(BUFFER_SIZE, buffer.length));
        return out;
    }

    /** The device code (Header.port) of a body that starts with a Header. */
    public static short getCode(byte[] buffer) {
        if (buffer == null || buffer.length < 18) return 0;
        return (short) ((buffer[16] & 0xff) | (buffer[17] << 8));
    }

    /** True when the zero-terminated text in data contains tag. */
    public static boolean hasTag(byte[] data, String tag) {
        if (data == null || tag == null) return false;
        int n = 0;
        while (n < data.length && data[n] != 0) n++;
        return new String(data, 0, n, StandardCharsets.UTF_8).contains(tag);
    }

    /** The same test as hasTag. */
    public static boolean checkKind(byte[] data, String kind) {
        return hasTag(data, kind);
    }

    /**
     * Base of every message body. One io routine walks the fields in order for measuring,
     * writing and reading, so a body reads back exactly what it wrote.
     */
    public abstract static class Part implements Serializable {
        abstract void io(Codec c);

        public byte[] toBytes() {
            Codec m = new Codec(null, 0, true);
            io(m);
            Codec w = new Codec(new byte[m.pos], 0, true);
            io(w);
            return w.data;
        }

        public void fromBytes(byte[] data) {
            if (data != null) io(new Codec(data, 0, false));
        }

        /** Writes at offset and returns the offset after the body. */
        public int writeTo(byte[] data, int offset) {
            Codec w = new Codec(data, offset, true);
            io(w);
            return w.pos;
        }

        /** Reads at offset and returns the offset after the body. */
        public int readFrom(byte[] data, int offset) {
            Codec r = new Codec(data, offset, false);
            io(r);
            return r.pos;
        }

        static <T> T[] fill(T[] a, Supplier<T> s) {
            for (int i = 0; i < a.length; i++) a[i] = s.get();
            return a;
        }
    }

    /** Little-endian cursor; writing with no array only counts bytes. Bytes past the end read as 0. */
    static final class Codec {
        final byte[] data;
        final boolean write;
        int pos;

        Codec(byte[] data, int pos, boolean write) {
            this.data = data;
            this.pos = pos;
            this.write = write;
        }

        private long num(long v, int n) {
            if (write) {
                for (int i = 0; i < n; i++, pos++)
                    if (data != null && pos < data.length) data[pos] = (byte) (v >> (8 * i));
                return v;
            }
            long r = 0;
            for (int i = 0; i < n; i++, pos++)
                if (pos < data.length) r |= (data[pos] & 0xffL) << (8 * i);
            return n < 8 ? (r << (64 - 8 * n)) >> (64 - 8 * n) : r;
        }

        byte i8(byte v) { return (byte) num(v, 1); }
        short i16(short v) { return (short) num(v, 2); }
        int i32(int v) { return (int) num(v, 4); }
        long i64(long v) { return num(v, 8); }

        byte[] i8s(byte[] v, int n) {
            byte[] r = write || (v != null && v.length == n) ? v : new byte[n];
            for (int i = 0; i < n; i++) {
                byte x = r != null && i < r.length ? r[i] : 0;
                x = i8(x);
                if (!write) r[i] = x;
            }
            return r;
        }

        long[] i64s(long[] v, int n) {
            long[] r = write || (v != null && v.length == n) ? v : new long[n];
            for (int i = 0; i < n; i++) {
                long x = r != null && i < r.length ? r[i] : 0;
                x = i64(x);
                if (!write) r[i] = x;
            }
            return r;
        }

        byte[][] i8s2(byte[][] v, int n, int m) {
            byte[][] r = write || (v != null && v.length == n) ? v : new byte[n][];
            for (int i = 0; i < n; i++) {
                byte[] x = r != null && i < r.length ? r[i] : null;
                x = i8s(x, m);
                if (!write) r[i] = x;
            }
            return r;
        }

        <T extends Part> T part(T v, Supplier<T> s) {
            T r = v != null ? v : s.get();
            r.io(this);
            return write ? v : r;
        }

        <T extends Part> T[] parts(T[] v, int n, Supplier<T> s) {
            for (int i = 0; i < n; i++) {
                if (v != null && i < v.length) {
                    v[i] = part(v[i], s);
                } else {
                    s.get().io(this);
                }
            }
            return v;
        }
    }

    public static class AccessoryInfo extends Part {
        public Header header = new Header();
        public byte kind;
        public byte type;
        public byte mode;
        public byte status;
        public byte enabled;
        public byte[] tag = new byte[13];
        public byte flags;
        public byte[] name = new byte[32];
        public byte[] code = new byte[11];
        public byte state;
        public byte[] label = new byte[32];
        public byte[] extra = new byte[26];
        public byte group;
        public byte slot;
        public byte order;
        public byte[] code2 = new byte[32];
        public byte[] payload = new byte[100];
        public byte[] nameBytes = new byte[32];
        public long node;
        public byte[] key = new byte[32];
        public short typeCode;
        public byte subtypeCode;
        public byte lengthCode;
        public byte tagCode;
        public byte valueCode;
        public byte indexCode;
        public byte[] id = new byte[32];
        public short command;
        public byte device2;
        public byte direction;
        public byte alarm1;
        public byte alarm2;
        public byte warning;
        public byte accType;
        public byte triggerA;
        public byte triggerB;
        public byte online;
        public byte alarm;
        public byte trouble;
        public byte deviceType;
        public byte[] accountBytes = new byte[11];
        public byte blinking;
        public byte alarmA;
        public byte secondary;
        public byte alarmFlag;
        public byte alarmB;
        public short zones;
        public byte flash;
        public byte alert;
        public byte warn;
        public byte alarmCount;
        public byte faultCount;
        public byte warnCount;
        public byte blink;
        public byte[] codeBytes = new byte[7];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            kind = c.i8(kind);
            type = c.i8(type);
            slot = c.i8(slot);
            group = c.i8(group);
            order = c.i8(order);
            zones = c.i16(zones);
            nameBytes = c.i8s(nameBytes, 32);
            accountBytes = c.i8s(accountBytes, 11);
            codeBytes = c.i8s(codeBytes, 7);
            accType = c.i8(accType);
            command = c.i16(command);
            online = c.i8(online);
            alarm = c.i8(alarm);
            trouble = c.i8(trouble);
            warn = c.i8(warn);
            flash = c.i8(flash);
            alert = c.i8(alert);
            alarmFlag = c.i8(alarmFlag);
            tag = c.i8s(tag, 13);
            flags = c.i8(flags);
            state = c.i8(state);
            warning = c.i8(warning);
            ctrlMode = c.i8(ctrlMode);
            lockFlag = c.i8(lockFlag);
            preventBits = c.i8(preventBits);
            ncno = c.i8(ncno);
            disableFlag = c.i8(disableFlag);
            tamperFlag = c.i8(tamperFlag);
            triggerFlag = c.i8(triggerFlag);
            batteryFlag = c.i8(batteryFlag);
            camId = c.i64(camId);
            extra = c.i8s(extra, 26);
            mode = c.i8(mode);
            status = c.i8(status);
            enabled = c.i8(enabled);
            name = c.i8s(name, 32);
            code = c.i8s(code, 11);
            label = c.i8s(label, 32);
            code2 = c.i8s(code2, 32);
            payload = c.i8s(payload, 100);
            node = c.i64(node);
            key = c.i8s(key, 32);
            typeCode = c.i16(typeCode);
            subtypeCode = c.i8(subtypeCode);
            lengthCode = c.i8(lengthCode);
            tagCode = c.i8(tagCode);
            valueCode = c.i8(valueCode);
            indexCode = c.i8(indexCode);
            id = c.i8s(id, 32);
            device2 = c.i8(device2);
            direction = c.i8(direction);
            alarm1 = c.i8(alarm1);
            alarm2 = c.i8(alarm2);
            triggerA = c.i8(triggerA);
            triggerB = c.i8(triggerB);
            deviceType = c.i8(deviceType);
            blinking = c.i8(blinking);
            alarmA = c.i8(alarmA);
            secondary = c.i8(secondary);
            alarmB = c.i8(alarmB);
            alarmCount = c.i8(alarmCount);
            faultCount = c.i8(faultCount);
            warnCount = c.i8(warnCount);
            blink = c.i8(blink);
        }
        public AccessoryInfo copy() { AccessoryInfo c = new AccessoryInfo(); c.fromBytes(toBytes()); return c; }
        public boolean matches(AccessoryInfo o) { return (o != null && java.util.Arrays.equals(toBytes(), o.toBytes())); }
        public void assign(AccessoryInfo o) { fromBytes(o.toBytes()); }
        public long camId;
        public byte ctrlMode;
        public byte lockFlag;
        public byte preventBits;
        public byte ncno;
        public byte disableFlag;
        public byte tamperFlag;
        public byte triggerFlag;
        public byte batteryFlag;
    }

    public static class Account extends Part {
        public Header header = new Header();
        public byte kind;
        public byte[] tag = new byte[13];
        public byte[] name = new byte[32];
        public long sequence;
        public byte[] token = new byte[20];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            kind = c.i8(kind);
            tag = c.i8s(tag, 13);
            name = c.i8s(name, 32);
            sequence = c.i64(sequence);
            token = c.i8s(token, 20);
        }
    }

    public static class AddCamAccount extends Part {
        public Header header = new Header();
        public byte kind;
        public byte type;
        public Header index = new Header();
        public byte enabled;
        public byte[] tag = new byte[13];
        public byte flags;
        public byte[] name = new byte[32];
        public byte state;
        public byte[] label = new byte[32];
        public byte group;
        public byte slot;
        public byte order;
        public byte[] nameBytes = new byte[32];
        public long node;
        public byte[] key = new byte[32];
        public byte[] labelBytes = new byte[13];
        public byte[] id = new byte[32];
        public byte device2;
        public byte available;
        public byte accType;
        public byte restoreCode;
        public byte delayCode;
        public byte[] displayName = new byte[32];
        public byte activeFlag;
        public byte[] channelKey = new byte[32];
        public byte online;
        public byte deviceType;
        public byte[] accountBytes = new byte[11];
        public byte toggle;
        public byte[] codeBytes = new byte[7];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            kind = c.i8(kind);
            type = c.i8(type);
            slot = c.i8(slot);
            group = c.i8(group);
            order = c.i8(order);
            label = c.i8s(label, 32);
            accountBytes = c.i8s(accountBytes, 11);
            codeBytes = c.i8s(codeBytes, 7);
            accType = c.i8(accType);
            online = c.i8(online);
            state = c.i8(state);
            restoreCode = c.i8(restoreCode);
            delayCode = c.i8(delayCode);
            tag = c.i8s(tag, 13);
            flags = c.i8(flags);
            enabled = c.i8(enabled);
            labelBytes = c.i8s(labelBytes, 13);
            index = c.part(index, Header::new);
            name = c.i8s(name, 32);
            id = c.i8s(id, 32);
            displayName = c.i8s(displayName, 32);
            activeFlag = c.i8(activeFlag);
            channelKey = c.i8s(channelKey, 32);
            device2 = c.i8(device2);
            available = c.i8(available);
            nameBytes = c.i8s(nameBytes, 32);
            node = c.i64(node);
            key = c.i8s(key, 32);
            deviceType = c.i8(deviceType);
            toggle = c.i8(toggle);
        }
        public AddCamAccount copy() { AddCamAccount c = new AddCamAccount(); c.fromBytes(toBytes()); return c; }
        public boolean matches(AddCamAccount o) { return (o != null && java.util.Arrays.equals(toBytes(), o.toBytes())); }
    }

    public static class AddressInfo extends Part {
        public Header header = new Header();
        public short address;
        public short beta;
        public byte[] host = new byte[20];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            address = c.i16(address);
            beta = c.i16(beta);
            host = c.i8s(host, 20);
        }
    }

    public static class ApConfig extends Part {
        public byte enabled;
        public byte state;
        public byte dhcp;
        public byte staticIp;
        public byte manualDns;
        public byte[] ipAddress = new byte[16];
        public byte[] subnetMask = new byte[16];
        public byte[] gateway = new byte[16];
        public byte[] dnsAddress = new byte[16];

        @Override void io(Codec c) {
            enabled = c.i8(enabled);
            state = c.i8(state);
            dhcp = c.i8(dhcp);
            staticIp = c.i8(staticIp);
            manualDns = c.i8(manualDns);
            ipAddress = c.i8s(ipAddress, 16);
            subnetMask = c.i8s(subnetMask, 16);
            gateway = c.i8s(gateway, 16);
            dnsAddress = c.i8s(dnsAddress, 16);
        }
        public ApConfig copy() { ApConfig c = new ApConfig(); c.fromBytes(toBytes()); return c; }
        public int decodeFrom(byte[] data, int offset) { return readFrom(data, offset); }
        public int parseAt(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class AuthPacket extends Part {
        public Header header = new Header();
        public byte kind;
        public byte[] tag = new byte[13];
        public byte[] name = new byte[32];
        public short sequence;
        public byte[] token = new byte[20];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            kind = c.i8(kind);
            tag = c.i8s(tag, 13);
            name = c.i8s(name, 32);
            sequence = c.i16(sequence);
            token = c.i8s(token, 20);
        }
    }

    public static class AvatarData extends Part {
        public byte id;

        @Override void io(Codec c) {
            id = c.i8(id);
        }
    }

    public static class BigRecord extends Part {
        public byte kind;
        public short count;
        public byte flagA;
        public byte flagB;
        public byte flagC;
        public byte flagD;
        public short revision;
        public byte checksum;
        public byte[] labels = new byte[24];
        public byte[] payload = new byte[168];

        @Override void io(Codec c) {
            kind = c.i8(kind);
            count = c.i16(count);
            flagA = c.i8(flagA);
            flagB = c.i8(flagB);
            flagC = c.i8(flagC);
            flagD = c.i8(flagD);
            revision = c.i16(revision);
            checksum = c.i8(checksum);
            labels = c.i8s(labels, 24);
            payload = c.i8s(payload, 168);
        }
    }

    public static class BlobMessage extends Part {
        public byte kind;
        public short code;
        public byte[] body = new byte[253];

        @Override void io(Codec c) {
            kind = c.i8(kind);
            code = c.i16(code);
            body = c.i8s(body, 253);
        }
    }

    public static class BlockEntry extends Part {
        public byte level;
        public byte type;
        public byte mode;
        public byte second;
        public byte[] nameA = new byte[24];
        public byte[] nameB = new byte[32];
        public byte flags;
        public byte code;
        public short year;
        public byte month;
        public byte hour;
        public byte minute;
        public byte day;
        public byte revision;
        public byte versionMajor;
        public byte versionMinor;

        @Override void io(Codec c) {
            level = c.i8(level);
            type = c.i8(type);
            mode = c.i8(mode);
            second = c.i8(second);
            nameA = c.i8s(nameA, 24);
            nameB = c.i8s(nameB, 32);
            flags = c.i8(flags);
            code = c.i8(code);
            year = c.i16(year);
            month = c.i8(month);
            hour = c.i8(hour);
            minute = c.i8(minute);
            day = c.i8(day);
            revision = c.i8(revision);
            versionMajor = c.i8(versionMajor);
            versionMinor = c.i8(versionMinor);
        }
    }

    public static class BlockReply extends Part {
        public long[] ids = new long[8];
        public byte result;

        @Override void io(Codec c) {
            ids = c.i64s(ids, 8);
            result = c.i8(result);
        }
        public void parse(byte[] data) { fromBytes(data); }
    }

    public static class BulkBlock extends Part {
        public byte[] data = new byte[20];
        public byte[] name = new byte[32];
        public byte[] extra = new byte[26];

        @Override void io(Codec c) {
            data = c.i8s(data, 20);
            name = c.i8s(name, 32);
            extra = c.i8s(extra, 26);
        }
    }

    public static class BulkPacket extends Part {
        public ProgramCondition condition = new ProgramCondition();
        public byte kind;
        public byte flags;
        public long counter;
        public GroupHeader[] groupsA = Part.fill(new GroupHeader[3], GroupHeader::new);
        public GroupBody[] groupsB = Part.fill(new GroupBody[3], GroupBody::new);

        @Override void io(Codec c) {
            condition = c.part(condition, ProgramCondition::new);
            kind = c.i8(kind);
            flags = c.i8(flags);
            counter = c.i64(counter);
            groupsA = c.parts(groupsA, 3, GroupHeader::new);
            groupsB = c.parts(groupsB, 3, GroupBody::new);
        }
    }

    public static class ByteBlock extends Part {
        public byte kind;
        public byte flag;
        public byte[] body = new byte[252];

        @Override void io(Codec c) {
            kind = c.i8(kind);
            flag = c.i8(flag);
            body = c.i8s(body, 252);
        }
    }

    public static class ByteCodec extends Part {
        public byte flags;
        public GroupEntry entry = new GroupEntry();

        @Override void io(Codec c) {
            flags = c.i8(flags);
            entry = c.part(entry, GroupEntry::new);
        }
        public ByteCodec copy() { ByteCodec c = new ByteCodec(); c.fromBytes(toBytes()); return c; }
        public void copyFrom(ByteCodec o) { fromBytes(o.toBytes()); }
        public boolean isChanged(ByteCodec o) { return !(o != null && java.util.Arrays.equals(toBytes(), o.toBytes())); }
    }

    public static class BytePair extends Part {
        public byte kind;
        public byte status;

        @Override void io(Codec c) {
            kind = c.i8(kind);
            status = c.i8(status);
        }
    }

    public static class ScheduleListRequest extends Part {
        public Header header = new Header();
        public byte schType;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            schType = c.i8(schType);
        }
    }

    public static class CertificateRecord extends Part {
        public Header header = new Header();
        public byte flag;
        public byte length;
        public byte trailer;
        public byte command;
        public Header ownerKey = new Header();
        public byte[] signature = new byte[16];
        public Header deviceHeader = new Header();

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            flag = c.i8(flag);
            length = c.i8(length);
            trailer = c.i8(trailer);
            command = c.i8(command);
            ownerKey = c.part(ownerKey, Header::new);
            signature = c.i8s(signature, 16);
            deviceHeader = c.part(deviceHeader, Header::new);
        }
    }

    public static class ChainMessage extends Part {
        public long value;
        public DataPart first = new DataPart();
        public DataPart second = new DataPart();

        @Override void io(Codec c) {
            value = c.i64(value);
            first = c.part(first, DataPart::new);
            second = c.part(second, DataPart::new);
        }
    }

    public static class ChainRecord extends Part {
        public Header header = new Header();
        public byte count;
        public NoArmSchedule[] entries = Part.fill(new NoArmSchedule[5], NoArmSchedule::new);

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            count = c.i8(count);
            entries = c.parts(entries, 5, NoArmSchedule::new);
        }
    }

    public static class ChannelRecord extends Part {
        public Header header = new Header();
        public byte count;
        public byte[] fifthLabel = new byte[24];
        public byte[] firstLabel = new byte[24];
        public byte flagValue;
        public byte[] fourthLabel = new byte[24];
        public byte levelValue;
        public byte modeValue;
        public byte[] secondLabel = new byte[24];
        public byte stateValue;
        public byte[] thirdLabel = new byte[24];
        public byte typeValue;
        public SlotEntry[] slotsA = Part.fill(new SlotEntry[3], SlotEntry::new);
        public CodeBlock[] blocksA = Part.fill(new CodeBlock[3], CodeBlock::new);
        public SlotEntry[] slotsB = Part.fill(new SlotEntry[3], SlotEntry::new);
        public CodeBlock[] blocksB = Part.fill(new CodeBlock[3], CodeBlock::new);

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            count = c.i8(count);
            fifthLabel = c.i8s(fifthLabel, 24);
            firstLabel = c.i8s(firstLabel, 24);
            flagValue = c.i8(flagValue);
            fourthLabel = c.i8s(fourthLabel, 24);
            levelValue = c.i8(levelValue);
            modeValue = c.i8(modeValue);
            secondLabel = c.i8s(secondLabel, 24);
            stateValue = c.i8(stateValue);
            thirdLabel = c.i8s(thirdLabel, 24);
            typeValue = c.i8(typeValue);
            slotsA = c.parts(slotsA, 3, SlotEntry::new);
            blocksA = c.parts(blocksA, 3, CodeBlock::new);
            slotsB = c.parts(slotsB, 3, SlotEntry::new);
            blocksB = c.parts(blocksB, 3, CodeBlock::new);
        }
    }

    public static class ChannelTable extends Part {
        public byte flagA;
        public byte flagB;
        public byte flagC;
        public byte flagD;
        public byte flagE;
        public byte flagF;
        public byte flagG;
        public Slot[] slots = Part.fill(new Slot[31], Slot::new);
        public short code;

        /** One figure: offset is its whole part, size its fraction. */
        public static class Slot extends Part {
            public short offset;
            public short size;

            @Override void io(Codec c) {
                offset = c.i16(offset);
                size = c.i16(size);
            }
        }

        @Override void io(Codec c) {
            flagA = c.i8(flagA);
            flagB = c.i8(flagB);
            flagC = c.i8(flagC);
            flagD = c.i8(flagD);
            flagE = c.i8(flagE);
            flagF = c.i8(flagF);
            flagG = c.i8(flagG);
            slots = c.parts(slots, 31, Slot::new);
            code = c.i16(code);
        }
    }

    public static class CharacterBrief extends Part {
        public Header header = new Header();
        public byte tailFlag;
        public byte type;
        public byte minute;
        public byte second;
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] name = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            tailFlag = c.i8(tailFlag);
            type = c.i8(type);
            minute = c.i8(minute);
            second = c.i8(second);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            name = c.i8s(name, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
        }
        public CharacterBrief copy() { CharacterBrief c = new CharacterBrief(); c.fromBytes(toBytes()); return c; }
    }

    /** A page of one shared account's device rights: up to six devices (skills), each its right (stats) and period (items). */
    public static class CharacterData extends Part {
        public byte[] stats = new byte[6];
        public Payload[] items = Part.fill(new Payload[6], Payload::new);
        public byte[] name = new byte[20];
        public byte job;
        public byte rank2;
        public Header[] skills = Part.fill(new Header[6], Header::new);

        @Override void io(Codec c) {
            stats = c.i8s(stats, 6);
            items = c.parts(items, 6, Payload::new);
            name = c.i8s(name, 20);
            job = c.i8(job);
            rank2 = c.i8(rank2);
            skills = c.parts(skills, 6, Header::new);
        }
    }

    public static class ChunkRecord extends Part {
        public NodeRef address = new NodeRef();
        public byte enableFlag;

        @Override void io(Codec c) {
            address = c.part(address, NodeRef::new);
            enableFlag = c.i8(enableFlag);
        }
        public int decodeFrom(byte[] data, int offset) { return readFrom(data, offset); }
        public int encodeInto(byte[] data, int offset) { return writeTo(data, offset); }
    }

    public static class ClockTime extends Part {
        public byte hour;
        public byte minute;

        @Override void io(Codec c) {
            hour = c.i8(hour);
            minute = c.i8(minute);
        }
    }

    public static class CloudStreamRequest extends Part {
        public long account;
        public long nodeId;
        public long deviceId;

        @Override void io(Codec c) {
            account = c.i64(account);
            nodeId = c.i64(nodeId);
            deviceId = c.i64(deviceId);
        }
    }

    public static class CodeBlock extends Part {
        public byte[] data = new byte[5];
        public short code;

        @Override void io(Codec c) {
            data = c.i8s(data, 5);
            code = c.i16(code);
        }
    }

    public static class CallStatus extends Part {
        public byte status;
        public byte[] fromPhone = new byte[32];
        public long toId;
        public long fromId;
        public long serial;
        public byte[] toPhone = new byte[32];

        @Override void io(Codec c) {
            status = c.i8(status);
            fromPhone = c.i8s(fromPhone, 32);
            toId = c.i64(toId);
            fromId = c.i64(fromId);
            serial = c.i64(serial);
            toPhone = c.i8s(toPhone, 32);
        }
        public void parse(byte[] data) { fromBytes(data); }
        public int parseAt(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class ComplexBlock extends Part {
        public Header header = new Header();
        public byte count;
        public byte[] keyA = new byte[32];
        public byte[] keyB = new byte[32];
        public byte typeA;
        public byte typeB;
        public SlotEntry[] slotsA = Part.fill(new SlotEntry[3], SlotEntry::new);
        public CodeBlock[] blocksA = Part.fill(new CodeBlock[3], CodeBlock::new);
        public SlotEntry[] slotsB = Part.fill(new SlotEntry[3], SlotEntry::new);
        public CodeBlock[] blocksB = Part.fill(new CodeBlock[3], CodeBlock::new);
        public byte[][] matrix = new byte[3][11];
        public byte fieldMask;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            count = c.i8(count);
            keyA = c.i8s(keyA, 32);
            keyB = c.i8s(keyB, 32);
            typeA = c.i8(typeA);
            typeB = c.i8(typeB);
            // Each slot carries only its kind and count here (180-byte body, subtype 0xb4).
            for (SlotEntry e : slotsA) { e.kind = c.i8(e.kind); e.count = c.i16(e.count); }
            blocksA = c.parts(blocksA, 3, CodeBlock::new);
            for (SlotEntry e : slotsB) { e.kind = c.i8(e.kind); e.count = c.i16(e.count); }
            blocksB = c.parts(blocksB, 3, CodeBlock::new);
            matrix = c.i8s2(matrix, 3, 11);
            fieldMask = c.i8(fieldMask);
        }
        public void parse(byte[] data) { fromBytes(data); }
    }

    /** One side of an IoT program (ProgramPacket): the condition (configA) or the action (configB). */
    public static class ConfigBlock extends Part {
        public Header identify = new Header();
        public byte enabled;
        public byte[] deviceName = new byte[32];
        public byte[] accName = new byte[32];
        public byte[] accId = new byte[11];
        public short onOffState;
        public byte delayIndex;
        public byte lastTimeIndex;
        public byte accType;
        public byte firstValue;
        public byte secondValue;

        @Override void io(Codec c) {
            identify = c.part(identify, Header::new);
            enabled = c.i8(enabled);
            deviceName = c.i8s(deviceName, 32);
            accName = c.i8s(accName, 32);
            accId = c.i8s(accId, 11);
            onOffState = c.i16(onOffState);
            delayIndex = c.i8(delayIndex);
            lastTimeIndex = c.i8(lastTimeIndex);
            accType = c.i8(accType);
            firstValue = c.i8(firstValue);
            secondValue = c.i8(secondValue);
        }
    }

    public static class ControlBlock extends Part {
        public Header header = new Header();
        public short action;
        public short param;
        public byte[] sender = new byte[20];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            action = c.i16(action);
            param = c.i16(param);
            sender = c.i8s(sender, 20);
        }
    }

    public static class ControlPacket extends Part {
        public Header header = new Header();
        public byte type;
        public short value;
        public byte[] tag = new byte[13];
        public byte[] address = new byte[30];
        public byte[] token = new byte[20];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            type = c.i8(type);
            value = c.i16(value);
            tag = c.i8s(tag, 13);
            address = c.i8s(address, 30);
            token = c.i8s(token, 20);
        }
    }

    public static class CounterBlock extends Part {
        public byte first;
        public byte second;
        public byte third;
        public byte fourth;
        public byte fifth;

        @Override void io(Codec c) {
            first = c.i8(first);
            second = c.i8(second);
            third = c.i8(third);
            fourth = c.i8(fourth);
            fifth = c.i8(fifth);
        }
    }

    public static class Counters extends Part {
        public long first;
        public long second;
        public long third;

        @Override void io(Codec c) {
            first = c.i64(first);
            second = c.i64(second);
            third = c.i64(third);
        }
    }

    public static class SettingsBlock extends Part {
        public Header header = new Header();
        public byte type;
        public byte length;
        public byte[] payload = new byte[230];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            type = c.i8(type);
            length = c.i8(length);
            payload = c.i8s(payload, 230);
        }
    }

    public static class DataPacket extends Part {
        public byte kind;
        public byte flags;
        public long counter;
        public DetailHeader detailB = new DetailHeader();
        public GroupEntry entry = new GroupEntry();
        public KeyDetail detailA = new KeyDetail();
        public Signature detailC = new Signature();

        @Override void io(Codec c) {
            kind = c.i8(kind);
            flags = c.i8(flags);
            counter = c.i64(counter);
            detailB = c.part(detailB, DetailHeader::new);
            entry = c.part(entry, GroupEntry::new);
            detailA = c.part(detailA, KeyDetail::new);
            detailC = c.part(detailC, Signature::new);
        }
    }

    public static class DataPart extends Part {
        public byte[] data = new byte[20];

        @Override void io(Codec c) {
            data = c.i8s(data, 20);
        }
    }

    public static class DateStamp extends Part {
        public byte year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;

        @Override void io(Codec c) {
            year = c.i8(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
        }
    }

    public static class DateTime extends Part {
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;

        @Override void io(Codec c) {
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
        }
        public DateTime copy() { DateTime c = new DateTime(); c.fromBytes(toBytes()); return c; }
        public void setFromCalendar(java.util.Calendar cal) {
            year = (short) cal.get(java.util.Calendar.YEAR);
            month = (byte) (cal.get(java.util.Calendar.MONTH) + 1);
            day = (byte) cal.get(java.util.Calendar.DAY_OF_MONTH);
            hour = (byte) cal.get(java.util.Calendar.HOUR_OF_DAY);
            minute = (byte) cal.get(java.util.Calendar.MINUTE);
            second = (byte) cal.get(java.util.Calendar.SECOND);
        }
        /** Local time; month is 1-based. */
        public long toMillis() {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.clear();
            cal.set(year, month - 1, day, hour, minute, second);
            return cal.getTimeInMillis();
        }
    }

    public static class DetailHeader extends Part {
        public byte count;
        public byte mode;
        public byte state;
        public Header node = new Header();
        public byte delay;
        public byte[] mainKey = new byte[11];
        public byte[] activeKey = new byte[32];

        @Override void io(Codec c) {
            count = c.i8(count);
            mode = c.i8(mode);
            state = c.i8(state);
            node = c.part(node, Header::new);
            delay = c.i8(delay);
            mainKey = c.i8s(mainKey, 11);
            activeKey = c.i8s(activeKey, 32);
        }
    }

    public static class DetailedStatus extends Part {
        public Header preamble = new Header();
        public byte second;
        public byte flagValue;
        public byte levelValue;
        public byte flagV2;
        public byte flagW2;
        public byte flagT;
        public byte flagU;
        public short year;
        public byte month;
        public byte hour;
        public byte minute;
        public byte day;
        public byte[] nameBytes = new byte[32];
        public byte[] idBytes = new byte[11];
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte count;
        public byte count2;
        public byte[] payload = new byte[13];
        public byte countValue;
        public byte flagS;

        @Override void io(Codec c) {
            preamble = c.part(preamble, Header::new);
            second = c.i8(second);
            flagValue = c.i8(flagValue);
            levelValue = c.i8(levelValue);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            year = c.i16(year);
            month = c.i8(month);
            hour = c.i8(hour);
            minute = c.i8(minute);
            day = c.i8(day);
            nameBytes = c.i8s(nameBytes, 32);
            idBytes = c.i8s(idBytes, 11);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            count = c.i8(count);
            count2 = c.i8(count2);
            payload = c.i8s(payload, 13);
            countValue = c.i8(countValue);
            flagS = c.i8(flagS);
        }
    }

    public static class DeviceAck extends Part {
        public Header header = new Header();
        public byte result;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            result = c.i8(result);
        }
    }

    public static class DeviceEntry extends Part {
        public byte flags;
        public byte port;
        public byte timestamp;
        public byte sessionId;

        @Override void io(Codec c) {
            flags = c.i8(flags);
            port = c.i8(port);
            timestamp = c.i8(timestamp);
            sessionId = c.i8(sessionId);
        }
        public DeviceEntry copy() { DeviceEntry c = new DeviceEntry(); c.fromBytes(toBytes()); return c; }
        public boolean matches(DeviceEntry o) { return (o != null && java.util.Arrays.equals(toBytes(), o.toBytes())); }
    }

    public static class DeviceInfo extends Part {
        public Header header = new Header();
        public short count;
        public byte second;
        public byte[][] slots = new byte[5][32];
        public byte[] name = new byte[32];
        public byte[] name2 = new byte[30];
        public byte[] payload = new byte[100];
        public short year;
        public byte month;
        public byte hour;
        public byte minute;
        public byte day;
        public byte minor;
        public byte major;
        public byte cipher;
        public byte[] tags = new byte[32];
        public byte[] indexes = new byte[32];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            count = c.i16(count);
            second = c.i8(second);
            slots = c.i8s2(slots, 5, 32);
            name = c.i8s(name, 32);
            name2 = c.i8s(name2, 30);
            payload = c.i8s(payload, 100);
            year = c.i16(year);
            month = c.i8(month);
            hour = c.i8(hour);
            minute = c.i8(minute);
            day = c.i8(day);
            minor = c.i8(minor);
            major = c.i8(major);
            cipher = c.i8(cipher);
            tags = c.i8s(tags, 32);
            indexes = c.i8s(indexes, 32);
        }
    }

    public static class DeviceRef extends Part {
        public short type;
        public long deviceId;
        public long subId;

        @Override void io(Codec c) {
            type = c.i16(type);
            deviceId = c.i64(deviceId);
            subId = c.i64(subId);
        }
    }

    public static class DeviceReport extends Part {
        public Header node = new Header();
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] name = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public short count2;
        public byte lockFlag;
        public byte lockFlags;
        public byte modeC;
        public byte modeD;
        public long[] ids = new long[2];
        public byte[][] names = new byte[3][16];
        public byte flagsA;
        public byte[][] extraNames = new byte[5][16];
        public byte levelA;
        public byte levelB;
        public byte[] stats = new byte[5];
        public byte alarmMask;
        public byte relayFlags;
        public byte codeC;
        public byte codeD;
        public byte codeE;
        public byte codeF;
        public short codeG;
        public short codeH;
        public byte codeI;
        public short flags;

        @Override void io(Codec c) {
            node = c.part(node, Header::new);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            name = c.i8s(name, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            count2 = c.i16(count2);
            lockFlag = c.i8(lockFlag);
            lockFlags = c.i8(lockFlags);
            modeC = c.i8(modeC);
            modeD = c.i8(modeD);
            ids = c.i64s(ids, 2);
            names = c.i8s2(names, 3, 16);
            flagsA = c.i8(flagsA);
            extraNames = c.i8s2(extraNames, 5, 16);
            levelA = c.i8(levelA);
            levelB = c.i8(levelB);
            stats = c.i8s(stats, 5);
            alarmMask = c.i8(alarmMask);
            relayFlags = c.i8(relayFlags);
            codeC = c.i8(codeC);
            codeD = c.i8(codeD);
            codeE = c.i8(codeE);
            codeF = c.i8(codeF);
            codeG = c.i16(codeG);
            codeH = c.i16(codeH);
            codeI = c.i8(codeI);
            flags = c.i16(flags);
        }
        public DeviceReport copy() { DeviceReport c = new DeviceReport(); c.fromBytes(toBytes()); return c; }
    }

    public static class DeviceSetting extends Part {
        public Header header = new Header();

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
        }
    }

    public static class DeviceStatus extends Part {
        public Header header = new Header();
        public NodeRef device = new NodeRef();

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            device = c.part(device, NodeRef::new);
        }
    }

    public static class DualHeader extends Part {
        public Header first = new Header();
        public Header second = new Header();

        @Override void io(Codec c) {
            first = c.part(first, Header::new);
            second = c.part(second, Header::new);
        }
    }

    public static class ExtHeader extends DataPart {
    }

    /**
     * Starts with the device header and the leading values every record message carries (handlePacket
     * reads the device code at offset 16), then juPadInfo's four values, the request number the
     * screens set, and the ten bytes loadFrom keeps in reserved: 104 bytes, the length
     * ActivityUserJuPad433RegDeviceAdd sends.
     */
    public static class ExtendedInfo extends Part {
        public Header header = new Header();
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] name = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public short count2;
        public byte depth;
        public int price;
        public byte cost;
        public byte kind2;
        public short serial;
        public byte[] labels = new byte[10];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            name = c.i8s(name, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            count2 = c.i16(count2);
            depth = c.i8(depth);
            price = c.i32(price);
            cost = c.i8(cost);
            kind2 = c.i8(kind2);
            serial = c.i16(serial);
            labels = c.i8s(labels, 10);
        }
    }

    public static class ExtendedInfo2 extends Part {
        public Header header = new Header();
        public byte flagA;
        public short length;
        public byte flagB;
        public short version;
        public byte[] payload = new byte[100];
        public byte[] key = new byte[32];
        public byte[] hashA = new byte[32];
        public byte[] hashB = new byte[32];
        public byte[] salt = new byte[16];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            flagA = c.i8(flagA);
            length = c.i16(length);
            flagB = c.i8(flagB);
            version = c.i16(version);
            payload = c.i8s(payload, 100);
            key = c.i8s(key, 32);
            hashA = c.i8s(hashA, 32);
            hashB = c.i8s(hashB, 32);
            salt = c.i8s(salt, 16);
        }
    }

    public static class ExtendedRecord extends Part {
        public Header header = new Header();
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] nameBytes = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public short count2;
        public byte raceByte;
        public byte genderByte;
        public byte faceByte;
        public byte levelByte;
        public byte classByte;
        public byte[] motto = new byte[32];
        public short powerShort;
        public byte hardcoreFlag;
        public byte armorByte;
        public byte[] heroName = new byte[24];
        public byte[] guildName = new byte[24];
        public short kind;
        // Read (DeviceRecord.loadMessage2, ActivitySetupInit) but not carried: the body is the 176 bytes above.
        public byte mode;
        public short statusShort;
        public byte[] versionBytes = new byte[32];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            nameBytes = c.i8s(nameBytes, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            count2 = c.i16(count2);
            raceByte = c.i8(raceByte);
            genderByte = c.i8(genderByte);
            faceByte = c.i8(faceByte);
            levelByte = c.i8(levelByte);
            classByte = c.i8(classByte);
            motto = c.i8s(motto, 32);
            powerShort = c.i16(powerShort);
            hardcoreFlag = c.i8(hardcoreFlag);
            armorByte = c.i8(armorByte);
            heroName = c.i8s(heroName, 24);
            guildName = c.i8s(guildName, 24);
            kind = c.i16(kind);
        }
        public ExtendedRecord copy() { ExtendedRecord c = new ExtendedRecord(); c.fromBytes(toBytes()); return c; }
    }

    public static class ExtendedRecord2 extends Part {
        public Header header = new Header();
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] name = new byte[32];
        public short offsetA;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public short count2;
        public byte unitE;
        public byte unitF;
        public byte unitG;
        public byte unitH;
        public byte unitI;
        public byte unitJ;
        public byte trailer;
        public long timestamp;
        public byte[] digestA = new byte[32];
        public byte[] digestB = new byte[32];
        public byte[] digestC = new byte[32];
        public byte checksum;
        public Period subBlock = new Period();
        public int count;
        public byte tailA;
        public byte tailB;
        public byte tailC;
        public short sequence;
        // Read by DeviceRecord.loadFrom but not carried: the body is the 223 bytes above.
        public byte unitK;
        public short pairCode;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            name = c.i8s(name, 32);
            offsetA = c.i16(offsetA);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            count2 = c.i16(count2);
            unitE = c.i8(unitE);
            unitF = c.i8(unitF);
            unitG = c.i8(unitG);
            unitH = c.i8(unitH);
            unitI = c.i8(unitI);
            unitJ = c.i8(unitJ);
            trailer = c.i8(trailer);
            timestamp = c.i64(timestamp);
            digestA = c.i8s(digestA, 32);
            digestB = c.i8s(digestB, 32);
            digestC = c.i8s(digestC, 32);
            checksum = c.i8(checksum);
            subBlock = c.part(subBlock, Period::new);
            count = c.i32(count);
            tailA = c.i8(tailA);
            tailB = c.i8(tailB);
            tailC = c.i8(tailC);
            sequence = c.i16(sequence);
        }
        public ExtendedRecord2 copy() { ExtendedRecord2 c = new ExtendedRecord2(); c.fromBytes(toBytes()); return c; }
    }

    public static class ExtendedRecord3 extends Part {
        public Header header = new Header();
        public byte count;
        public byte[] name = new byte[32];
        public byte[] key = new byte[32];
        public byte[] digest = new byte[32];
        public StampBlock block = new StampBlock();

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            count = c.i8(count);
            name = c.i8s(name, 32);
            key = c.i8s(key, 32);
            digest = c.i8s(digest, 32);
            block = c.part(block, StampBlock::new);
        }
    }

    public static class CallPeerInfo extends Part {
        public byte udp;
        public byte audioPortDown;
        public byte audioPortUp;
        public byte videoPortDown;
        public byte videoPortUp;
        public byte[] fromPhone = new byte[32];
        public byte fromId;
        public byte[] toPhone = new byte[32];
        public byte serial;
        public byte[] address = new byte[32];

        @Override void io(Codec c) {
            udp = c.i8(udp);
            audioPortDown = c.i8(audioPortDown);
            audioPortUp = c.i8(audioPortUp);
            videoPortDown = c.i8(videoPortDown);
            videoPortUp = c.i8(videoPortUp);
            fromPhone = c.i8s(fromPhone, 32);
            fromId = c.i8(fromId);
            toPhone = c.i8s(toPhone, 32);
            serial = c.i8(serial);
            address = c.i8s(address, 32);
        }
        public void parse(byte[] data) { fromBytes(data); }
    }

    public static class ExtendedRecord5 extends Part {
        public Header preamble = new Header();
        public byte flagA;
        public byte[] nameA = new byte[24];
        public byte[] nameB = new byte[32];
        public byte[] nameC = new byte[24];
        public byte[] nameD = new byte[24];
        public byte[] nameE = new byte[24];
        public byte flagB;
        public byte flagC;
        public byte flagD;
        public byte flagE;
        public ValuePair[] pairsA = Part.fill(new ValuePair[3], ValuePair::new);
        public ValuePair[] pairsB = Part.fill(new ValuePair[3], ValuePair::new);
        public ValuePair[] pairsC = Part.fill(new ValuePair[3], ValuePair::new);
        public ValuePair[] pairsD = Part.fill(new ValuePair[3], ValuePair::new);
        public byte idShort;

        @Override void io(Codec c) {
            preamble = c.part(preamble, Header::new);
            flagA = c.i8(flagA);
            nameA = c.i8s(nameA, 24);
            nameB = c.i8s(nameB, 32);
            nameC = c.i8s(nameC, 24);
            nameD = c.i8s(nameD, 24);
            nameE = c.i8s(nameE, 24);
            flagB = c.i8(flagB);
            flagC = c.i8(flagC);
            flagD = c.i8(flagD);
            flagE = c.i8(flagE);
            pairsA = c.parts(pairsA, 3, ValuePair::new);
            pairsB = c.parts(pairsB, 3, ValuePair::new);
            pairsC = c.parts(pairsC, 3, ValuePair::new);
            pairsD = c.parts(pairsD, 3, ValuePair::new);
            idShort = c.i8(idShort);
        }
        public void parse(byte[] data) { fromBytes(data); }
    }

    public static class ExtendedRecordV3 extends Part {
        public Header header = new Header();
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] name = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public SessionHeader[] subBlocks = Part.fill(new SessionHeader[8], SessionHeader::new);
        public short sequence;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            name = c.i8s(name, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            subBlocks = c.parts(subBlocks, 8, SessionHeader::new);
            sequence = c.i16(sequence);
        }
        public ExtendedRecordV3 copy() { ExtendedRecordV3 c = new ExtendedRecordV3(); c.fromBytes(toBytes()); return c; }
    }

    public static class ExtendedStatus extends Part {
        public Header header = new Header();
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] name = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public short count2;
        public short indexA;
        public short indexB;
        public short indexC;
        public byte endFlag;
        public byte endFlagB;
        public byte reserveF;
        public short type;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            name = c.i8s(name, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            count2 = c.i16(count2);
            indexA = c.i16(indexA);
            indexB = c.i16(indexB);
            indexC = c.i16(indexC);
            endFlag = c.i8(endFlag);
            endFlagB = c.i8(endFlagB);
            reserveF = c.i8(reserveF);
            type = c.i16(type);
        }
        public ExtendedStatus copy() { ExtendedStatus c = new ExtendedStatus(); c.fromBytes(toBytes()); return c; }
    }

    public static class ExtraRecord extends Part {
        public Header header = new Header();
        public byte kind;
        public byte[] payload = new byte[100];
        public long id;
        public byte subKind;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            kind = c.i8(kind);
            payload = c.i8s(payload, 100);
            id = c.i64(id);
            subKind = c.i8(subKind);
        }
    }

    public static class FlagBlock extends Part {
        public Header header = new Header();
        public short flag;
        public byte value;
        public byte status;
        public byte result;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            flag = c.i16(flag);
            value = c.i8(value);
            status = c.i8(status);
            result = c.i8(result);
        }
        public void parse(byte[] data) { fromBytes(data); }
    }

    public static class FlagMessage extends Part {
        public byte flag;
        public Header wrapper = new Header();

        @Override void io(Codec c) {
            flag = c.i8(flag);
            wrapper = c.part(wrapper, Header::new);
        }
    }

    public static class FlagWordA extends Part {
        public byte value;

        @Override void io(Codec c) {
            value = c.i8(value);
        }
        public int parseAt(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class FlagWordB extends FlagWordA {
        public int parseAt(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class FullRecord extends Part {
        public Header header = new Header();
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] name = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public byte byteZ;
        public byte[] blockA = new byte[16];
        public byte[] blockB = new byte[16];
        public byte[] blockC = new byte[16];
        public byte[] blockD = new byte[16];
        public byte[] longs = new byte[8];
        public byte flagF;
        public byte flagG;
        public byte flagI;
        public Range address = new Range();
        public byte number;
        public byte flagL;
        public byte flagM;
        public byte flagN;
        public byte[] blockO = new byte[11];
        public byte flagP;
        public byte[] blockH = new byte[20];
        public byte type;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            name = c.i8s(name, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            byteZ = c.i8(byteZ);
            blockA = c.i8s(blockA, 16);
            blockB = c.i8s(blockB, 16);
            blockC = c.i8s(blockC, 16);
            blockD = c.i8s(blockD, 16);
            longs = c.i8s(longs, 8);
            flagF = c.i8(flagF);
            flagG = c.i8(flagG);
            flagI = c.i8(flagI);
            address = c.part(address, Range::new);
            number = c.i8(number);
            flagL = c.i8(flagL);
            flagM = c.i8(flagM);
            flagN = c.i8(flagN);
            blockO = c.i8s(blockO, 11);
            flagP = c.i8(flagP);
            blockH = c.i8s(blockH, 20);
            type = c.i8(type);
        }
        public FullRecord copy() { FullRecord c = new FullRecord(); c.fromBytes(toBytes()); return c; }
    }

    public static class FullRecord2 extends Part {
        public Header header = new Header();
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] nameBytes = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public short count2;
        public byte headIndex;
        public byte bodyIndex;
        public byte handIndex;
        public byte legIndex;
        public byte faceIndex;
        public byte hairIndex;
        public long stampTime;
        public byte[] nameText = new byte[32];
        public byte[] guildText = new byte[32];
        public byte[] titleText = new byte[32];
        public byte colorA;
        public Period schedule = new Period();
        public int scoreInt;
        public byte rankByte;
        public byte levelByte;
        public byte classByte;
        public byte raceByte;
        public byte genderByte;
        public byte ageByte;
        public byte statusByte;
        public byte moodByte;
        public short mask;
        public byte doorAction;
        public byte lockValue;
        public byte changeFlags;
        // Only in the door's status (0x1c/0x42): after the 230 bytes a setting carries, in the
        // 256-byte body; read by DeviceRecord.loadMessage2 (the sensor links, as in ComplexBlock).
        public byte mode;
        public short statusShort;
        public short shortS;
        public byte boolB;
        public short shortU;
        public short shortUQ;
        public byte boolC;
        public short shortS2;
        public int intS;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            nameBytes = c.i8s(nameBytes, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            count2 = c.i16(count2);
            headIndex = c.i8(headIndex);
            bodyIndex = c.i8(bodyIndex);
            handIndex = c.i8(handIndex);
            legIndex = c.i8(legIndex);
            faceIndex = c.i8(faceIndex);
            hairIndex = c.i8(hairIndex);
            stampTime = c.i64(stampTime);
            nameText = c.i8s(nameText, 32);
            guildText = c.i8s(guildText, 32);
            titleText = c.i8s(titleText, 32);
            colorA = c.i8(colorA);
            schedule = c.part(schedule, Period::new);
            scoreInt = c.i32(scoreInt);
            rankByte = c.i8(rankByte);
            levelByte = c.i8(levelByte);
            classByte = c.i8(classByte);
            raceByte = c.i8(raceByte);
            genderByte = c.i8(genderByte);
            ageByte = c.i8(ageByte);
            statusByte = c.i8(statusByte);
            moodByte = c.i8(moodByte);
            mask = c.i16(mask);
            doorAction = c.i8(doorAction);
            lockValue = c.i8(lockValue);
            changeFlags = c.i8(changeFlags);
            mode = c.i8(mode);
            statusShort = c.i16(statusShort);
            shortS = c.i16(shortS);
            boolB = c.i8(boolB);
            shortU = c.i16(shortU);
            shortUQ = c.i16(shortUQ);
            boolC = c.i8(boolC);
            shortS2 = c.i16(shortS2);
            intS = c.i32(intS);
        }
        public FullRecord2 copy() { FullRecord2 c = new FullRecord2(); c.fromBytes(toBytes()); return c; }
        public void parse(byte[] data) { fromBytes(data); }
    }

    /** The character block FullStatus and PlayerState both carry after their header. */
    public abstract static class CharacterStats extends Part {
        public byte channel2;
        public byte agility;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] name = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public short count2;
        public byte dodge;
        public byte accuracy;
        public byte evade;
        public short gold;
        public byte[] notes = new byte[32];
        public byte[] guild = new byte[32];
        public byte[] motto = new byte[32];
        public short score;

        void ioStats(Codec c) {
            channel2 = c.i8(channel2);
            agility = c.i8(agility);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            name = c.i8s(name, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            count2 = c.i16(count2);
            dodge = c.i8(dodge);
            accuracy = c.i8(accuracy);
            evade = c.i8(evade);
            gold = c.i16(gold);
            notes = c.i8s(notes, 32);
            guild = c.i8s(guild, 32);
            motto = c.i8s(motto, 32);
            score = c.i16(score);
        }
    }

    public static class FullStatus extends CharacterStats {
        public Header preamble = new Header();
        public long[] stamps = new long[3];
        public short sequence;

        @Override void io(Codec c) {
            preamble = c.part(preamble, Header::new);
            ioStats(c);
            stamps = c.i64s(stamps, 3);
            sequence = c.i16(sequence);
        }
        public FullStatus copy() { FullStatus c = new FullStatus(); c.fromBytes(toBytes()); return c; }
        public void parse(byte[] data) { fromBytes(data); }
    }

    public static class WeekScheduleBlock extends Part {
        public byte[] name = new byte[24];
        public byte enabled;
        public byte[] hours = new byte[168];

        @Override void io(Codec c) {
            name = c.i8s(name, 24);
            enabled = c.i8(enabled);
            hours = c.i8s(hours, 168);
        }
    }

    public static class GroupBody extends Part {
        public Header node = new Header();
        public byte device;
        public byte kind;
        public short value;
        public byte delay;
        public byte checkCount;

        @Override void io(Codec c) {
            node = c.part(node, Header::new);
            device = c.i8(device);
            kind = c.i8(kind);
            value = c.i16(value);
            delay = c.i8(delay);
            checkCount = c.i8(checkCount);
        }
    }

    /** One schedule entry (39 bytes) as the schedule screens of every group write and read it. */
    public static class GroupEntry extends Part {
        public byte index;
        public byte action;
        public byte startHour;
        public byte startMinute;
        public byte endHour;
        public byte endMinute;
        public byte weekdays;
        public byte[] nameBytes = new byte[32];

        @Override void io(Codec c) {
            index = c.i8(index);
            action = c.i8(action);
            startHour = c.i8(startHour);
            startMinute = c.i8(startMinute);
            endHour = c.i8(endHour);
            endMinute = c.i8(endMinute);
            weekdays = c.i8(weekdays);
            nameBytes = c.i8s(nameBytes, 32);
        }
        public GroupEntry copy() { GroupEntry c = new GroupEntry(); c.fromBytes(toBytes()); return c; }
        public void copyFrom(GroupEntry o) { fromBytes(o.toBytes()); }
        public boolean isSameAs(GroupEntry o) { return (o != null && java.util.Arrays.equals(toBytes(), o.toBytes())); }
    }

    public static class GroupHeader extends Part {
        public Header node = new Header();
        public byte device;
        public byte kind;
        public byte count;
        public byte mode;
        public short value;
        public short extra;
        public byte delay;
        public byte device2;

        @Override void io(Codec c) {
            node = c.part(node, Header::new);
            device = c.i8(device);
            kind = c.i8(kind);
            count = c.i8(count);
            mode = c.i8(mode);
            value = c.i16(value);
            extra = c.i16(extra);
            delay = c.i8(delay);
            device2 = c.i8(device2);
        }
    }

    public static class GroupListRecord extends Part {
        public Header header = new Header();
        public byte[][] names = new byte[3][32];
        public Header[] entries = Part.fill(new Header[5], Header::new);

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            names = c.i8s2(names, 3, 32);
            entries = c.parts(entries, 5, Header::new);
        }
    }

    public static class GroupTable extends Part {
        public byte kind;
        public GroupEntry[] entries = Part.fill(new GroupEntry[5], GroupEntry::new);

        @Override void io(Codec c) {
            kind = c.i8(kind);
            entries = c.parts(entries, 5, GroupEntry::new);
        }
    }

    public static class HandshakeInfo extends Part {
        public byte status;
        public Slot[] slots = Part.fill(new Slot[3], Slot::new);
        public byte version;

        @Override void io(Codec c) {
            status = c.i8(status);
            slots = c.parts(slots, 3, Slot::new);
            version = c.i8(version);
        }
    }

    public static class Header extends Part {
        public long sessionId;
        public long timestamp;
        public short port;
        public byte flags;

        @Override void io(Codec c) {
            sessionId = c.i64(sessionId);
            timestamp = c.i64(timestamp);
            port = c.i16(port);
            flags = c.i8(flags);
        }
        public Header copy() { Header c = new Header(); c.fromBytes(toBytes()); return c; }
    }

    public static class HeaderListRecord extends Part {
        public Header header = new Header();
        public byte channel2;
        public byte mode;
        public byte level;
        public byte count;
        public byte second;
        public Header[] headers = Part.fill(new Header[6], Header::new);
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagU;
        public byte flagT;
        public byte flagV2;
        public byte year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte[] bytes = new byte[5];
        public byte[] payload = new byte[13];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            channel2 = c.i8(channel2);
            mode = c.i8(mode);
            level = c.i8(level);
            count = c.i8(count);
            second = c.i8(second);
            headers = c.parts(headers, 6, Header::new);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagU = c.i8(flagU);
            flagT = c.i8(flagT);
            flagV2 = c.i8(flagV2);
            year = c.i8(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            bytes = c.i8s(bytes, 5);
            payload = c.i8s(payload, 13);
        }
    }

    /** One of a lock's IDs (card, fingerprint, code): the list's entry and the ID screen's record. */
    public static class IdInfo extends Part {
        public short index;
        public byte enabled;
        public byte[] name = new byte[32];
        public byte node;
        public byte weekdays;
        public byte[] password = new byte[26];
        public Payload period = new Payload();

        @Override void io(Codec c) {
            index = c.i16(index);
            enabled = c.i8(enabled);
            name = c.i8s(name, 32);
            node = c.i8(node);
            weekdays = c.i8(weekdays);
            password = c.i8s(password, 26);
            period = c.part(period, Payload::new);
        }
    }

    public static class IdList extends Part {
        public byte count;
        public IdInfo[] entries = Part.fill(new IdInfo[5], IdInfo::new);

        @Override void io(Codec c) {
            count = c.i8(count);
            entries = c.parts(entries, 5, IdInfo::new);
        }
        public void parse(byte[] data) { fromBytes(data); }
    }

    public static class IdRequest extends Part {
        public Header deviceId = new Header();
        public IdInfo info = new IdInfo();
        public byte command;
        public byte[] account = new byte[20];

        @Override void io(Codec c) {
            deviceId = c.part(deviceId, Header::new);
            info = c.part(info, IdInfo::new);
            command = c.i8(command);
            account = c.i8s(account, 20);
        }
    }

    /** The ExtendedInfo message under the name DeviceRecord's writer first gave it. */
    public static class InfoRecord extends ExtendedInfo {
    }

    public static class Item extends Part {
        public Header header = new Header();
        public byte count;
        public long serial;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            count = c.i8(count);
            serial = c.i64(serial);
        }
        public byte[] serialize() { return toBytes(); }
    }

    public static class ItemEntry extends Part {
        public byte type;
        public byte[] nameBytes = new byte[32];
        public byte action;
        public DateTime dateTime = new DateTime();
        public byte[] phone = new byte[20];
        public byte[] eventBytes = new byte[32];
        public byte[] userIdBytes = new byte[32];
        public byte[] deviceBytes = new byte[32];
        public byte[] eventName = new byte[32];

        @Override void io(Codec c) {
            type = c.i8(type);
            nameBytes = c.i8s(nameBytes, 32);
            action = c.i8(action);
            dateTime = c.part(dateTime, DateTime::new);
            phone = c.i8s(phone, 20);
            eventBytes = c.i8s(eventBytes, 32);
            userIdBytes = c.i8s(userIdBytes, 32);
            deviceBytes = c.i8s(deviceBytes, 32);
            eventName = c.i8s(eventName, 32);
        }
    }

    public static class ItemListRecord extends Part {
        public ItemEntry[] items = Part.fill(new ItemEntry[5], ItemEntry::new);
        public byte code;
        public long stamp;
        public byte sub_code;

        // The count and the asker's stamp come first: a frame holds one whole entry after them.
        @Override void io(Codec c) {
            code = c.i8(code);
            stamp = c.i64(stamp);
            sub_code = c.i8(sub_code);
            items = c.parts(items, 5, ItemEntry::new);
        }
    }

    public static class ItemState extends Part {
        public Header header = new Header();
        public byte channel2;
        public byte agility;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] name = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public short count2;
        public byte dodge;
        public byte accuracy;
        public byte[] rgb = new byte[3];
        public byte[] notes = new byte[32];
        public byte[] guild = new byte[32];
        public byte[] title = new byte[32];
        public short exp;
        public short level;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            channel2 = c.i8(channel2);
            agility = c.i8(agility);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            name = c.i8s(name, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            count2 = c.i16(count2);
            dodge = c.i8(dodge);
            accuracy = c.i8(accuracy);
            rgb = c.i8s(rgb, 3);
            notes = c.i8s(notes, 32);
            guild = c.i8s(guild, 32);
            title = c.i8s(title, 32);
            exp = c.i16(exp);
            level = c.i16(level);
        }
        public ItemState copy() { ItemState c = new ItemState(); c.fromBytes(toBytes()); return c; }
        public void parse(byte[] data) { fromBytes(data); }
        public byte[] serialize() { return toBytes(); }
    }

    public static class KeyBlock extends Part {
        public Header header = new Header();
        public byte[] keyA = new byte[16];
        public byte[] keyB = new byte[16];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            keyA = c.i8s(keyA, 16);
            keyB = c.i8s(keyB, 16);
        }
    }

    public static class KeyDetail extends Part {
        public byte mode;
        public byte state;
        public byte[] mainKey = new byte[11];
        public byte[] activeKey = new byte[32];
        public byte repeat;
        public Header node = new Header();
        public byte slot;

        @Override void io(Codec c) {
            mode = c.i8(mode);
            state = c.i8(state);
            mainKey = c.i8s(mainKey, 11);
            activeKey = c.i8s(activeKey, 32);
            repeat = c.i8(repeat);
            node = c.part(node, Header::new);
            slot = c.i8(slot);
        }
    }

    public static class KeyTable extends Part {
        public Header header = new Header();
        public Header[] headers = Part.fill(new Header[6], Header::new);
        public byte[][] labels = new byte[24][32];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            headers = c.parts(headers, 6, Header::new);
            labels = c.i8s2(labels, 24, 32);
        }
    }

    public static class KeyedBlock extends Part {
        public Header header = new Header();
        public byte kind;
        public byte mode;
        public byte[] body = new byte[24];
        public byte tail;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            kind = c.i8(kind);
            mode = c.i8(mode);
            body = c.i8s(body, 24);
            tail = c.i8(tail);
        }
    }

    public static class LargeRecord extends Part {
        public long id;
        public byte minor;
        public byte major;
        public long nodeId;
        public byte[] payload = new byte[100];
        public byte result;
        public long senderId;
        public byte stage;
        public byte state;
        public byte status;
        public long timestamp;
        public long value;

        @Override void io(Codec c) {
            id = c.i64(id);
            minor = c.i8(minor);
            major = c.i8(major);
            nodeId = c.i64(nodeId);
            payload = c.i8s(payload, 100);
            result = c.i8(result);
            senderId = c.i64(senderId);
            stage = c.i8(stage);
            state = c.i8(state);
            status = c.i8(status);
            timestamp = c.i64(timestamp);
            value = c.i64(value);
        }
        public void parse(byte[] data) { fromBytes(data); }
    }

    public static class LinkCommand extends Part {
        public Header header = new Header();
        public byte flag;
        public int length;
        public byte[] signature = new byte[16];
        public Header owner = new Header();

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            flag = c.i8(flag);
            length = c.i32(length);
            signature = c.i8s(signature, 16);
            owner = c.part(owner, Header::new);
        }
    }

    public static class ListPacket extends Part {
        public Header header = new Header();
        public byte kind;
        public byte level;
        public GroupEntry[] items = Part.fill(new GroupEntry[5], GroupEntry::new);
        public long stamp;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            kind = c.i8(kind);
            level = c.i8(level);
            items = c.parts(items, 5, GroupEntry::new);
            stamp = c.i64(stamp);
        }
    }

    public static class LocalMediaRequest extends Part {
        public byte[] host = new byte[24];
        public long nodeId;
        public long deviceId;

        @Override void io(Codec c) {
            host = c.i8s(host, 24);
            nodeId = c.i64(nodeId);
            deviceId = c.i64(deviceId);
        }
    }

    public static class LocalStreamRequest extends LocalMediaRequest {
    }

    public static class LongBlock extends Counters {
    }

    public static class LongPairBlock extends Part {
        public byte[] payload = new byte[100];
        public long firstId;
        public long secondId;

        @Override void io(Codec c) {
            payload = c.i8s(payload, 100);
            firstId = c.i64(firstId);
            secondId = c.i64(secondId);
        }
    }

    public static class MatrixBlock extends Part {
        public Header header = new Header();
        public byte[][] matrix = new byte[3][32];
        public byte minor;
        public byte major;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            matrix = c.i8s2(matrix, 3, 32);
            minor = c.i8(minor);
            major = c.i8(major);
        }
    }

    public static class MatrixPairRecord extends Part {
        public byte kind;
        public byte tail;
        public byte[][] gridA = new byte[4][32];
        public byte[][] gridB = new byte[4][32];

        @Override void io(Codec c) {
            kind = c.i8(kind);
            tail = c.i8(tail);
            gridA = c.i8s2(gridA, 4, 32);
            gridB = c.i8s2(gridB, 4, 32);
        }
    }

    public static class MatrixRecord2 extends Part {
        public Header header = new Header();
        public byte kindA;
        public byte kindB;
        public byte kindC;
        public byte grid;
        public byte[][] trailer = new byte[20][11];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            kindA = c.i8(kindA);
            kindB = c.i8(kindB);
            kindC = c.i8(kindC);
            grid = c.i8(grid);
            trailer = c.i8s2(trailer, 20, 11);
        }
    }

    public static class MediaResult extends Part {
        public byte[] payload = new byte[100];
        public long nodeId;
        public byte resultCode;

        @Override void io(Codec c) {
            payload = c.i8s(payload, 100);
            nodeId = c.i64(nodeId);
            resultCode = c.i8(resultCode);
        }
    }

    public static class MixedRecord extends Part {
        public byte kind;
        public short count;
        public byte flagA;
        public byte flagB;
        public byte flagC;
        public byte flagD;
        public short revision;
        public byte checksum;

        @Override void io(Codec c) {
            kind = c.i8(kind);
            count = c.i16(count);
            flagA = c.i8(flagA);
            flagB = c.i8(flagB);
            flagC = c.i8(flagC);
            flagD = c.i8(flagD);
            revision = c.i16(revision);
            checksum = c.i8(checksum);
        }
    }

    public static class MultiBlock extends Part {
        public byte flag;
        public long time;
        public BlockEntry[] blocks = Part.fill(new BlockEntry[4], BlockEntry::new);

        @Override void io(Codec c) {
            flag = c.i8(flag);
            time = c.i64(time);
            blocks = c.parts(blocks, 4, BlockEntry::new);
        }
    }

    public static class MultiFieldRecord extends Part {
        public Header header = new Header();
        public byte count;
        public byte schType;
        public ByteCodec[] entries = Part.fill(new ByteCodec[5], ByteCodec::new);

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            count = c.i8(count);
            schType = c.i8(schType);
            entries = c.parts(entries, 5, ByteCodec::new);
        }
    }

    public static class NamedRecord extends Part {
        public byte type;
        public byte kindB;
        public byte[] nameBytes = new byte[32];
        public byte[] secondBlock = new byte[26];
        public byte[] firstBlock = new byte[32];
        public byte trailer;

        @Override void io(Codec c) {
            type = c.i8(type);
            kindB = c.i8(kindB);
            nameBytes = c.i8s(nameBytes, 32);
            secondBlock = c.i8s(secondBlock, 26);
            firstBlock = c.i8s(firstBlock, 32);
            trailer = c.i8(trailer);
        }
        public NamedRecord copy() { NamedRecord c = new NamedRecord(); c.fromBytes(toBytes()); return c; }
    }

    public static class NoArmSchedule extends Part {
        public GroupEntry node = new GroupEntry();
        public byte interval;
        public byte target;
        public byte areas;

        @Override void io(Codec c) {
            node = c.part(node, GroupEntry::new);
            interval = c.i8(interval);
            target = c.i8(target);
            areas = c.i8(areas);
        }
        public NoArmSchedule copy() { NoArmSchedule c = new NoArmSchedule(); c.fromBytes(toBytes()); return c; }
        public void copyFrom(NoArmSchedule o) { fromBytes(o.toBytes()); }
        public boolean isEqual(NoArmSchedule o) { return (o != null && java.util.Arrays.equals(toBytes(), o.toBytes())); }
    }

    public static class NodeRef extends Part {
        public DeviceRef device = new DeviceRef();
        public long kind;
        public byte channel;
        public short code;
        public long node;

        @Override void io(Codec c) {
            device = c.part(device, DeviceRef::new);
            kind = c.i64(kind);
            channel = c.i8(channel);
            code = c.i16(code);
            node = c.i64(node);
        }
    }

    public static class NumericRecord extends Part {
        public short flag;
        public long value;
        public byte[] data = new byte[20];

        @Override void io(Codec c) {
            flag = c.i16(flag);
            value = c.i64(value);
            data = c.i8s(data, 20);
        }
    }

    public static class PacketFlagBlock extends Part {
        public Header header = new Header();
        public byte flag;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            flag = c.i8(flag);
        }
        public void decode(byte[] data) { fromBytes(data); }
    }

    public static class PartRecord extends Part {
        public Header header = new Header();
        public byte[] phone = new byte[20];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            phone = c.i8s(phone, 20);
        }
    }

    /** A valid period: from year/month/day reserved1:reserved2 (hour:minute) to the limit's date and time. */
    public static class Payload extends Part {
        public short year;
        public byte month;
        public byte day;
        public short limitYear;
        public byte limitMonth;
        public byte limitDay;
        public byte reserved1;
        public byte reserved2;
        public byte limitHour;
        public byte limitMinute;

        @Override void io(Codec c) {
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            reserved1 = c.i8(reserved1);
            reserved2 = c.i8(reserved2);
            limitYear = c.i16(limitYear);
            limitMonth = c.i8(limitMonth);
            limitDay = c.i8(limitDay);
            limitHour = c.i8(limitHour);
            limitMinute = c.i8(limitMinute);
        }
        public Payload copy() { Payload c = new Payload(); c.fromBytes(toBytes()); return c; }
        public boolean matches(Payload o) { return (o != null && java.util.Arrays.equals(toBytes(), o.toBytes())); }
    }

    public static class Period extends Part {
        public byte kind;
        public short count;
        public DateTime begin = new DateTime();
        public DateTime end = new DateTime();

        @Override void io(Codec c) {
            kind = c.i8(kind);
            count = c.i16(count);
            begin = c.part(begin, DateTime::new);
            end = c.part(end, DateTime::new);
        }
    }

    public static class PlayerInfo extends Part {
        public Header header = new Header();
        public byte flagA;
        public byte type;
        public byte flagB;
        public byte flagC;
        public byte[] payload = new byte[13];
        public byte[] name = new byte[32];
        public short count;
        public short posX;
        public short exp;
        public short gold;
        public byte[] guid = new byte[16];
        public short hp;
        public short mp;
        public byte[] secret = new byte[16];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            flagA = c.i8(flagA);
            type = c.i8(type);
            flagB = c.i8(flagB);
            flagC = c.i8(flagC);
            payload = c.i8s(payload, 13);
            name = c.i8s(name, 32);
            count = c.i16(count);
            posX = c.i16(posX);
            exp = c.i16(exp);
            gold = c.i16(gold);
            guid = c.i8s(guid, 16);
            hp = c.i16(hp);
            mp = c.i16(mp);
            secret = c.i8s(secret, 16);
        }
        public PlayerInfo copy() { PlayerInfo c = new PlayerInfo(); c.fromBytes(toBytes()); return c; }
    }

    public static class PlayerProfile extends Part {
        public Header header = new Header();
        public byte tailFlag;
        public byte type;
        public byte dataLength;
        public byte flagY;
        public byte tailByte;
        public byte month;
        public byte day;
        public byte flagZ;
        public byte[] nameBytes = new byte[32];
        public byte channel2;
        public byte level;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte mapId;
        public byte hour;
        public byte minute;
        public byte second;
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public short count2;
        public byte[] skillValues = new byte[13];
        public byte finalByte;
        public byte[] bagBytes = new byte[32];
        public byte[] equipBytes = new byte[32];
        public byte[] storageBytes = new byte[32];
        public byte dataOffset;
        public byte[] slotBytes = new byte[8];
        public short id;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            tailFlag = c.i8(tailFlag);
            type = c.i8(type);
            dataLength = c.i8(dataLength);
            flagY = c.i8(flagY);
            tailByte = c.i8(tailByte);
            month = c.i8(month);
            day = c.i8(day);
            flagZ = c.i8(flagZ);
            nameBytes = c.i8s(nameBytes, 32);
            channel2 = c.i8(channel2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            mapId = c.i8(mapId);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            count2 = c.i16(count2);
            skillValues = c.i8s(skillValues, 13);
            finalByte = c.i8(finalByte);
            bagBytes = c.i8s(bagBytes, 32);
            equipBytes = c.i8s(equipBytes, 32);
            storageBytes = c.i8s(storageBytes, 32);
            dataOffset = c.i8(dataOffset);
            slotBytes = c.i8s(slotBytes, 8);
            id = c.i16(id);
        }
        public PlayerProfile copy() { PlayerProfile c = new PlayerProfile(); c.fromBytes(toBytes()); return c; }
    }

    public static class PlayerState extends CharacterStats {
        public Header header = new Header();
        public short level;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            ioStats(c);
            level = c.i16(level);
        }
        public PlayerState copy() { PlayerState c = new PlayerState(); c.fromBytes(toBytes()); return c; }
    }

    public static class TemperatureBlock extends Part {
        public byte enabled;
        public byte overheat;
        public short targetTemperature;

        @Override void io(Codec c) {
            enabled = c.i8(enabled);
            overheat = c.i8(overheat);
            targetTemperature = c.i16(targetTemperature);
        }
    }

    public static class PositionBlock extends Part {
        public short wholeX;
        public byte tenthsX;
        public byte wholeY;
        public byte tenthsY;

        @Override void io(Codec c) {
            wholeX = c.i8((byte) wholeX); // one byte, as ScaledPair reads it back
            tenthsX = c.i8(tenthsX);
            wholeY = c.i8(wholeY);
            tenthsY = c.i8(tenthsY);
        }
    }

    /** A v2 IoT program (codes 0xCE save/delete, 0xD0 read, 0xD1 listed), one frame. */
    public static class ProgramPacket extends Part {
        public byte level;
        public byte mode;
        public byte[] data = new byte[20];
        public byte checksum;
        public byte channel;
        public byte priority;
        public byte retries;
        public Header tail = new Header();
        public byte versionMajor;
        public ConfigBlock configB = new ConfigBlock();
        public byte qos;
        public ConfigBlock configA = new ConfigBlock();
        public byte timeout;
        public byte route;
        public byte versionMinor;

        @Override void io(Codec c) {
            level = c.i8(level);
            mode = c.i8(mode);
            data = c.i8s(data, 20);
            checksum = c.i8(checksum);
            channel = c.i8(channel);
            priority = c.i8(priority);
            retries = c.i8(retries);
            tail = c.part(tail, Header::new);
            versionMajor = c.i8(versionMajor);
            configB = c.part(configB, ConfigBlock::new);
            qos = c.i8(qos);
            configA = c.part(configA, ConfigBlock::new);
            timeout = c.i8(timeout);
            route = c.i8(route);
            versionMinor = c.i8(versionMinor);
        }
    }

    public static class PtzBlock extends Part {
        public Header header = new Header();
        public byte speed;
        public byte action;
        public byte direction;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            speed = c.i8(speed);
            action = c.i8(action);
            direction = c.i8(direction);
        }
    }

    public static class PushPacket extends PacketFlagBlock {
    }

    public static class Quintet extends CounterBlock {
        public int parseAt(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class Range extends Part {
        public byte kind;
        public short count;
        public DateStamp begin = new DateStamp();
        public DateStamp end = new DateStamp();

        @Override void io(Codec c) {
            kind = c.i8(kind);
            count = c.i16(count);
            begin = c.part(begin, DateStamp::new);
            end = c.part(end, DateStamp::new);
        }
    }

    public static class RelaySettings extends Part {
        public byte type;
        public byte channel;
        public byte[] password = new byte[26];
        public byte[] ssid = new byte[32];

        @Override void io(Codec c) {
            type = c.i8(type);
            channel = c.i8(channel);
            password = c.i8s(password, 26);
            ssid = c.i8s(ssid, 32);
        }
        public RelaySettings copy() { RelaySettings c = new RelaySettings(); c.fromBytes(toBytes()); return c; }
        public int decodeFrom(byte[] data, int offset) { return readFrom(data, offset); }
        public int encodeInto(byte[] data, int offset) { return writeTo(data, offset); }
        public int parseAt(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class ReminderSchedule extends Part {
        public Header target = new Header();
        public byte enabled;
        public ClockTime endTime = new ClockTime();
        public byte weekdays;
        public ClockTime startTime = new ClockTime();
        public short duration;

        @Override void io(Codec c) {
            target = c.part(target, Header::new);
            enabled = c.i8(enabled);
            endTime = c.part(endTime, ClockTime::new);
            weekdays = c.i8(weekdays);
            startTime = c.part(startTime, ClockTime::new);
            duration = c.i16(duration);
        }
    }

    public static class RemoteMediaRequest extends Part {
        public long nodeId;
        public long deviceId;
        public long userId;

        @Override void io(Codec c) {
            nodeId = c.i64(nodeId);
            deviceId = c.i64(deviceId);
            userId = c.i64(userId);
        }
    }

    public static class RemovePacket extends Part {
        public Header header = new Header();
        public byte[] tag = new byte[13];
        public byte[] address = new byte[30];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            tag = c.i8s(tag, 13);
            address = c.i8s(address, 30);
        }
    }

    public static class RepeaterListPacket extends GroupListRecord {
    }

    public static class RepeaterPacket extends Part {
        public byte flag;
        public byte[] name = new byte[32];
        public Header header = new Header();
        public byte command;
        public Header repeater = new Header();

        @Override void io(Codec c) {
            flag = c.i8(flag);
            name = c.i8s(name, 32);
            header = c.part(header, Header::new);
            command = c.i8(command);
            repeater = c.part(repeater, Header::new);
        }
    }

    public static class RepeaterStatus extends Part {
        public Header deviceId = new Header();
        public byte[] address = new byte[30];
        public byte linkState;

        @Override void io(Codec c) {
            deviceId = c.part(deviceId, Header::new);
            address = c.i8s(address, 30);
            linkState = c.i8(linkState);
        }
    }

    public static class Reply extends Part {
        public byte status;
        public Header payload = new Header();

        @Override void io(Codec c) {
            status = c.i8(status);
            payload = c.part(payload, Header::new);
        }
    }

    public static class ReplyInfo extends Part {
        public byte[] payload = new byte[100];
        public long nodeId;
        public byte result;

        @Override void io(Codec c) {
            payload = c.i8s(payload, 100);
            nodeId = c.i64(nodeId);
            result = c.i8(result);
        }
        public void parse(byte[] data) { fromBytes(data); }
    }

    public static class ReplyMessage extends Part {
        public Header header = new Header();
        public byte mode;
        public byte[] data = new byte[20];
        public byte result;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            mode = c.i8(mode);
            data = c.i8s(data, 20);
            result = c.i8(result);
        }
        public void parse(byte[] data) { fromBytes(data); }
    }

    public static class ReplyPacket extends Part {
        public long timestamp;
        public byte result;

        @Override void io(Codec c) {
            timestamp = c.i64(timestamp);
            result = c.i8(result);
        }
    }

    public static class ReportBlock extends Part {
        public byte result;

        @Override void io(Codec c) {
            result = c.i8(result);
        }
    }

    public static class Request extends Part {
        public Header payload = new Header();
        public IdInfo block = new IdInfo();
        public byte command;
        public byte[] phone = new byte[20];

        @Override void io(Codec c) {
            payload = c.part(payload, Header::new);
            block = c.part(block, IdInfo::new);
            command = c.i8(command);
            phone = c.i8s(phone, 20);
        }
    }

    public static class ResultPacket extends Part {
        public Header header = new Header();
        public byte[] payload = new byte[100];
        public long nodeId;
        public byte result;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            payload = c.i8s(payload, 100);
            nodeId = c.i64(nodeId);
            result = c.i8(result);
        }
    }

    public static class ResultRecord extends Part {
        public Header header = new Header();
        public byte flag;
        public byte result;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            flag = c.i8(flag);
            result = c.i8(result);
        }
    }

    /** A page of up to 5 schedule entries of one relay (0xC3/0xC4): 224 bytes, the length the lists send. */
    public static class Roster extends Part {
        public Header header = new Header();
        public long stamp;
        public byte minor;
        public byte major;
        public GroupEntry[] slots = Part.fill(new GroupEntry[5], GroupEntry::new);

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            stamp = c.i64(stamp);
            minor = c.i8(minor);
            major = c.i8(major);
            slots = c.parts(slots, 5, GroupEntry::new);
        }
        public void parse(byte[] data) { fromBytes(data); }
        public byte[] serialize() { return toBytes(); }
    }

    public static class RosterRequest extends Part {
        public Header header = new Header();
        public long stamp;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            stamp = c.i64(stamp);
        }
    }

    public static class NoArmNoticeListRequest extends DeviceSetting {
    }

    public static class ScaledPair extends Part {
        public byte whole;
        public byte tenths;
        public byte wholeSecond;
        public byte tenthsSecond;

        @Override void io(Codec c) {
            whole = c.i8(whole);
            tenths = c.i8(tenths);
            wholeSecond = c.i8(wholeSecond);
            tenthsSecond = c.i8(tenthsSecond);
        }
        public int parseAt(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class SecurityStatePacket extends Part {
        public Header header = new Header();
        public byte code;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            code = c.i8(code);
        }
    }

    public static class ServerLinkBlock extends Part {
        public long firstId;
        public long secondId;
        public long clientId;

        @Override void io(Codec c) {
            firstId = c.i64(firstId);
            secondId = c.i64(secondId);
            clientId = c.i64(clientId);
        }
    }

    public static class Session extends Part {
        public byte mode;
        public byte[] ssid = new byte[32];
        public byte[] mac = new byte[6];
        public byte rssi;
        public byte[] pppoeUser = new byte[32];
        public byte[] targetOrPassword = new byte[32];
        public byte[] ip = new byte[32];
        public byte[] gateway = new byte[32];
        public byte[] subnetMask = new byte[32];
        public byte[] dns1 = new byte[32];
        public byte[] dns2 = new byte[32];

        @Override void io(Codec c) {
            mode = c.i8(mode);
            ssid = c.i8s(ssid, 32);
            mac = c.i8s(mac, 6);
            rssi = c.i8(rssi);
            pppoeUser = c.i8s(pppoeUser, 32);
            targetOrPassword = c.i8s(targetOrPassword, 32);
            ip = c.i8s(ip, 32);
            gateway = c.i8s(gateway, 32);
            subnetMask = c.i8s(subnetMask, 32);
            dns1 = c.i8s(dns1, 32);
            dns2 = c.i8s(dns2, 32);
        }
    }

    /** One of the 8 routing slots of ExtendedRecordV3 (17 bytes): a device's Header without its port. */
    public static class SessionHeader extends Part {
        public long sessionId;
        public long timestamp;
        public byte flags;

        @Override void io(Codec c) {
            sessionId = c.i64(sessionId);
            timestamp = c.i64(timestamp);
            flags = c.i8(flags);
        }
    }

    public static class SessionKey extends Part {
        public byte count;
        public byte[] token = new byte[20];
        public byte versionMajor;
        public byte[] mac = new byte[32];
        public byte versionMinor;

        @Override void io(Codec c) {
            count = c.i8(count);
            token = c.i8s(token, 20);
            versionMajor = c.i8(versionMajor);
            mac = c.i8s(mac, 32);
            versionMinor = c.i8(versionMinor);
        }
    }

    public static class SessionNotice extends Part {
        public byte state;
        public long timestamp;

        @Override void io(Codec c) {
            state = c.i8(state);
            timestamp = c.i64(timestamp);
        }
    }

    public static class SessionStatus extends Part {
        public Header header = new Header();
        public byte[] node = new byte[32];
        public byte count;
        public byte flagA;
        public byte second;
        public byte[] nameB = new byte[32];
        public byte[] name = new byte[32];
        public byte flagZ;
        public short year;
        public byte month;
        public byte hour;
        public byte minute;
        public byte day;
        public short typeCode;
        public byte subtypeCode;
        public byte lengthCode;
        public byte tagCode;
        public byte valueCode;
        public byte indexCode;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            node = c.i8s(node, 32);
            count = c.i8(count);
            flagA = c.i8(flagA);
            second = c.i8(second);
            nameB = c.i8s(nameB, 32);
            name = c.i8s(name, 32);
            flagZ = c.i8(flagZ);
            year = c.i16(year);
            month = c.i8(month);
            hour = c.i8(hour);
            minute = c.i8(minute);
            day = c.i8(day);
            typeCode = c.i16(typeCode);
            subtypeCode = c.i8(subtypeCode);
            lengthCode = c.i8(lengthCode);
            tagCode = c.i8(tagCode);
            valueCode = c.i8(valueCode);
            indexCode = c.i8(indexCode);
        }
    }

    public static class ShortRecord extends Part {
        public Header node = new Header();
        public byte[] nameBytes = new byte[32];
        public byte[] payloadBytes = new byte[13];
        public byte yearShort;
        public byte monthByte;
        public byte dayByte;
        public byte hourByte;
        public byte minuteByte;
        public byte secondByte;
        public byte[] textBytes = new byte[32];
        public byte countInt;

        @Override void io(Codec c) {
            node = c.part(node, Header::new);
            nameBytes = c.i8s(nameBytes, 32);
            payloadBytes = c.i8s(payloadBytes, 13);
            yearShort = c.i8(yearShort);
            monthByte = c.i8(monthByte);
            dayByte = c.i8(dayByte);
            hourByte = c.i8(hourByte);
            minuteByte = c.i8(minuteByte);
            secondByte = c.i8(secondByte);
            textBytes = c.i8s(textBytes, 32);
            countInt = c.i8(countInt);
        }
    }

    public static class ShortRecord2 extends Part {
        public Header header = new Header();
        public byte weaponByte;
        public byte shieldByte;
        public Header seen = new Header();
        public byte auraByte;
        public byte[] trophyBytes = new byte[8];
        public byte kind;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            weaponByte = c.i8(weaponByte);
            shieldByte = c.i8(shieldByte);
            seen = c.part(seen, Header::new);
            auraByte = c.i8(auraByte);
            trophyBytes = c.i8s(trophyBytes, 8);
            kind = c.i8(kind);
        }
    }

    public static class ShortRecord3 extends Part {
        public Header header = new Header();
        public byte[] partA = new byte[32];
        public byte[] partB = new byte[32];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            partA = c.i8s(partA, 32);
            partB = c.i8s(partB, 32);
        }
    }

    public static class Signature extends Part {
        public byte count;
        public byte mode;
        public byte state;
        public Header node = new Header();
        public byte delay;
        public byte[] mainKey = new byte[11];
        public byte[] activeKey = new byte[32];
        public byte checkTimes;

        @Override void io(Codec c) {
            count = c.i8(count);
            mode = c.i8(mode);
            state = c.i8(state);
            node = c.part(node, Header::new);
            delay = c.i8(delay);
            mainKey = c.i8s(mainKey, 11);
            activeKey = c.i8s(activeKey, 32);
            checkTimes = c.i8(checkTimes);
        }
    }

    public static class SignedKey extends Part {
        public byte flag;
        public long value;
        public byte[] data = new byte[20];

        @Override void io(Codec c) {
            flag = c.i8(flag);
            value = c.i64(value);
            data = c.i8s(data, 20);
        }
    }

    public static class SingleFlagBlock extends FlagWordA {
    }

    /** A shared account: index (1 add, 2 delete, 3 edit), phone, nickname and valid period. */
    public static class Slot extends Part {
        public byte index;
        public byte[] name = new byte[20];
        public byte[] payload = new byte[32];
        public Payload meta = new Payload();

        @Override void io(Codec c) {
            index = c.i8(index);
            name = c.i8s(name, 20);
            payload = c.i8s(payload, 32);
            meta = c.part(meta, Payload::new);
        }
        public Slot copy() { Slot c = new Slot(); c.fromBytes(toBytes()); return c; }
        public boolean isSameAs(Slot o) { return (o != null && java.util.Arrays.equals(toBytes(), o.toBytes())); }
    }

    public static class SlotEntry extends Part {
        public byte kind;
        public short count;
        public byte flag;
        public byte stamp;

        @Override void io(Codec c) {
            kind = c.i8(kind);
            count = c.i16(count);
            flag = c.i8(flag);
            stamp = c.i8(stamp);
        }
    }

    public static class SmallRecord extends Part {
        public byte kind;
        public byte payload;

        @Override void io(Codec c) {
            kind = c.i8(kind);
            payload = c.i8(payload);
        }
    }

    public static class SoftApSettings extends Part {
        public byte enabled;
        public byte channel;
        public byte state;
        public byte[] extra = new byte[26];
        public byte[] password = new byte[26];
        public byte[] ssid = new byte[32];
        public byte rssi;
        public byte[] authMode = new byte[32];
        public byte security;

        @Override void io(Codec c) {
            enabled = c.i8(enabled);
            channel = c.i8(channel);
            state = c.i8(state);
            extra = c.i8s(extra, 26);
            password = c.i8s(password, 26);
            ssid = c.i8s(ssid, 32);
            rssi = c.i8(rssi);
            authMode = c.i8s(authMode, 32);
            security = c.i8(security);
        }
        public SoftApSettings copy() { SoftApSettings c = new SoftApSettings(); c.fromBytes(toBytes()); return c; }
        public int decodeFrom(byte[] data, int offset) { return readFrom(data, offset); }
        public int encodeInto(byte[] data, int offset) { return writeTo(data, offset); }
        public int parseAt(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class SoftKey extends Part {
        public Header header = new Header();
        public byte seq;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            seq = c.i8(seq);
        }
    }

    public static class SoundReply extends Part {
        public byte status;
        public byte action;

        @Override void io(Codec c) {
            status = c.i8(status);
            action = c.i8(action);
        }
        public int parse(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class StaConfig extends Part {
        public byte type;
        public byte enabled;
        public byte[] password = new byte[26];
        public byte[] ssid = new byte[32];
        public byte[] pppoeUser = new byte[48];
        public byte[] pppoePassword = new byte[48];

        @Override void io(Codec c) {
            type = c.i8(type);
            enabled = c.i8(enabled);
            password = c.i8s(password, 26);
            ssid = c.i8s(ssid, 32);
            pppoeUser = c.i8s(pppoeUser, 48);
            pppoePassword = c.i8s(pppoePassword, 48);
        }
        public StaConfig copy() { StaConfig c = new StaConfig(); c.fromBytes(toBytes()); return c; }
        public int decodeFrom(byte[] data, int offset) { return readFrom(data, offset); }
        public int parseAt(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class StampBlock extends Part {
        public byte second;
        public byte month;
        public byte hour;
        public byte minute;
        public byte day;
        public long node;

        @Override void io(Codec c) {
            second = c.i8(second);
            month = c.i8(month);
            hour = c.i8(hour);
            minute = c.i8(minute);
            day = c.i8(day);
            node = c.i64(node);
        }
    }

    public static class StatusBlock extends Part {
        public Header header = new Header();
        public byte[] extraBytes = new byte[24];
        public byte sequence;
        public byte[] nameBytes = new byte[32];
        public CodeBlock[] blocksA = Part.fill(new CodeBlock[3], CodeBlock::new);
        public CodeBlock[] blocksB = Part.fill(new CodeBlock[3], CodeBlock::new);
        public byte[] dataBytes = new byte[24];
        public byte[] descBytes = new byte[24];
        public byte[] tailBytes = new byte[24];
        public byte stateA;
        public byte stateB;
        public byte stateC;
        public byte stateD;
        public byte stateE;
        public SlotEntry[] itemsA = Part.fill(new SlotEntry[3], SlotEntry::new);
        public SlotEntry[] itemsB = Part.fill(new SlotEntry[3], SlotEntry::new);

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            extraBytes = c.i8s(extraBytes, 24);
            sequence = c.i8(sequence);
            nameBytes = c.i8s(nameBytes, 32);
            blocksA = c.parts(blocksA, 3, CodeBlock::new);
            blocksB = c.parts(blocksB, 3, CodeBlock::new);
            dataBytes = c.i8s(dataBytes, 24);
            descBytes = c.i8s(descBytes, 24);
            tailBytes = c.i8s(tailBytes, 24);
            stateA = c.i8(stateA);
            stateB = c.i8(stateB);
            stateC = c.i8(stateC);
            stateD = c.i8(stateD);
            stateE = c.i8(stateE);
            itemsA = c.parts(itemsA, 3, SlotEntry::new);
            itemsB = c.parts(itemsB, 3, SlotEntry::new);
        }
    }

    public static class StatusBlock2 extends Part {
        public Header header = new Header();
        public byte level;
        public short count;
        public byte flagA;
        public byte mode;
        public byte flagB;
        public byte flagC;
        public short code;
        public long timestamp;
        public byte[] reserved = new byte[11];
        public byte typeA;
        public byte typeB;
        public byte typeC;
        public byte typeD;
        public byte typeE;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            level = c.i8(level);
            count = c.i16(count);
            flagA = c.i8(flagA);
            mode = c.i8(mode);
            flagB = c.i8(flagB);
            flagC = c.i8(flagC);
            code = c.i16(code);
            timestamp = c.i64(timestamp);
            reserved = c.i8s(reserved, 11);
            typeA = c.i8(typeA);
            typeB = c.i8(typeB);
            typeC = c.i8(typeC);
            typeD = c.i8(typeD);
            typeE = c.i8(typeE);
        }
    }

    public static class StatusFrame extends Part {
        public Header device = new Header();
        public byte month;
        public byte ffExists;
        public byte bfExists;
        public byte sevenFExists;
        public byte[] ffDays = new byte[31];
        public byte[] bfDays = new byte[31];
        public byte[] sevenFDays = new byte[31];

        @Override void io(Codec c) {
            device = c.part(device, Header::new);
            month = c.i8(month);
            ffExists = c.i8(ffExists);
            bfExists = c.i8(bfExists);
            sevenFExists = c.i8(sevenFExists);
            ffDays = c.i8s(ffDays, 31);
            bfDays = c.i8s(bfDays, 31);
            sevenFDays = c.i8s(sevenFDays, 31);
        }
    }

    public static class StatusPacket extends Part {
        public Header header = new Header();
        public byte channel2;
        public byte kindB;
        public byte channel3;
        public byte group;
        public byte slot;
        public byte group2;
        public byte flagT;
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] name = new byte[32];
        public short count;
        public byte[] payload = new byte[13];
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public byte tagF;
        public byte[] blockA = new byte[16];
        public byte[] blockB = new byte[16];
        public byte[] blockC = new byte[16];
        public byte[] blockD = new byte[16];
        public long[] stamps = new long[8];
        public byte flagOne;
        public byte flagTwo;
        public byte mode;
        public byte level;
        public byte channel;
        public byte priority;
        public byte retries;
        public byte[] token = new byte[20];
        public short code;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            channel2 = c.i8(channel2);
            kindB = c.i8(kindB);
            channel3 = c.i8(channel3);
            group = c.i8(group);
            slot = c.i8(slot);
            group2 = c.i8(group2);
            flagT = c.i8(flagT);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            name = c.i8s(name, 32);
            count = c.i16(count);
            payload = c.i8s(payload, 13);
            year = c.i16(year);
            month = c.i8(month);
            day = c.i8(day);
            hour = c.i8(hour);
            minute = c.i8(minute);
            second = c.i8(second);
            tagF = c.i8(tagF);
            blockA = c.i8s(blockA, 16);
            blockB = c.i8s(blockB, 16);
            blockC = c.i8s(blockC, 16);
            blockD = c.i8s(blockD, 16);
            stamps = c.i64s(stamps, 8);
            flagOne = c.i8(flagOne);
            flagTwo = c.i8(flagTwo);
            mode = c.i8(mode);
            level = c.i8(level);
            channel = c.i8(channel);
            priority = c.i8(priority);
            retries = c.i8(retries);
            token = c.i8s(token, 20);
            code = c.i16(code);
        }
        public StatusPacket copy() { StatusPacket c = new StatusPacket(); c.fromBytes(toBytes()); return c; }
    }

    public static class StatusRecord extends Part {
        public Header header = new Header();
        public byte slot;
        public byte type;
        public byte group;
        public byte flagT;
        public byte[] payload = new byte[13];
        public byte channel2;
        public byte group2;
        public byte level;
        public byte channel3;
        public short count;
        public byte[] nameBytes = new byte[32];
        public byte flagU;
        public byte flagV2;
        public byte flagW2;
        public byte[] keyBytes = new byte[32];

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            slot = c.i8(slot);
            type = c.i8(type);
            group = c.i8(group);
            flagT = c.i8(flagT);
            payload = c.i8s(payload, 13);
            channel2 = c.i8(channel2);
            group2 = c.i8(group2);
            level = c.i8(level);
            channel3 = c.i8(channel3);
            count = c.i16(count);
            nameBytes = c.i8s(nameBytes, 32);
            flagU = c.i8(flagU);
            flagV2 = c.i8(flagV2);
            flagW2 = c.i8(flagW2);
            keyBytes = c.i8s(keyBytes, 32);
        }
        public StatusRecord copy() { StatusRecord c = new StatusRecord(); c.fromBytes(toBytes()); return c; }
    }

    public static class StatusRecord2 extends Part {
        public Header header = new Header();
        public byte kindA;
        public byte kindB;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            kindA = c.i8(kindA);
            kindB = c.i8(kindB);
        }
    }

    public static class StatusReply extends Part {
        public Header header = new Header();
        public byte status;

        @Override void io(Codec c) {
            header = c.part(header, Header::new);
            status = c.i8(status);
        }
        public void parse(byte[] data) { fromBytes(data); }
    }

    public static class TimedRecord extends NumericRecord {
    }

    public static class TimedRecord2 extends Part {
        public byte[] extra = new byte[26];
        public long timestamp;
        public byte[] nameBytes = new byte[32];
        public byte minor;
        public byte major;

        @Override void io(Codec c) {
            extra = c.i8s(extra, 26);
            timestamp = c.i64(timestamp);
            nameBytes = c.i8s(nameBytes, 32);
            minor = c.i8(minor);
            major = c.i8(major);
        }
    }

    public static class TimestampPair extends Part {
        public DataPart header = new DataPart();
        public long first;
        public long second;

        @Override void io(Codec c) {
            header = c.part(header, DataPart::new);
            first = c.i64(first);
            second = c.i64(second);
        }
    }

    /** The list screen's name for a program packet. */
    public static class UnitInfo extends BulkPacket {
    }

    public static class UpdatePayload extends Part {
        public byte status;
        public NodeRef target = new NodeRef();
        public NodeRef target2 = new NodeRef();

        @Override void io(Codec c) {
            status = c.i8(status);
            target = c.part(target, NodeRef::new);
            target2 = c.part(target2, NodeRef::new);
        }
        public int load(byte[] data, int offset) { return readFrom(data, offset); }
    }

    public static class ValuePair extends Part {
        public byte byteValue;
        public byte shortValue;
        public byte[] bytesBlock = new byte[5];

        @Override void io(Codec c) {
            byteValue = c.i8(byteValue);
            shortValue = c.i8(shortValue);
            bytesBlock = c.i8s(bytesBlock, 5);
        }
    }

    public static class VersionRecord extends Part {
        public byte type;
        public byte[] label = new byte[32];
        public byte minor;
        public byte major;
        public short crc;
        public byte setupMode;

        @Override void io(Codec c) {
            type = c.i8(type);
            label = c.i8s(label, 32);
            minor = c.i8(minor);
            major = c.i8(major);
            crc = c.i16(crc);
            setupMode = c.i8(setupMode);
        }
    }

    public static class PowerLimitBlock extends Part {
        public byte limitEnabled;
        public short useLimit;
        public byte alertType;
        public byte accountingDay;

        @Override void io(Codec c) {
            limitEnabled = c.i8(limitEnabled);
            useLimit = c.i16(useLimit);
            alertType = c.i8(alertType);
            accountingDay = c.i8(accountingDay);
        }
    }

    /** A program's trigger: the device (its identity header), which of its inputs or relays, the state, and the repeat count. */
    public static class ProgramCondition extends Part {
        public Header device = new Header();
        public byte slot;
        public byte sourceType;
        public byte sourceIndex;
        public short action;
        public byte repeatCount;

        @Override void io(Codec c) {
            device = c.part(device, Header::new);
            slot = c.i8(slot);
            sourceType = c.i8(sourceType);
            sourceIndex = c.i8(sourceIndex);
            action = c.i16(action);
            repeatCount = c.i8(repeatCount);
        }
    }
}
