/*
 * STAND-IN for the camera SDK's smart Wi-Fi setup (README: Stand-ins): no camera listens for the
 * broadcast, so it only records the network being sent until it is stopped.
 */
package com.velrevia.tools;

public class HiSmartWifiSet {
    private static volatile String sending;

    public static int HiStartSmartConnection(String ssid, String password, byte type) {
        sending = ssid;
        return 0;
    }

    public static int HiStopSmartConnection() {
        sending = null;
        return 0;
    }
}
