package app.human;

import com.velrevia.tools.Packet;

/**
 * One person found by the camera (20 bytes): id, then left, top, width and height in video
 * pixels.
 */
public class HumanRectData {
    public int id;
    public int rectLeft;
    public int rectTop;
    public int rectWidth;
    public int rectHeight;

    public HumanRectData(byte[] data) {
        id = Packet.byteArrayToInt_Little(data, 0);
        rectLeft = Packet.byteArrayToInt_Little(data, 4);
        rectTop = Packet.byteArrayToInt_Little(data, 8);
        rectWidth = Packet.byteArrayToInt_Little(data, 12);
        rectHeight = Packet.byteArrayToInt_Little(data, 16);
    }
}
