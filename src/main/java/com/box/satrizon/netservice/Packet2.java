package com.box.satrizon.netservice;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A media packet of the data ports: the marker A5 5A, msgType, sessionNo, payloadLength (int),
 * checksum (int, the unsigned sum of the payload bytes), then the payload. Little-endian, as
 * NetMessage.
 * PacketParser cuts a byte stream back into these.
 */
public class Packet2 implements Serializable {
    public static final int HEADER_SIZE = 12;
    static final byte MARK0 = (byte) 0xA5;
    static final byte MARK1 = (byte) 0x5A;

    public byte msgType;
    public byte sessionNo;
    public int payloadLength;
    public int checksum;
    public byte[] payload;

    /** Sets checksum from the first payloadLength bytes of payload. */
    public void computeChecksum() {
        checksum = sum(payload, payloadLength);
    }

    static int sum(byte[] data, int length) {
        int s = 0;
        if (data != null)
            for (int i = 0; i < length && i < data.length; i++) s += data[i] & 0xff;
        return s;
    }

    public byte[] toBytes() {
        int len = Math.max(0, payloadLength);
        byte[] out = new byte[HEADER_SIZE + len];
        out[0] = MARK0;
        out[1] = MARK1;
        out[2] = msgType;
        out[3] = sessionNo;
        writeInt(out, 4, payloadLength);
        writeInt(out, 8, checksum);
        if (payload != null)
            System.arraycopy(payload, 0, out, HEADER_SIZE, Math.min(len, payload.length));
        return out;
    }

    static void writeInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    static int readInt(byte[] b, int off) {
        int v = 0;
        for (int i = 0; i < 4; i++) v |= (b[off + i] & 0xff) << (8 * i);
        return v;
    }

    static long readLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) v |= (b[off + i] & 0xffL) << (8 * i);
        return v;
    }

    static void writeLong(byte[] b, int off, long v) {
        for (int i = 0; i < 8; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    /**
     * The 51-byte header carried at the front of a Packet2 payload: senderId, receiverId,
     * checksum, priority (the stream kind), param2 and param3 (video width and height),
     * payloadLength, 18 reserved bytes; the media bytes follow.
     */
    public static class PacketHeader implements Serializable {
        public static final int SIZE = 51;

        public long senderId;
        public long receiverId;
        public int checksum;
        public byte priority;
        public int param2;
        public int param3;
        public int payloadLength;
        public byte[] payload;

        public byte[] toBytes() {
            int len = Math.max(0, payloadLength);
            byte[] out = new byte[SIZE + len];
            writeLong(out, 0, senderId);
            writeLong(out, 8, receiverId);
            writeInt(out, 16, checksum);
            out[20] = priority;
            writeInt(out, 21, param2);
            writeInt(out, 25, param3);
            writeInt(out, 29, payloadLength);
            if (payload != null)
                System.arraycopy(payload, 0, out, SIZE, Math.min(len, payload.length));
            return out;
        }

        /** Reads the header; payload gets every byte after it. Short data leaves the fields zero. */
        public void parse(byte[] data) {
            if (data == null || data.length < SIZE) return;
            senderId = readLong(data, 0);
            receiverId = readLong(data, 8);
            checksum = readInt(data, 16);
            priority = data[20];
            param2 = readInt(data, 21);
            param3 = readInt(data, 25);
            payloadLength = readInt(data, 29);
            payload = Arrays.copyOfRange(data, SIZE, data.length);
        }
    }
}
