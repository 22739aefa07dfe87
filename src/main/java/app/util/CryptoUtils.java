package app.util;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {

    public static String md5(InputStream inputStream) {
        String str = null;
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            byte[] bArr = new byte[8192];
            while (true) {
                int read = inputStream.read(bArr);
                if (read > 0) {
                    instance.update(bArr, 0, read);
                } else {
                    byte[] digest = instance.digest();
                    StringBuilder bld = new StringBuilder();
                    bld.append(String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0'));
                    str = bld.toString();
                    inputStream.close();
                    return str;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { inputStream.close(); } catch (Exception ignored) { }
            return str;
        }
    }

    public static String sha256(InputStream inputStream) {
        String str = null;
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            byte[] bArr = new byte[8192];
            while (true) {
                int read = inputStream.read(bArr);
                if (read > 0) {
                    instance.update(bArr, 0, read);
                } else {
                    byte[] digest = instance.digest();
                    StringBuilder bld = new StringBuilder();
                    bld.append(String.format("%64s", new BigInteger(1, digest).toString(16)).replace(' ', '0'));
                    str = bld.toString();
                    inputStream.close();
                    return str;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { inputStream.close(); } catch (Exception ignored) { }
            return str;
        }
    }

    public static byte[] aesEncrypt(byte[] bArr, byte[] bArr2, byte[] bArr3) {
        byte[] bArr4 = new byte[0];
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(bArr3);
            SecretKeySpec secretKeySpec = new SecretKeySpec(bArr2, "AES");
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            instance.init(1, secretKeySpec, ivParameterSpec);
            return instance.doFinal(bArr);
        } catch (Exception e) {
            e.printStackTrace();
            return bArr4;
        }
    }
}
