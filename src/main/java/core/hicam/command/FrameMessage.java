package core.hicam.command;

import java.util.Arrays;

/**
 * The push server address sent to a camera (request 16735): the host as a zero-terminated byte
 * string.
 */
public class FrameMessage {
    public static byte[] toBytes(String host) {
        byte[] b = host.getBytes();
        return Arrays.copyOf(b, b.length + 1);
    }
}
