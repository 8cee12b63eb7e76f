package com.box.satrizon.netservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.util.NumericCodec;
import app.util.RingBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs under Robolectric: DeviceRecord stamps its records with android.text.format.Time. */
@RunWith(RobolectricTestRunner.class)
public class NetMessageTest {

    /** A request built the way ActivityUserMotorConfig builds it, read back on the device side. */
    @Test
    public void requestDecodesOnDeviceSideAsSent() {
        NetMessage netMsg = new NetMessage();
        netMsg.flags2 = 0x1b;
        NetMessage.Header header = new NetMessage.Header();
        header.sessionId = 0x0102030405060708L;
        header.timestamp = 0;
        header.port = 351;
        header.flags = 3;
        netMsg.buffer = header.toBytes();
        netMsg.subtype = 0x13;
        byte[] frame = netMsg.toBytes();

        // The frame passes the app's own frame checks and keeps its size through the ring buffer.
        RingBuffer ring = new RingBuffer(1024);
        RingBuffer.FrameBuffer.writeFrame(frame, ring);
        assertEquals(0, RingBuffer.FrameBuffer.checkHeader(ring));
        byte[] received = new byte[262];
        RingBuffer.FrameBuffer.readFrame(ring, received);

        NetMessage onDevice = new NetMessage(received);
        assertEquals(0x1b, onDevice.flags2);
        assertEquals(header.toBytes().length, onDevice.subtype);
        NetMessage.Header got = new NetMessage.Header();
        got.fromBytes(onDevice.buffer);
        assertEquals(header.sessionId, got.sessionId);
        assertEquals(header.port, got.port);
        assertEquals(header.flags, got.flags);
        // The body starts at offset 6, little-endian, as ActivityUserMidwaySetup reads it.
        assertEquals(header.sessionId, NumericCodec.readLong(received, 6));
        assertEquals(351, NetMessage.getCode(onDevice.buffer));
    }

    /** Replies built the device's way read as the screens' 118 and 126 branches expect. */
    @Test
    public void replyReadsAsScreenExpects() {
        long sequence = -5L, endTime = 1700000000000L, nodeTimestamp = 0x1234L;

        NetMessage reply = new NetMessage();
        reply.flags2 = 118;
        NetMessage.FlagBlock block = new NetMessage.FlagBlock();
        block.flag = 0;
        block.header.sessionId = sequence;
        block.header.timestamp = endTime;
        reply.buffer = block.toBytes();
        reply.subtype = (byte) reply.buffer.length;
        byte[] data = reply.toBytes();

        assertEquals(0, data[1]);
        assertEquals(118, data[2]);
        NetMessage.FlagBlock read = new NetMessage.FlagBlock();
        read.fromBytes(new NetMessage(data).buffer);
        assertEquals(0, read.flag);
        assertEquals(sequence, read.header.sessionId);
        assertEquals(endTime, read.header.timestamp);

        NetMessage lost = new NetMessage();
        lost.flags2 = 126;
        NetMessage.LargeRecord record = new NetMessage.LargeRecord();
        record.minor = 1;
        record.id = nodeTimestamp;
        lost.buffer = record.toBytes();
        data = lost.toBytes();
        assertEquals(126, data[2]);
        NetMessage.LargeRecord ans = new NetMessage.LargeRecord();
        ans.fromBytes(new NetMessage(data).buffer);
        assertEquals(1, ans.minor);
        assertEquals(nodeTimestamp, ans.id);
    }

