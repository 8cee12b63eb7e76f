package com.box.satrizon.netservice;

import java.util.Arrays;

/**
 * Collects the bytes of a data port and cuts them into Packet2 packets. A header without the
 * marker or with an impossible length (an empty packet included), or a packet whose checksum
 * fails, costs one byte and the search goes on.
 */
public class PacketParser {
    private static final int MAX_PAYLOAD = 1024 * 1024;

    private byte[] data = new byte[8192];
    private int size;

    public synchronized void feed(byte[] bytes, int length) {
        if (bytes == null || length <= 0) return;
        length = Math.min(length, bytes.length);
        if (size + length > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + length));
        System.arraycopy(bytes, 0, data, size, length);
        size += length;
    }

    /** The next whole packet, or null until enough bytes have arrived. */
    public synchronized Packet2 nextPacket() {
        while (size >= Packet2.HEADER_SIZE) {
            int length = Packet2.readInt(data, 4);
            if (data[0] != Packet2.MARK0 || data[1] != Packet2.MARK1 || length <= 0 || length > MAX_PAYLOAD) {
                drop(1);
                continue;
            }
            if (size < Packet2.HEADER_SIZE + length) return null;
            Packet2 p = new Packet2();
            p.msgType = data[2];
            p.sessionNo = data[3];
            p.payloadLength = length;
            p.checksum = Packet2.readInt(data, 8);
            p.payload = Arrays.copyOfRange(data, Packet2.HEADER_SIZE, Packet2.HEADER_SIZE + length);
            if (Packet2.sum(p.payload, length) != p.checksum) {
                drop(1);
                continue;
            }
            drop(Packet2.HEADER_SIZE + length);
            return p;
        }
        return null;
    }

    public synchronized void reset() {
        size = 0;
    }

    private void drop(int n) {
        System.arraycopy(data, n, data, 0, size - n);
        size -= n;
    }
}
