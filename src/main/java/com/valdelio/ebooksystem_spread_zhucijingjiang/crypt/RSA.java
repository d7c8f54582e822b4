/*
 * Turns a Base64 public key into an RSAPublicKey and encrypts text with it block by block,
 * returning one Base64 string. Every failure is printed and yields null.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.crypt;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with the server's public key.
 */
public class RSA {

    /** PKCS#1 v1.5 padding takes 11 bytes of every block. */
    private static final int PKCS1_PADDING_SIZE = 11;

    /**
     * Encrypts plain with an X.509 (SubjectPublicKeyInfo) public key.
     *
     * @param keyBody the Base64 body of the PEM, without the BEGIN/END lines; line breaks inside
     *                are allowed
     * @param plain   the text; its UTF-8 bytes are encrypted with RSA/ECB/PKCS1Padding in chunks
     *                of (key size in bytes - 11)
     * @return the cipher blocks joined and Base64 encoded without line breaks, or null on failure
     */
    public static String encryptByPublic(String keyBody, String plain) {
        if (keyBody == null || plain == null) {
            return null;
        }
        try {
            byte[] keyBytes = Base64.decode(keyBody, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // generatePublic throws for a key that is not X.509-encoded RSA; the catch then
            // returns null.
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // Rounds the modulus length up to whole bytes: a 2048-bit key gives 256, and a
            // 2047-bit key also gives 256.
            int keySizeBytes = (publicKey.getModulus().bitLength() + 7) / 8;
            int chunkSize = keySizeBytes - PKCS1_PADDING_SIZE;

            byte[] data = plain.getBytes("UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With a 2048-bit key (chunk 245), a 500-byte plain is sent as 245, 245 and 10 bytes,
            // giving three 256-byte blocks, 768 bytes before Base64. An empty plain writes no
            // block.
            for (int offset = 0; offset < data.length; offset += chunkSize) {
                int len = Math.min(chunkSize, data.length - offset);
                // doFinal resets the cipher to its initialized state, so the same instance
                // encrypts every chunk.
                out.write(cipher.doFinal(data, offset, len));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
