/*
 * Stream hashing and AES encryption helpers. md5 and sha256 read the stream in 8 KB blocks into a
 * MessageDigest and close it on success or failure. They return the digest as lowercase hex, or
 * null on error. aesEncrypt returns CBC ciphertext with PKCS5 padding, or an empty array on error.
 */
package app.util;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {

    public static String md5(InputStream inputStream) {
        String hex = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            while (true) {
                int read = inputStream.read(buffer);
                // A read returning 0 or -1 ends the loop and finalizes the digest.
                if (read > 0) {
                    md.update(buffer, 0, read);
                } else {
                    byte[] digest = md.digest();
                    StringBuilder bld = new StringBuilder();
                    // BigInteger drops leading zero bytes, so the hex is left-padded with spaces
                    // to 32 characters and the spaces are turned into zeros.
                    bld.append(String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0'));
                    hex = bld.toString();
                    inputStream.close();
                    return hex;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Closing here means the stream is closed in every case; a failure while closing is
            // ignored.
            try { inputStream.close(); } catch (Exception ignored) { }
            return hex;
        }
    }

    public static String sha256(InputStream inputStream) {
        String hex = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            while (true) {
                int read = inputStream.read(buffer);
                if (read > 0) {
                    md.update(buffer, 0, read);
                } else {
                    byte[] digest = md.digest();
                    StringBuilder bld = new StringBuilder();
                    // Same padding as md5, but to the 64 hex characters of a 256-bit digest.
                    bld.append(String.format("%64s", new BigInteger(1, digest).toString(16)).replace(' ', '0'));
                    hex = bld.toString();
                    inputStream.close();
                    return hex;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { inputStream.close(); } catch (Exception ignored) { }
            return hex;
        }
    }

    public static byte[] aesEncrypt(byte[] data, byte[] key, byte[] iv) {
        byte[] empty = new byte[0];
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            // The key length selects AES-128, 192 or 256; the iv must be 16 bytes, or init throws
            // and the empty array is returned.
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return empty;
        }
    }
}
