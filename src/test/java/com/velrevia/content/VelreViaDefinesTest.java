package com.velrevia.content;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VelreViaDefinesTest {

    /** The playback screens send a time range and read recordings back in these layouts. */
    @Test
    public void recordingTimesSurviveTheirByteLayouts() {
        long start = 1765791000000L, end = start + 95_000L;   // whole seconds
        VelreViaDefines.HI_P2P_S_PB_LIST_REQ req = new VelreViaDefines.HI_P2P_S_PB_LIST_REQ(
                VelreViaDefines.HI_P2P_S_PB_LIST_REQ.parseContent(0, start, end, (byte) 0, 1));
        assertEquals(start, req.sStartTime.getTimeInMillis2());
        assertEquals(end, req.sEndTime.getTimeInMillis2());
        assertEquals(1, req.u32SendCount);

        byte[] file = VelreViaDefines.HI_P2P_FILE_INFO.parseContent(
                new VelreViaDefines.STimeDay(start), new VelreViaDefines.STimeDay(end), 1, 4242);
        assertEquals(VelreViaDefines.HI_P2P_FILE_INFO.sizeof(), file.length);
        VelreViaDefines.HI_P2P_FILE_INFO info = new VelreViaDefines.HI_P2P_FILE_INFO(file);
        assertEquals(start, info.sStartTime.getTimeInMillis2());
        assertEquals(end, info.sEndTime.getTimeInMillis2());
        assertEquals(1, info.EventType);
        assertEquals(4242, info.u32size);
    }
}
