package camera.settings.detect;

import com.velrevia.tools.Packet;

/**
 * The camera's human detection settings (requests 16795 and 16796): enabled, boxes drawn around
 * people, and the link mode, as little-endian ints.
 */
public class HumanDetectSettings {
    public int enabled;
    public int rectEnabled;
    public int linkMode;

    public HumanDetectSettings(byte[] data) {
        if (data == null || data.length < 12)
            return;
        enabled = Packet.byteArrayToInt_Little(data, 0);
        rectEnabled = Packet.byteArrayToInt_Little(data, 4);
        linkMode = Packet.byteArrayToInt_Little(data, 8);
    }

    public byte[] toBytes() {
        byte[] b = new byte[12];
        System.arraycopy(Packet.intToByteArray_Little(enabled), 0, b, 0, 4);
        System.arraycopy(Packet.intToByteArray_Little(rectEnabled), 0, b, 4, 4);
        System.arraycopy(Packet.intToByteArray_Little(linkMode), 0, b, 8, 4);
        return b;
    }
}
