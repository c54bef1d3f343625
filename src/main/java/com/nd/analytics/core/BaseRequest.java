/*
 * Base class for one protocol request. Subclasses set baseUrl, action and protocolVersion, add
 * query parameters and supply the body through buildBody. encodeRequest packs that body with a
 * PacketBuilder, and buildUrl appends the parameters as an encoded query string. handleResponse
 * parses a reply with a new ResponseParser, rejects a nonzero result code and hands the body to
 * onReceived. getResultCode reads the parser from the last parse, so it is valid only after
 * handleResponse has parsed something.
 */
package com.nd.analytics.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class BaseRequest {

    /**
     * A HashMap, so buildUrl emits entries in hash order, not insertion order. Adding the same key
     * twice keeps the last value.
     */
    protected Map<String, String> params = new HashMap<String, String>(5);

    protected String baseUrl;
    private PacketBuilder packetBuilder;
    private ResponseParser parser;
    protected int action;
    protected int protocolVersion;

    public BaseRequest(Context context) {
        // AppConfig.appId and appKey are read once here. A request built before initialize sets
        // them gets whatever AppConfig holds at that moment.
        packetBuilder = new PacketBuilder(context, AppConfig.appId, AppConfig.appKey);
    }

    protected abstract String buildBody();

    protected void onReceived(String responseData) {
    }

    public byte[] encodeRequest() {
        return encodeBody(buildBody());
    }

    protected byte[] encodeBody(String body) {
        // A null body from buildBody yields no packet. encodeRequest then returns null without
        // touching the builder.
        if (body == null) {
            return null;
        }
        // action and protocolVersion are pushed on every encode, so values a subclass sets after
        // construction still take effect.
        packetBuilder.setAction(action);
        packetBuilder.setProtocolVersion(protocolVersion);
        packetBuilder.setBody(body);
        return packetBuilder.buildPacket();
    }

    public boolean handleResponse(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        if (parseResponse(bytes)) {
            int state = getResultCode();
            // Any nonzero result code counts as failure: it is logged and onReceived is skipped.
            if (state != 0) {
                Log.d("9Analytics",
                        String.format("Action %d, Protocol action error %d", action, state));
                return false;
            }
            DebugLog.debugLog("9Analytics", String.format("Action %d, Protocol action error %d", action, state));
            String data = getReceivedData();
            if (!TextUtils.isEmpty(data)) {
                DebugLog.debugLog("9Analytics", String.format("Action %d, Receive %s", action, data));
            }
            // Called even when the body is null or empty, so overrides must handle both.
            onReceived(data);
            return true;
        } else {
            Log.d("9Analytics", String.format("Action %d, Protocol decode error", action));
        }
        return false;
    }

    private boolean parseResponse(byte[] responseData) {
        // A fresh parser is made per response. getResultCode and getReceivedData read this field,
        // so they throw NullPointerException before the first parse.
        parser = new ResponseParser(responseData);
        return parser.parse();
    }

    protected int getResultCode() {
        return parser.getResultCode();
    }

    public int getAction() {
        return action;
    }

    private String getReceivedData() {
        return parser.getBody();
    }

    protected void addParam(String key, String value) {
        params.put(key, value);
    }

    public String buildUrl() {
        StringBuilder sb = new StringBuilder(baseUrl);
        if (null != params && params.size() > 0) {
            sb.append("?");
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            int num = 0;
            for (Map.Entry<String, String> entry : entrySet) {
                try {
                    // num++ >= 1 puts "&" before every entry but the first. Only values are
                    // URL-encoded, not keys. For example, {a=1, b=x y} gives baseUrl?a=1&b=x+y, in
                    // HashMap order.
                    if (num++ >= 1) {
                        sb.append("&");
                    }
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
