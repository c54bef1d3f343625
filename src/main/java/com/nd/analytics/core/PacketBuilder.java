/*
 * Assembles the binary upload packet. Callers set the action, protocol version and JSON body, then
 * buildPacket encrypts the body with the app key. It writes the 16-byte header and the ciphertext,
 * then appends the signature that sign computes over everything written so far. Fields that were
 * never set stay 0 or null.
 */
package com.nd.analytics.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 组装上报数据包。格式（整数均为大字节序）：
 * <pre>
 * appId(4) action(4) protocolVersion(4) length(4) | 加密体(length) | 签名(32)
 * </pre>
 * 加密体为以appKey为密钥的3DES(CBC)加密的UTF-8报文；签名为前面全部字节接上appKey后的MD5（小写hex）。
 */
public class PacketBuilder {
    public static final int HEADER_SIZE = 16;
    public static final int SIGNATURE_SIZE = 32;

    private final int appId;
    private final String appKey;
    private int action;
    private int protocolVersion;
    private String body;

    public PacketBuilder(Context context, int appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * @return 数据包，加密失败时返回null
     */
    public byte[] buildPacket() {
        try {
            byte[] encrypted = new TripleDesCipher(appKey).encryptString(body);
            // Example: a body that encrypts to 24 bytes gives a length field of 24 and a packet of
            // 16 + 24 + 32 = 72 bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER_SIZE + encrypted.length + SIGNATURE_SIZE);
            out.write(ByteUtils.intToBytesBE(appId));
            out.write(ByteUtils.intToBytesBE(action));
            out.write(ByteUtils.intToBytesBE(protocolVersion));
            out.write(ByteUtils.intToBytesBE(encrypted.length));
            out.write(encrypted);
            // The signature covers the header and the ciphertext but not itself, and its 32 hex
            // characters are written as ASCII.
            out.write(sign(out.toByteArray(), appKey).getBytes(StandardCharsets.US_ASCII));
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 签名：signed接上appKey的UTF-8字节后的MD5
     */
    public static String sign(byte[] signed, String appKey) {
        // For 40 signed bytes and an 8-character ASCII key, 48 bytes are hashed, with the key
        // last.
        byte[] key = appKey.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[signed.length + key.length];
        System.arraycopy(signed, 0, data, 0, signed.length);
        System.arraycopy(key, 0, data, signed.length, key.length);
        return new Md5Hasher(data).md5Hex();
    }
}