    /** Negative values, unsigned lengths and chained offsets come back unchanged. */
    @Test
    public void lengthsAndSignedValuesSurvive() {
        NetMessage msg = new NetMessage();
        msg.flags = (byte) 0xC2;
        msg.subtype = -6; // a 250-byte body, as ActivityUserIotProgramSetting2 sends it
        NetMessage back = new NetMessage(msg.toBytes());
        assertEquals((byte) 0xC2, back.flags);
        assertEquals(250, back.subtype & 0xff);
        assertEquals(256, back.buffer.length);

        NetMessage.Header a = new NetMessage.Header();
        a.sessionId = Long.MIN_VALUE;
        a.timestamp = -1L;
        a.port = (short) -2;
        a.flags = (byte) 0x80;
        NetMessage.Header b = new NetMessage.Header();
        b.sessionId = 42L;
        b.port = Short.MAX_VALUE;
        byte[] data = new byte[64];
        int cur = a.writeTo(data, 0);
        assertEquals(19, cur);
        cur = b.writeTo(data, cur);

        NetMessage.Header a2 = new NetMessage.Header();
        NetMessage.Header b2 = new NetMessage.Header();
        assertEquals(19, a2.readFrom(data, 0));
        assertEquals(cur, b2.readFrom(data, 19));
        assertArrayEquals(a.toBytes(), a2.toBytes());
        assertEquals(Long.MIN_VALUE, a2.sessionId);
        assertEquals(-1L, a2.timestamp);
        assertEquals((short) -2, a2.port);
        assertEquals((byte) 0x80, a2.flags);
        assertEquals(Short.MAX_VALUE, b2.port);
    }

    /**
     * The door's settings as DeviceRecord sends them (0x1d, FullRecord2) and its links (0xb4,
     * ComplexBlock) fit one frame and load on the other side into the values sent.
     */
    @Test
    public void doorRecordsLoadAsFilled() {
        app.device.DeviceRecord door = new app.device.DeviceRecord((short) 302);
        door.sequence = 7;
        door.macAddress = 1002;
        door.kind = 1;
        door.deviceTypeCode = 302;
        door.name = "Door";
        door.channel2 = 3;
        door.group2 = -4;
        door.payload[12] = 9;
        door.doorInfo.headIndex = 5;
        door.doorInfo.stampTime = -2L;
        door.doorInfo.sensor3Name = "up";
        door.doorInfo.weightShort = 2024;
        door.doorInfo.offsetShort = 2023;
        door.doorInfo.auraByte = 8;
        door.doorInfo.scoreInt = 70000;
        door.doorInfo.moodByte = 6;
        door.doorInfo.labelList[2] = "relay3";
        NetMessage.FullRecord2 settings = new NetMessage.FullRecord2();
        door.fillPacket(settings);
        NetMessage.ComplexBlock links = new NetMessage.ComplexBlock();
        door.fillPacket(links);

        NetMessage msg = new NetMessage();
        msg.buffer = settings.toBytes();
        NetMessage.FullRecord2 got = new NetMessage.FullRecord2();
        got.fromBytes(new NetMessage(msg.toBytes()).buffer);
        msg.buffer = links.toBytes();
        NetMessage.ComplexBlock gotLinks = new NetMessage.ComplexBlock();
        gotLinks.fromBytes(new NetMessage(msg.toBytes()).buffer);
        app.device.DeviceRecord back = new app.device.DeviceRecord((short) 0);
        back.loadMessage2(got);
        back.loadMessage2(gotLinks);

        assertEquals(7, back.sequence);
        assertEquals(302, back.deviceTypeCode);
        assertEquals(3, back.channel2);
        assertEquals(-4, back.group2);
        assertEquals(9, back.payload[12]);
        assertEquals(5, back.doorInfo.headIndex);
        assertEquals(-2L, back.doorInfo.stampTime);
        assertEquals("up", back.doorInfo.sensor3Name);
        assertEquals(2024, back.doorInfo.weightShort);
        assertEquals(2023, back.doorInfo.offsetShort);
        assertEquals(8, back.doorInfo.auraByte);
        assertEquals(70000, back.doorInfo.scoreInt);
        assertEquals(6, back.doorInfo.moodByte);
        assertEquals("relay3", back.doorInfo.labelList[2]);
    }

