package app.human;

import com.velrevia.tools.Packet;

/**
 * Head of a camera's human detection message: channel, then the number of people found. The
 * people's HumanRectData records of 20 bytes follow from offset 8.
 */
public class HumanCountData {
    public int channel;
    public int count;

    public HumanCountData(byte[] data) {
        if (data == null || data.length < 8)
            return;
        channel = Packet.byteArrayToInt_Little(data, 0);
        count = Packet.byteArrayToInt_Little(data, 4);
    }
}
