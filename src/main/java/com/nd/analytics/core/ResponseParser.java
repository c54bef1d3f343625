/*
 * Checks and splits a server answer; until parse succeeds, the getters return only 0 and null.
 */
package com.nd.analytics.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 解析服务器应答。格式（整数均为大字节序）：结果码(4) 长度(4) | UTF-8报文(长度)
 */
public class ResponseParser {
    private final byte[] data;
    private int resultCode;
    private String body;

    public ResponseParser(byte[] data) {
        this.data = data;
    }

    /**
     * @return 应答无法解析（过短或长度不符）时返回false
     */
    public boolean parse() {
        if (data == null || data.length < 8) {
            return false;
        }
        int length = ByteUtils.bytesToIntBE(Arrays.copyOfRange(data, 4, 8));
        // The declared length must match the rest of the answer exactly: a 13-byte answer is
        // accepted only when its length field is 5.
        if (length != data.length - 8) {
            return false;
        }
        resultCode = ByteUtils.bytesToIntBE(data);
        body = new String(data, 8, length, StandardCharsets.UTF_8);
        return true;
    }

    /**
     * @return 结果码，0表示接受
     */
    public int getResultCode() {
        return resultCode;
    }

    public String getBody() {
        return body;
    }
}
