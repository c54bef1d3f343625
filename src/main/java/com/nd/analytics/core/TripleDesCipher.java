/*
 * Wraps 3DES in CBC mode with PKCS7 padding around a single SecretKey. The no-arg constructor
 * generates a random key. The byte and string constructors zero-pad the given key to 24 bytes and
 * build it through SecretKeyFactory. encrypt and decrypt take the IV from the first 8 bytes of the
 * key's encoded form, while the WithIv variants take it from a caller array. Key setup errors are
 * printed and swallowed, leaving secretKey null so later calls throw NullPointerException.
 */
package com.nd.analytics.core;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 
 * {@link TripleDesCipher}为3DES（CBC模式）加解密工具, IV取自密钥的前8个字节
 */
public class TripleDesCipher {

    /* Cipher variables */
    private SecretKey secretKey;
    /**
     * Set only by initKey; the generated-key constructor leaves both fields null.
     */
    private KeySpec keySpec;
    private SecretKeyFactory keyFactory;

    /* Cipher transform used */
    private String transformation = "DESede/CBC/PKCS7Padding";

    /**
     * Used to convert keys, plaintext and decrypted text between strings and bytes. Field
     * initializers run before constructor bodies, so the String constructor already sees utf-8.
     * setEncoding afterwards does not change an existing key.
     */
    private String encoding = "utf-8";

    public TripleDesCipher() {
        try {
            // If DESede is unavailable, the exception is printed and secretKey stays null.
            KeyGenerator keyGen = KeyGenerator.getInstance("DESede");
            secretKey = keyGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param keyBytes
     *            use the given secret key.
     */
    public TripleDesCipher(byte[] keyBytes) {
        initKey(keyBytes);
    }

    public TripleDesCipher(String keyString) {
        try {
            // Key bytes use the encoding field, so a multi-byte character counts as several key
            // bytes toward the 24.
            initKey(keyString.getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param keyBytes
     *            user-specified key
     */
    private void initKey(byte[] keyBytes) {
        try {
            keyFactory = SecretKeyFactory.getInstance("DESede");
            // DESedeKeySpec reads the first 24 bytes. Keys of 24 bytes or more pass padKey
            // unchanged, and bytes after the 24th are ignored.
            keySpec = new DESedeKeySpec(padKey(keyBytes));
            secretKey = keyFactory.generateSecret(keySpec);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /** 不足24字节的密钥在末尾补0 */
    private byte[] padKey(byte[] keyBytes) {
        int keySize = 24;
        int amtLength = keyBytes.length;

        // Pads only short keys: a 16-byte key becomes those 16 bytes followed by 8 zero bytes.
        if (amtLength < keySize) {
            byte[] bTmp = new byte[keySize];
            byte[] bTmp2 = new byte[keySize - amtLength];

            for (int i = 0; i < (keySize - amtLength); i++) {
                bTmp2[i] = 0;
            }

            System.arraycopy(keyBytes, 0, bTmp, 0, amtLength);
            System.arraycopy(bTmp2, 0, bTmp, amtLength, keySize - amtLength);
            keyBytes = bTmp;
        }
        return keyBytes;
    }

    /**
     * @param inputBytes
     *            plain data
     * @return the encrypted bytes
     */
    public byte[] encrypt(byte[] inputBytes) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException, Exception {
        // The IV is derived from the same key bytes in encrypt and decrypt, so both sides of one
        // instance agree on it without storing it.
        IvParameterSpec iv = buildIv(secretKey.getEncoded());
        // A Cipher is created per call, so no cipher state carries over between calls on one
        // instance.
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        return cipher.doFinal(inputBytes);
    }

    public byte[] encryptString(String input) throws InvalidKeyException, NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, Exception {
        // Encodes with the current encoding; decryptToString must use the same one to get the text
        // back.
        return encrypt(input.getBytes(encoding));
    }

    /**
     * @param bKey
     *            key bytes
     * @return IV made of the first 8 bytes of the key
     */
    private static IvParameterSpec buildIv(byte[] bKey) {
        byte[] b = new byte[8];

        // Copies exactly 8 bytes, the DES block size. An array shorter than 8 throws
        // ArrayIndexOutOfBoundsException, and longer ones contribute only their first 8 bytes.
        System.arraycopy(bKey, 0, b, 0, 8);
        return new IvParameterSpec(b);
    }

    /**
     * @param b
     *            encrypted data
     * @return decrypted data
     * @throws Exception
     */
    public byte[] decrypt(byte[] b) throws Exception {
        IvParameterSpec iv = buildIv(secretKey.getEncoded());

        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        return cipher.doFinal(b);
    }

    public String decryptToString(byte[] data) throws Exception {
        byte[] b1 = decrypt(data);
        // Bad padding or a wrong key surfaces as an exception from decrypt before any decoding
        // happens.
        return new String(b1, encoding);
    }

    public byte[] getKeyBytes() {
        return secretKey.getEncoded();
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public byte[] encryptWithIv(byte[] bIvKey, byte[] bPlain) throws InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException {
        // Only the IV comes from bIvKey; the key is still this instance's secretKey. decryptWithIv
        // needs the same 8 leading bytes to reverse this.
        IvParameterSpec iv = buildIv(bIvKey);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        return cipher.doFinal(bPlain);
    }

    public byte[] decryptWithIv(byte[] bIvKey, byte[] bEncrypted, int offset, int len) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec iv = buildIv(bIvKey);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        // Only len bytes starting at offset are decrypted, so a buffer carrying other data can be
        // passed without copying.
        return cipher.doFinal(bEncrypted, offset, len);
    }
}