    /** A plug's status as its setting screen sends it (ExtendedStatus) loads back with its count2. */
    @Test
    public void extendedStatusLoadsAsStored() {
        app.device.DeviceRecord plug = new app.device.DeviceRecord((short) 304);
        plug.deviceTypeCode = 304;
        plug.count2 = 12;
        NetMessage.ExtendedStatus sent = new NetMessage.ExtendedStatus();
        plug.storeToExtendedStatus(sent);
        NetMessage.ExtendedStatus got = new NetMessage.ExtendedStatus();
        got.fromBytes(sent.toBytes());
        app.device.DeviceRecord back = new app.device.DeviceRecord((short) 304);
        back.loadFromExtendedStatus(got);
        assertEquals(12, back.count2);
    }

    /**
     * A relay name that a box wrote over a longer old one (the new name and its NUL) loads as the
     * new name, though the old one ran past byte 24 of the 32-byte field.
     */
    @Test
    public void renamedRelayLoadsWithoutOldTail() {
        byte[] renamed = java.util.Arrays.copyOf("Living room relay number 1".getBytes(), 32);
        System.arraycopy("Hall\0".getBytes(), 0, renamed, 0, 5);
        NetMessage.StatusBlock status = new NetMessage.StatusBlock();
        status.nameBytes = renamed.clone();
        app.device.DeviceRecord box = new app.device.DeviceRecord((short) 306);
        box.loadFrom(status);
        assertEquals("Hall", box.channelConfig.relay1Name);
        NetMessage.ExtendedRecord5 lc = new NetMessage.ExtendedRecord5();
        lc.nameB = renamed.clone();
        box.loadFromExtendedRecord(lc);
        assertEquals("Hall", box.calibration.relay2Name);
    }

    /** The arrays a record hands over (alarm levels, schedule items) fit the messages that carry them. */
    @Test
    public void recordArraysFitTheirMessages() {
        app.device.DeviceRecord alarm = new app.device.DeviceRecord((short) 318);
        alarm.alarmInfo.levels[7] = 3;
        NetMessage.FullRecord sent = new NetMessage.FullRecord();
        alarm.fillPacket(sent);
        NetMessage.FullRecord got = new NetMessage.FullRecord();
        got.fromBytes(sent.toBytes());
        app.device.DeviceRecord back = new app.device.DeviceRecord((short) 318);
        back.loadFromPacket(got);
        assertEquals(3, back.alarmInfo.ids[7]);

        new app.device.DeviceRecord((short) 315).fillPacket(new NetMessage.ExtendedRecordV3());
    }

    /** The block a small device's record carries for its code reads back through the loader's block. */
    @Test
    public void codeBlocksReadBackAsWritten() {
        app.device.DeviceRecord flag = new app.device.DeviceRecord((short) 2);
        flag.deviceTypeCode = 2;
        flag.flagInfo.enabled = true;
        app.device.DeviceRecord pos = new app.device.DeviceRecord((short) 3);
        pos.deviceTypeCode = 3;
        pos.position.offsetX = 3.5f;
        pos.position.offsetY = -2.5f;
        NetMessage.StatusRecord sent = new NetMessage.StatusRecord();
        NetMessage.StatusRecord got = new NetMessage.StatusRecord();

        flag.storeToStatusRecord(sent);
        got.fromBytes(sent.toBytes());
        app.device.DeviceRecord back = new app.device.DeviceRecord((short) 2);
        back.loadFromStatusRecord(got);
        assertEquals(true, back.flagInfo.enabled);

        pos.storeToStatusRecord(sent);
        got.fromBytes(sent.toBytes());
        back = new app.device.DeviceRecord((short) 3);
        back.loadFromStatusRecord(got);
        assertEquals(3.5f, back.position.offsetX, 0f);
        assertEquals(-2.5f, back.position.offsetY, 0f);
    }

