/*
 * Provides a fixed-size circular byte queue plus static helpers that move bytes in and out in
 * blocks. readIndex points at the oldest byte and writeIndex at the next free slot, both wrapping
 * modulo capacity, while count tracks how many bytes are stored. lock and unlock form a separate
 * cooperative mutex that the helpers take around block operations; put, take, peek and clear do
 * not take it themselves. FrameBuffer treats the content as 262-byte frames: checkHeader validates
 * the header, moveFrame copies a frame and skipToSync resynchronises.
 */
package app.util;

public class RingBuffer {
    private byte[] buffer;
    private int capacity;
    private int readIndex;
    private int writeIndex;
    private int count;
    private boolean locked = false;

    public RingBuffer(int capacity) {
        buffer = new byte[capacity];
        this.capacity = capacity;
        count = 0;
        readIndex = 0;
        writeIndex = 0;
    }

    /**
     * Refuses a write that would exactly fill the buffer as well as one that would exceed it. With
     * capacity 10 and 6 bytes stored, a write of 4 is refused while a write of 3 is accepted.
     */
    public boolean wouldOverflow(int size) { return count+size >= capacity; }

    public void put(byte data) {
        // A byte that does not fit is dropped silently.
        if (isFull()) return;
        buffer[writeIndex++] = data;
        writeIndex %= capacity;
        ++count;
    }

    public void clear() {
        count = 0;
        readIndex = 0;
        writeIndex = 0;
    }

    public boolean isEmpty() { return count==0; }

    public boolean isFull() {
        return count >= capacity;
    }

    public byte take() {
        if (isEmpty()) return 0;
        byte data = buffer[readIndex];
        buffer[readIndex] = 0;

        ++readIndex;
        readIndex %= capacity;
        --count;
        
        return data;
    }

    public byte peek(int index) {
        // The offset is measured from the oldest byte and bounded only by capacity, not by count,
        // so callers check size first, as checkHeader does.
        if (index < 0 || index >= capacity) return 0;
        return buffer[(readIndex + index) % capacity];
    }

    /**
     * Waits while another thread holds the flag; an interrupt during the wait escapes as
     * InterruptedException before the flag is taken.
     */
    public synchronized void lock() throws InterruptedException {
        while (locked) wait();
        locked = true;
    }

    public synchronized void unlock() {
        locked = false;
        // notify wakes one waiting thread, which rechecks the flag in its loop.
        notify();
    }

    public int size() { return count; }

    public static class BufferIo {
        public static boolean writeAll(byte[] data, RingBuffer r) {
            if (data==null || r==null)
                return false;

            return writeCount(data, r, data.length);
        }

        public static boolean writeCount(byte[] data, RingBuffer r, int count) {
            if (data==null          ||
                    r==null         ||
                    data.length<count ||
                    r.wouldOverflow(count))
            {
                return false;
            }

            int i;
            // If lock is interrupted, no byte is written and true is still returned.
            try {
                r.lock();
                for (i=0; i<count; ++i) r.put(data[i]);
                r.unlock();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        public static boolean readInto(RingBuffer r, byte[] result) {
            if (r==null || result==null) return false;

            int i;
            try {
                r.lock();
                // Takes exactly result.length bytes, and take returns 0 once the buffer is empty.
                // A 4-byte array read from a buffer holding 2 bytes therefore ends with two zeros.
                for (i=0; i<result.length; ++i) result[i] = r.take();
                r.unlock();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    public static class FrameBuffer {
        public static boolean writeFrame(byte[] data, RingBuffer r) {
            // Delegates with the fixed frame length of 262 bytes, so data must hold at least that
            // many.
            return writeBytes(data, r, 262);
        }

        public static boolean writeBytes(byte[] data, RingBuffer r, int count) {
            if (data==null          ||
                r==null         ||
                data.length<count ||
                r.wouldOverflow(count))
            {
                return false;
            }

            int i;
            try {
                r.lock();
                for (i=0; i<count; ++i) r.put(data[i]);
                r.unlock();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
        
        public static boolean readFrame(RingBuffer r, byte[] result) {
            if (r==null || result==null) return false;
            // A frame is read only when a whole one is buffered, so a short buffer keeps its
            // bytes.
            if (r.size() < 262 ||
                result.length < 262)
            {
                return false;
            }
            
            int i;
            try {
                r.lock();
                for (i=0; i<262; ++i) result[i] = r.take();
                r.unlock();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        public static void clearBuffer(RingBuffer r) {
            if (r==null) return;
            try {
                r.lock();
                r.clear();
                r.unlock();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Returns 0 for a valid header, 1 if a full frame is not buffered yet, 2 otherwise
        public static int checkHeader(RingBuffer r) {
            if (r == null)
                return 2;

            int count = r.size();
            if (count < 262)
                return 1;

            // Copy the frame header
            byte[] header = new byte[6];
            int i;
            boolean result = true;
            for (i=0; i < 6; ++i)
                header[i] = r.peek(i);

            // Start of Frame marker
            if (header[0] != 36)
            {
                result = false;
            }

            // Device address check
            if (!result || (header[2] & 0xFF) >= 240)
            {
                result = false;
            }

            // Both header failures give 2; 1 is returned only above, when fewer than 262 bytes are
            // stored.
            return !result ? 2
                : 0;
        }

        public static void moveFrame(RingBuffer src, RingBuffer dest) {
            if (src==null || dest==null) return;

            int i;
            try {
                dest.lock();
                // The frame is copied before it is removed, so src keeps it until dest has every
                // byte. Nothing moves unless dest has room for the whole frame. src size is not
                // checked here.
                if (dest.capacity - dest.size() < 262) {
                    dest.unlock();
                    return;
                }
                // src is peeked without its lock, so no other thread may change src between this
                // copy and the removal below.
                for (i=0; i < 262; ++i) dest.put(src.peek(i));
                dest.unlock();

                src.lock();
                for (i=0; i < 262; ++i) src.take();
                src.unlock();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public static void skipToSync(RingBuffer r) {
            if (r==null) return;
            try {
                r.lock();
                // Bytes are discarded until the buffer is empty or the first byte is the start
                // marker that checkHeader expects. The first byte always goes, so a frame with the
                // marker but a bad address is not found again.
                if (!r.isEmpty()) r.take();
                while (!r.isEmpty() && r.peek(0)!=36)
                    r.take();
                r.unlock();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
