/*
 * Sends one request. The request encodes its packet, the packet is POSTed to the request's URL,
 * and the whole answer body goes to request.handleResponse, whose result is returned. Every
 * failure path returns false, and an opened connection is disconnected in the finally block.
 */
package com.nd.analytics.core;

import android.net.Proxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/**
 * 以HTTP POST发送请求的数据包并交由请求处理应答
 */
public final class HttpSender {
    private static final int TIMEOUT_MILLIS = 30000;

    private HttpSender() {
    }

    /**
     * @return 应答被接受时返回true；无数据包、连接失败、HTTP错误或IO错误时返回false
     */
    public static boolean send(BaseRequest request) {
        HttpURLConnection conn = null;
        try {
            byte[] packet = request.encodeRequest();
            if (packet == null) {
                return false;
            }
            URL url = new URL(request.buildUrl());
            // On a proxy network the Android default proxy host and port are used; otherwise
            // openConnection follows the JVM proxy properties, which is how the tests reach their
            // stub server.
            if (DeviceInfo.isProxyNetwork(AppConfig.appContext)) {
                // Fully qualified because the short name Proxy refers to the imported
                // android.net.Proxy.
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new InetSocketAddress(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // Both connecting and reading wait up to 30 seconds.
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The packet length is known up front, so the body streams with a fixed Content-Length
            // instead of being buffered.
            conn.setFixedLengthStreamingMode(packet.length);
            OutputStream out = conn.getOutputStream();
            out.write(packet);
            out.close();

            int status = conn.getResponseCode();
            // Any status other than 200 counts as failure, and the body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                DebugLog.debugLog("9Analytics", "Action " + request.getAction() + ", HTTP " + status);
                return false;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Reads at most 4096 bytes per call until end of stream, so a 10000-byte answer takes
            // at least three reads.
            while ((len = in.read(buf)) != -1) {
                answer.write(buf, 0, len);
            }
            in.close();
            return request.handleResponse(answer.toByteArray());
        } catch (Exception e) {
            DebugLog.debugLog("9Analytics", "Action " + request.getAction() + ", send error " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
