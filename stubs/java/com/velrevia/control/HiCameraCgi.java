/*
 * STAND-IN for the IP camera's own web page (README: Stand-ins): each simulated camera of the
 * stand-in HiCamera serves http://<its address>/cgi-bin/hi3510/param.cgi on port 80 of the
 * loopback address HiCamera.getAddr reports for it. A request must carry the camera's login
 * (Basic, user admin); cmd=settimerreboot sets the camera's timed reboot on or off from sr_enable,
 * the setting the timed-reboot screen reads back. It answers in plain text.
 */
package com.velrevia.control;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velrevia.tools.Packet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class HiCameraCgi {

    /** The get request of the timed-reboot setting (16 bytes, enable as the int at offset 0). */
    private static final String TIMER_REBOOT = "16754";

    static void start(HiCamera.Device d) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(d.address, 80), 0);
            server.createContext("/cgi-bin/hi3510/param.cgi", ex -> answer(d, ex));
            server.start();
        } catch (IOException e) {
            System.err.println("HiCamera " + d.uid + ": no web page on " + d.address + ":80: " + e);
        }
    }

    private static void answer(HiCamera.Device d, HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String login = auth == null || !auth.startsWith("Basic ") ? ""
                : new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String p : (query == null ? "" : query).split("&")) {
            String[] kv = p.replaceFirst("^\\??-?", "").split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        int code = 200;
        String body;
        if (!login.equals("admin:" + d.password)) {
            code = 401;
            body = "401 Unauthorized";
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"index.html\"");
        } else if ("settimerreboot".equals(params.get("cmd")) && params.containsKey("sr_enable")) {
            synchronized (d.settings) {
                byte[] kept = Arrays.copyOf(d.settings.getOrDefault(TIMER_REBOOT, new byte[16]), 16);
                System.arraycopy(Packet.intToByteArray_Little(Integer.parseInt(params.get("sr_enable"))), 0, kept, 0, 4);
                d.settings.put(TIMER_REBOOT, kept);
            }
            body = "[Succeed]set ok.\r\n";
        } else {
            body = "[Error]cmd error\r\n";
        }
        byte[] b = body.getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
