package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The encrypting side of {@link DecryptCipher}. getKey() returns the key text the cipher was made
 * from; the receiver passes it to getCipher(key, false) to read the fields back.
 */
public class EncryptCipher extends DecryptCipher {

    private EncryptCipher(String key, boolean encrypting) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        super(key, encrypting);
    }

    /**
     * A cipher for key: encrypting when encrypt is true, otherwise decrypting.
     */
    public static EncryptCipher getCipher(String key, boolean encrypt) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        if (key == null) {
            throw new InvalidKeyException("null key");
        }
        return new EncryptCipher(key, encrypt);
    }

    /**
     * Encrypts UTF-8 text to Base64 cipher text; null stays null.
     */
    public String encrypt(String plainText) throws BadPaddingException, IllegalBlockSizeException {
        if (plainText == null) {
            return null;
        }
        if (!encrypting) {
            throw new IllegalStateException("cipher was made for decryption");
        }
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String getKey() {
        return key;
    }
}
