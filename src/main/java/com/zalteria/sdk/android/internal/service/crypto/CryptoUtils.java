/*
 * Provides MD5 hex hashing and a string-level AES round trip. encrypt turns a key string into a
 * 16-byte key with deriveKey, encrypts the message bytes in aesEncrypt and renders them as
 * uppercase hex with toHex, while decrypt reverses this through hexToBytes, deriveKey and
 * aesDecrypt. Both string entry points return an empty string on empty input or on any failure
 * instead of throwing, so a caller cannot tell a failure from an empty result.
 */
package com.zalteria.sdk.android.internal.service.crypto;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptoUtils
 */
public class CryptoUtils {

    private final static byte[] KEY= new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final String TAG = CryptoUtils.class.getSimpleName();;

    /**
     * To generate MD5 String.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            // getBytes uses the platform default charset, and a null s throws a
            // NullPointerException that the catch below does not handle.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The 0xFF mask keeps negative bytes positive and the loop pads single digits, so
                // byte 0x0A becomes "0a", giving 32 lowercase hex characters in all.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String encrypt(final String message, final String key) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }

        byte[] encrypted = null;
        try {
            encrypted = aesEncrypt(deriveKey(key.getBytes()), message.getBytes());
        } catch (Exception e) {
            return "";
        }

        return toHex(encrypted);
    }

    public static String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        }

        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }

        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        final String HEX = "0123456789ABCDEF";
        // The shift sign-extends negative bytes, so both nibbles are masked: byte -1 gives 15
        // twice, producing "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * Use AES-128 alogrithm to encrypToByte
     * @throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
     **/
    private static byte[] aesEncrypt(final byte[] aesKey, final byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
        // No mode or padding is named, so the provider's defaults apply, and aesDecrypt uses the
        // same name so the two stay compatible.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        byte[] encrypted = cipher.doFinal(clear);

        return encrypted;
    }

    public static String decrypt(String cipherString, String key) {
        if (TextUtils.isEmpty(cipherString)) {
            return "";
        }

        byte[] decrypted = null;
        try {
            decrypted = aesDecrypt(deriveKey(key.getBytes()), hexToBytes(cipherString));
        } catch (Exception e) {
            return "";
        }

        // Decodes with the default charset, matching the getBytes call in encrypt.
        return new String(decrypted);
    }

    public static byte[] hexToBytes(String str) {
        // An odd-length string drops its last character, so "ABC" gives the single byte 0xAB, and
        // "FF" parses to 255, which byteValue wraps to -1. Non-hex input throws
        // NumberFormatException, which decrypt catches.
        int len = str.length() / 2;
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            buffer[i] = Integer.valueOf(str.substring(i * 2, i * 2 + 2), 16).byteValue();
        }

        return buffer;
    }

    private static byte[] deriveKey(final byte[] password) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] hash = digest.digest(password);
        // MD5 output is 16 bytes, so the copy fills an AES-128 key exactly, and the same key
        // string always derives the same key, which lets decrypt undo encrypt.
        byte[] keyBytes = new byte[16];
        SecretKeySpec key = new SecretKeySpec(hash, "AES");
        byte[] raw = key.getEncoded();
        System.arraycopy(raw, 0, keyBytes, 0, 16);

        return keyBytes;
    }

    /**
     * Use AES-128 alogrithm to decrypToByte
     * @throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
     **/
    private static byte[] aesDecrypt(byte[] aesKey, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);

        return encrypted;
    }

}
