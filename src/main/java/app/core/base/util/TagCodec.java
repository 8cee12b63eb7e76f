package app.core.base.util;

import java.util.UUID;

/**
 * What an ONVIF scan knows of a camera: its id, address, port and stream path ("tail"), the login
 * to use, and whether the camera answered with that login.
 */
public class TagCodec {

    public static class Entry {
        public UUID id;
        public String ip = "";
        public int port;
        public String tail = "";
        public String user = "";
        public String password = "";
        public boolean valid;

        public Entry(UUID id, String ip, int port, String tail) {
            this.id = id;
            this.ip = ip;
            this.port = port;
            this.tail = tail;
        }
    }
}
