/*
 * Stand-in for the analytics server, which can't be had here. It runs on this machine and serves
 * both report URLs (AppConfig.appUseUrl, AppConfig.funcStaticUrl): the JVM's proxy setting
 * (http.proxyHost, http.proxyPort) points the library at it, so requests come with an absolute
 * URL as their target. It decodes each packet in PacketBuilder's format, refuses (result code 1) a
 * packet that doesn't decode or whose signature doesn't match its app key, prints each accepted
 * report, and answers a login with the config given at its start.
 */
package com.nd.analytics.stub;

import com.nd.analytics.core.AppConfig;
import com.nd.analytics.core.ByteUtils;
import com.nd.analytics.core.LoginUploadTask;
import com.nd.analytics.core.PacketBuilder;
import com.nd.analytics.core.TripleDesCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalyticsServerStub {

    /** An accepted report: the URL it was sent to, its action and its decoded body. */
    public static final class Report {
        public final String url;
        public final int action;
        public final String body;

        Report(String url, int action, String body) {
            this.url = url;
            this.action = action;
            this.body = body;
        }

        @Override
        public String toString() {
            return url + " " + body;
        }
    }

    private final String appKey;
    private final String config;
    private final List<Report> received = new ArrayList<Report>();
    private HttpServer server;

    /**
     * @param config the login answer, as {@link #config} makes it
     */
    public AnalyticsServerStub(String appKey, String config) {
        this.appKey = appKey;
        this.config = config;
    }

    public static String config(int revision, int policy, int interval, int switches, boolean wifiOnly,
            long delay) {
        return "{\"revision\":" + revision + ",\"policy\":" + policy + ",\"interval\":" + interval
                + ",\"switches\":" + switches + ",\"wifiOnly\":" + wifiOnly + ",\"delay\":" + delay + "}";
    }

    /** Starts on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Report> received() {
        return new ArrayList<Report>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] packet = exchange.getRequestBody().readAllBytes();
        String url = exchange.getRequestURI().toString();
        String body = decode(packet, appKey);
        byte[] answer;
        if (body == null) {
            System.out.println("[stand-in] refused " + url);
            answer = answer(1, "");
        } else {
            int action = ByteUtils.bytesToIntBE(Arrays.copyOfRange(packet, 4, 8));
            Report report = new Report(url, action, body);
            synchronized (this) {
                received.add(report);
            }
            System.out.println("[stand-in] " + report);
            answer = answer(0, action == LoginUploadTask.ACTION_LOGIN ? config : "");
        }
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** The packet's body, or null when it doesn't decode or its signature doesn't match. */
    static String decode(byte[] packet, String appKey) {
        int head = PacketBuilder.HEADER_SIZE;
        if (packet.length < head + PacketBuilder.SIGNATURE_SIZE) {
            return null;
        }
        int length = ByteUtils.bytesToIntBE(Arrays.copyOfRange(packet, 12, 16));
        if (length < 0 || length != packet.length - head - PacketBuilder.SIGNATURE_SIZE) {
            return null;
        }
        String signature = new String(packet, head + length, PacketBuilder.SIGNATURE_SIZE, StandardCharsets.US_ASCII);
        if (!signature.equals(PacketBuilder.sign(Arrays.copyOf(packet, head + length), appKey))) {
            return null;
        }
        try {
            return new TripleDesCipher(appKey).decryptToString(Arrays.copyOfRange(packet, head, head + length));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] answer(int code, String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        byte[] answer = new byte[8 + text.length];
        System.arraycopy(ByteUtils.intToBytesBE(code), 0, answer, 0, 4);
        System.arraycopy(ByteUtils.intToBytesBE(text.length), 0, answer, 4, 4);
        System.arraycopy(text, 0, answer, 8, text.length);
        return answer;
    }

    /**
     * Options: --port (8765), --app-key (required), --revision (1), --policy (0), --interval in
     * minutes (1440), --switches (7: events, sessions, errors), --wifi-only (false), --delay in
     * seconds (0).
     */
    public static void main(String[] args) throws Exception {
        // A plain JVM has no PKCS7Padding: BouncyCastle gives it.
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        int port = 8765;
        String key = null;
        int revision = 1;
        int policy = 0;
        int interval = 1440;
        int switches = 7;
        boolean wifiOnly = false;
        long delay = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
            case "--port": port = Integer.parseInt(value); break;
            case "--app-key": key = value; break;
            case "--revision": revision = Integer.parseInt(value); break;
            case "--policy": policy = Integer.parseInt(value); break;
            case "--interval": interval = Integer.parseInt(value); break;
            case "--switches": switches = Integer.parseInt(value); break;
            case "--wifi-only": wifiOnly = Boolean.parseBoolean(value); break;
            case "--delay": delay = Long.parseLong(value); break;
            default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (key == null) {
            throw new IllegalArgumentException("--app-key is required");
        }
        AnalyticsServerStub stub = new AnalyticsServerStub(key, config(revision, policy, interval, switches, wifiOnly, delay));
        System.out.println("[stand-in] listening on 127.0.0.1:" + stub.start(port) + " for " + AppConfig.appUseUrl
                + " and " + AppConfig.funcStaticUrl);
    }
}
