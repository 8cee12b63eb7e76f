package core.hicam.command;

import com.velrevia.tools.Packet;

/**
 * The push binding sent to a camera (request 16690): channel, push session id, the hour it was
 * made (hours since 1970, UTC) and the enable flag, as little-endian ints.
 */
public class CounterCodec {
    public static byte[] encode(int channel, int pushId, int hoursUtc, int enable) {
        byte[] b = new byte[16];
        int[] v = {channel, pushId, hoursUtc, enable};
        for (int i = 0; i < v.length; i++)
            System.arraycopy(Packet.intToByteArray_Little(v[i]), 0, b, i * 4, 4);
        return b;
    }
}
