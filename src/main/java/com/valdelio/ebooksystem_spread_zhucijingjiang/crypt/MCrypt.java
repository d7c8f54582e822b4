/*
 * Rebuilds an AES/CBC/NoPadding Cipher from the key and IV strings on every encrypt or decrypt, so
 * calls share no cipher state. encrypt pads by hand, decrypt goes through hexToBytes, and
 * bytesToHex also serves MD5.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.crypt;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * mcrypt-style AES: AES/CBC/NoPadding with zero-byte padding.
 * - The key is the bytes of the key string (32 characters, so AES-256).
 * - The IV is the first 16 bytes of the IV string.
 * - encrypt pads the UTF-8 text with 0 bytes up to a multiple of 16.
 * - decrypt takes hex text and returns the plain bytes with the 0 padding still on; callers
 *   remove it (String.trim()).
 * Uses only java/javax classes, so the stand-in server can run it outside Android.
 */
public class MCrypt {

    private static final int BLOCK_SIZE = 16;

    private String secretKey = null;
    private String iv = null;

    public MCrypt() {
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public byte[] encrypt(String text) throws Exception {
        byte[] plain = text.getBytes("UTF-8");
        // Rounds up to a whole block: 20 bytes become 32, 16 stay 16 with no extra block, and 0
        // stay 0.
        int paddedLength = ((plain.length + BLOCK_SIZE - 1) / BLOCK_SIZE) * BLOCK_SIZE;
        byte[] padded = new byte[paddedLength];
        System.arraycopy(plain, 0, padded, 0, plain.length);

        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
        return cipher.doFinal(padded);
    }

    public byte[] decrypt(String hexCipher) throws Exception {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
        // The hex must decode to a multiple of 16 bytes, because NoPadding rejects partial blocks;
        // a non-hex pair throws NumberFormatException.
        return cipher.doFinal(hexToBytes(hexCipher));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift drops the sign extension: byte 0xA3 gives 0xA and 0x3,
            // written in lower case as "a3".
            sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
            sb.append(Character.forDigit(b & 0x0f, 16));
        }
        return sb.toString();
    }

    private Cipher getCipher(int mode) throws Exception {
        if (secretKey == null || iv == null) {
            throw new Exception("Key or iv not set");
        }
        byte[] ivBytes = new byte[BLOCK_SIZE];
        byte[] ivSource = iv.getBytes("UTF-8");
        // A shorter IV leaves the remaining bytes zero; a longer one is cut to 16 bytes.
        System.arraycopy(ivSource, 0, ivBytes, 0, Math.min(ivSource.length, BLOCK_SIZE));

        // The key bytes are used as they are, so their UTF-8 length must be 16, 24 or 32, or init
        // throws.
        SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, keySpec, new IvParameterSpec(ivBytes));
        return cipher;
    }

    private static byte[] hexToBytes(String str) {
        // Two characters per byte; with an odd length the last character is not read.
        int len = str.length() / 2;
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return buffer;
    }
}
