/*
 * STAND-IN for the ONVIF camera scanner (README: Stand-ins). It sends nothing on the network: a
 * scan finds the cameras named by the system property onvif.cameras ("host:port/path,..."; by
 * default one at 127.0.0.1:8554/live; a path is kept without its leading "/"), each as its answer
 * to the probe, and completes when the probe's wait for answers is over. A camera becomes valid
 * once a login is set for it.
 */
package app.core.base.util;

import java.util.ArrayList;
import java.util.UUID;

public class KeyCodec {

    public interface ScanCallback {
        void onScanComplete();

        void onDeviceUpdate(UUID devId, boolean valid);
    }

    /** How long a scan's probe waits for the cameras' answers. */
    private static final long PROBE_WAIT_MS = 2000;

    private final ArrayList<TagCodec.Entry> devices = new ArrayList<>();
    private ScanCallback callback;
    private volatile boolean scanning;

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public synchronized void resetScan() {
        devices.clear();
    }

    public void startScan() {
        scanning = true;
        new Thread(() -> {
            long end = System.currentTimeMillis() + PROBE_WAIT_MS;
            for (String spec : System.getProperty("onvif.cameras", "127.0.0.1:8554/live").split(",")) {
                if (!scanning)
                    return;
                int slash = spec.indexOf('/'), colon = spec.indexOf(':');
                if (colon < 0 || slash < colon)
                    continue;
                TagCodec.Entry e = new TagCodec.Entry(UUID.nameUUIDFromBytes(spec.getBytes()), spec.substring(0, colon),
                        Integer.parseInt(spec.substring(colon + 1, slash)), spec.substring(slash + 1));
                synchronized (this) {
                    devices.add(e);
                }
                if (callback != null)
                    callback.onDeviceUpdate(e.id, e.valid);
            }
            while (scanning && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (!scanning)
                return;
            scanning = false;
            if (callback != null)
                callback.onScanComplete();
        }).start();
    }

    public void stopScan() {
        scanning = false;
    }

    public synchronized ArrayList<TagCodec.Entry> getDevices() {
        return new ArrayList<>(devices);
    }

    /** All cameras found, or with onlyValid only those with a login. */
    public synchronized ArrayList<TagCodec.Entry> getDevices(boolean onlyValid) {
        ArrayList<TagCodec.Entry> out = new ArrayList<>();
        for (TagCodec.Entry e : devices)
            if (!onlyValid || e.valid)
                out.add(e);
        return out;
    }

    public void setCredentials(UUID id, String user, String password) {
        TagCodec.Entry found = null;
        synchronized (this) {
            for (TagCodec.Entry e : devices)
                if (e.id.equals(id))
                    found = e;
        }
        if (found == null)
            return;
        found.user = user;
        found.password = password;
        found.valid = true;
        if (callback != null)
            callback.onDeviceUpdate(id, true);
    }
}
