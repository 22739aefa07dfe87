package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC cipher for the short text fields sent over BLE. Key and IV come from the SHA-256
 * of the key text (first and second half), so both sides that know the key text get the same
 * cipher. Cipher text travels as Base64 without line breaks. Instances come from
 * {@link EncryptCipher#getCipher(String, boolean)}; this type only decrypts.
 */
public class DecryptCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    protected final String key;
    protected final boolean encrypting;
    protected final Cipher cipher;

    DecryptCipher(String key, boolean encrypting) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        this.key = key;
        this.encrypting = encrypting;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(digest, 0, keyBytes, 0, 16);
        System.arraycopy(digest, 16, iv, 0, 16);
        this.cipher = Cipher.getInstance(TRANSFORMATION);
        this.cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
    }

    /**
     * Decrypts Base64 cipher text back to the UTF-8 text; null stays null.
     */
    public String decrypt(String cipherText) throws BadPaddingException, IllegalBlockSizeException {
        if (cipherText == null) {
            return null;
        }
        if (encrypting) {
            throw new IllegalStateException("cipher was made for encryption");
        }
        byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