    /**
     * Bodies are as long as the length byte their screens send, so a whole schedule page (five
     * entries, as a setup screen writes them) reads back on a list screen from one frame.
     */
    @Test
    public void schedulePageFitsTheLengthScreensSend() {
        assertEquals(190, new NetMessage.ItemState().toBytes().length);
        assertEquals(190, new NetMessage.PlayerState().toBytes().length);
        assertEquals(214, new NetMessage.FullStatus().toBytes().length);
        assertEquals(221, new NetMessage.ExtendedRecordV3().toBytes().length);

        NetMessage.Roster page = new NetMessage.Roster();
        page.major = 2;
        page.minor = 5;
        for (int i = 0; i < 5; i++) {
            page.slots[i].index = (byte) (5 + i);
            page.slots[i].weekdays = (byte) 0x7f;
            page.slots[i].endMinute = 59;
            page.slots[i].nameBytes = java.util.Arrays.copyOf(("Plan" + i).getBytes(), 32);
        }
        NetMessage msg = new NetMessage();
        msg.buffer = page.serialize();
        msg.subtype = (byte) 0xE0;
        assertEquals(msg.subtype & 0xff, msg.buffer.length);
        NetMessage.Roster got = new NetMessage.Roster();
        got.parse(new NetMessage(msg.toBytes()).buffer);
        assertEquals(2, got.major);
        assertEquals(9, got.slots[4].index);
        assertEquals(0x7f, got.slots[4].weekdays);
        assertEquals(59, got.slots[4].endMinute);
        assertEquals("Plan4", app.util.NetworkUtils.bytesToString(got.slots[4].nameBytes));
    }

    /** A 0x08/0x0D accessory reply read both ways, as ActivityUserLCBoxWAACCExpandList does: type tells a camera account. */
    @Test
    public void accessoryReplyTypeTellsCamAccount() {
        NetMessage.AddCamAccount sent = new NetMessage.AddCamAccount();
        sent.header.sessionId = 77L;
        sent.kind = 1;
        sent.type = 2;
        NetMessage reply = new NetMessage();
        reply.flags2 = 0x0D;
        reply.buffer = sent.toBytes();
        byte[] buffer = new NetMessage(reply.toBytes()).buffer;
        NetMessage.AccessoryInfo info = new NetMessage.AccessoryInfo();
        info.fromBytes(buffer);
        assertEquals(2, info.type);
        assertEquals(1, info.kind);
        assertEquals(77L, info.header.sessionId);
    }

    /** A media packet split across feeds comes out whole; a damaged one is skipped. */
    @Test
    public void packetParserReassemblesAndResyncs() {
        Packet2.PacketHeader ph = new Packet2.PacketHeader();
        ph.senderId = 36L;
        ph.priority = (byte) 101;
        ph.param2 = 640;
        ph.payloadLength = 3;
        ph.payload = new byte[] {1, -2, 3};
        Packet2 pk = new Packet2();
        pk.msgType = 2;
        pk.sessionNo = 1;
        pk.payload = ph.toBytes();
        pk.payloadLength = pk.payload.length;
        pk.computeChecksum();
        byte[] bytes = pk.toBytes();

        byte[] damaged = bytes.clone();
        damaged[bytes.length - 1] ^= 1;
        PacketParser parser = new PacketParser();
        parser.feed(damaged, damaged.length);
        parser.feed(bytes, 7);
        assertNull(parser.nextPacket());
        byte[] rest = java.util.Arrays.copyOfRange(bytes, 7, bytes.length);
        parser.feed(rest, rest.length);
        Packet2 got = parser.nextPacket();
        assertNotNull(got);
        assertEquals(2, got.msgType);
        Packet2.PacketHeader h = new Packet2.PacketHeader();
        h.parse(got.payload);
        assertEquals((byte) 101, h.priority);
        assertEquals(640, h.param2);
        assertEquals(3, h.payloadLength);
        assertArrayEquals(new byte[] {1, -2, 3}, java.util.Arrays.copyOf(h.payload, h.payloadLength));
        assertNull(parser.nextPacket());
    }
}
