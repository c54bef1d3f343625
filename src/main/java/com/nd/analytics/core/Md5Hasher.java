/*
 * Computes the MD5 digest of the byte array given at construction and returns it as 32 lowercase
 * hex characters. A new MessageDigest is made per call, so md5Hex can be repeated.
 */
package com.nd.analytics.core;

import java.security.MessageDigest;

/**
 * MD5签名计算类
 * 
 */
public class Md5Hasher {
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f' };
    private byte[] data = null;

    public Md5Hasher(byte[] dt) {
        data = dt;
    }

    /**
     * @return 输入数组的md5签名（hex格式），出错时返回null
     */
    public String md5Hex() {
        try {
            MessageDigest hasher = MessageDigest.getInstance("MD5");
            // A null array throws NullPointerException here, and the catch turns that into a null
            // result.
            hasher.update(data, 0, data.length);
            byte[] digestCode = hasher.digest();
            return new String(encodeHex(digestCode, HEX_DIGITS));
        } catch (Exception e) {
            return null;
        }
    }

    /** 将字节数组转hex格式 */
    protected static char[] encodeHex(byte[] data, char[] HEX_CHARS) {
        int l = data.length;
        char[] out = new char[l << 1];
        for (int i = 0, j = 0; i < l; i++) {
            // Two chars per byte, high nibble first. After masking with 0xF0, >>> 4 gives 0..15,
            // so byte -85 (0xAB) yields 'a', 'b'.
            out[j++] = HEX_CHARS[(0xF0 & data[i]) >>> 4];
            out[j++] = HEX_CHARS[0x0F & data[i]];
        }
        return out;
    }

}
