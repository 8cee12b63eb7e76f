/*
 * Collects downloaded bytes in a 512 KiB buffer and splits them into frames, each a 16-byte
 * HI_P2P_S_AVFrame header plus its payload. writeBuffer appends bytes, and readBuffer parses the
 * frame that starts at startPos. When that frame is only partly present, readBuffer moves the
 * leftover bytes to the front of the buffer. Every method locks the instance.
 */
package com.velrevia.data;

import com.velrevia.base.HiLog;
import com.velrevia.content.VelreViaDefines;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DownloadBuffer {
    private int tempBufferLen = 512 * 1024;
    private ByteBuffer tempBuf = ByteBuffer.allocate(tempBufferLen);
    /**
     * Offset of the next unread frame header in tempBuf.
     */
    int startPos = 0;
    /**
     * End of valid data, set by the three-argument writeBuffer and by compaction in readBuffer.
     */
    int realLen = 0;
    private byte[] temp = new byte[tempBufferLen];

    public synchronized void init() {
    }

    public synchronized int getPosition() {
        return tempBuf.position();
    }

    public synchronized int getSize() {
        return tempBuf.capacity();
    }

    public synchronized int writeBuffer(byte[] data, int len) {
        tempBuf.put(data, 0, len);
        return tempBuf.position();
    }

    public synchronized int writeBuffer(byte[] data, int offset, int len) {
        HiLog.i("put len:" + tempBuf.position() + "   c:" + tempBuf.capacity() + "   len:" + len, 1, 0);
        tempBuf.put(data, offset, len);
        realLen = tempBuf.position();
        return tempBuf.position();
    }

    /**
     * Returns false when a whole frame was copied into out, with its total length in len[0].
     * Returns true when more data is needed or the header is rejected.
     */
    public synchronized boolean readBuffer(byte[] out, int[] len) {
        ((Buffer) tempBuf).position(startPos);
        byte[] temp1 = new byte[16];
        tempBuf.get(temp1, 0, 16);
        startPos = startPos + 16;
        VelreViaDefines.HI_P2P_S_AVFrame headtemp = new VelreViaDefines.HI_P2P_S_AVFrame(temp1);
        HiLog.v(" startPos:" + startPos + "  capacity:" + tempBuf.capacity() + "  limit:" + tempBuf.limit(), 1, 0);
        boolean validLen = headtemp.u32AVFrameLen >= 0
                && headtemp.u32AVFrameLen <= temp.length
                && out != null && headtemp.u32AVFrameLen <= out.length - 16;
        if ((headtemp.u32AVFrameFlag == 1180063816 || headtemp.u32AVFrameFlag == 1178687560) && validLen) {
            System.arraycopy(temp1, 0, out, 0, 16);
            // Example: the header is at 1000 with length 800, so startPos is 1016, and realLen is
            // 1500. Since 1816 exceeds 1500, the 500 bytes from offset 1000 move to offset 0 and
            // realLen becomes 500.
            if (startPos + headtemp.u32AVFrameLen > realLen) {
                // Incomplete frame: move the remaining bytes to the start of the buffer
                ((Buffer) tempBuf).position(tempBuf.position() - 16);
                int len2 = realLen - tempBuf.position();
                tempBuf.get(temp, 0, len2);
                ((Buffer) tempBuf).position(0);
                tempBuf.put(temp, 0, len2);
                realLen = len2;
                startPos = 0;
                return true;
            }
            tempBuf.get(temp, 0, headtemp.u32AVFrameLen);
            System.arraycopy(temp, 0, out, 16, headtemp.u32AVFrameLen);
            // Reading a 1000-byte frame from offset 0 gives len[0] 1016 and leaves startPos at
            // 1016.
            len[0] = headtemp.u32AVFrameLen + 16;
            startPos += headtemp.u32AVFrameLen;
            return false;
        } else {
            ((Buffer) tempBuf).position(tempBuf.position() - 16);
            startPos = startPos - 16;
            return true;
        }
    }
}
