package ext.device.packet;

/**
 * A camera reply that carries text (such as its capability list, request 16783): content is the
 * text up to the first zero byte.
 */
public class CtrlStringPacket {
    public byte[] content;

    public CtrlStringPacket(byte[] data) {
        int n = 0;
        while (data != null && n < data.length && data[n] != 0)
            n++;
        content = new byte[n];
        if (n > 0)
            System.arraycopy(data, 0, content, 0, n);
    }
}
