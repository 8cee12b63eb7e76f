package com.box.satrizon.netservice;

import java.io.Serializable;

/**
 * A message body as DeviceRecord.handlePacket receives it, and the character records such a
 * body carries. Layouts are those of NetMessage (little-endian, fields in order).
 */
public class NetPacket implements Serializable {
    public byte[] data;

    /** The device code at the front of a body (the port of its Header), as NetMessage.getCode. */
    public static short getCommand(byte[] data) {
        return NetMessage.getCode(data);
    }

    public static class Pair extends NetMessage.Part {
        public byte first;
        public byte second;

        @Override void io(NetMessage.Codec c) {
            first = c.i8(first);
            second = c.i8(second);
        }
    }

    public static class Entry extends NetMessage.Part {
        public byte value;
        public byte[] bytes = new byte[5];

        @Override void io(NetMessage.Codec c) {
            value = c.i8(value);
            bytes = c.i8s(bytes, 5);
        }
    }

    /** Five 24-byte names with their values, and three primary and three secondary slots. */
    public static class CharacterInfo extends NetMessage.Part {
        public NetMessage.Header header = new NetMessage.Header();
        public byte status;
        public byte[] name1 = new byte[24];
        public byte[] name2 = new byte[24];
        public byte[] name3 = new byte[24];
        public byte[] name4 = new byte[24];
        public byte[] name5 = new byte[24];
        public byte value1;
        public byte value2;
        public byte value3;
        public byte value4;
        public byte value5;
        public Pair[] primaryPairs = fill(new Pair[3], Pair::new);
        public Entry[] primaryEntries = fill(new Entry[3], Entry::new);
        public Pair[] secondaryPairs = fill(new Pair[3], Pair::new);
        public Entry[] secondaryEntries = fill(new Entry[3], Entry::new);

        @Override void io(NetMessage.Codec c) {
            header = c.part(header, NetMessage.Header::new);
            status = c.i8(status);
            name1 = c.i8s(name1, 24);
            name2 = c.i8s(name2, 24);
            name3 = c.i8s(name3, 24);
            name4 = c.i8s(name4, 24);
            name5 = c.i8s(name5, 24);
            value1 = c.i8(value1);
            value2 = c.i8(value2);
            value3 = c.i8(value3);
            value4 = c.i8(value4);
            value5 = c.i8(value5);
            primaryPairs = c.parts(primaryPairs, 3, Pair::new);
            primaryEntries = c.parts(primaryEntries, 3, Entry::new);
            secondaryPairs = c.parts(secondaryPairs, 3, Pair::new);
            secondaryEntries = c.parts(secondaryEntries, 3, Entry::new);
        }

        public void parse(byte[] data) {
            fromBytes(data);
        }
    }

    /** The same record, as the app writes it back. */
    public static class CharacterInfoUpdate extends CharacterInfo {
    }
}
