package utils;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECGenParameterSpec;

/**
 * Holds this device's key pair for the BLE status record. The pair is an EC P-256 key made once
 * per process; the status record carries the public half so a peer can authorize this device.
 */
public final class MimeTypeUtil {

    private static KeyPair keyPair;

    private MimeTypeUtil() {
    }

    /**
     * The public key as Base64 (no line breaks) of its X.509 encoding; null when the platform
     * cannot make EC keys.
     */
    public static synchronized String getPublicKey() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                keyPair = generator.generateKeyPair();
            } catch (NoSuchAlgorithmException | java.security.InvalidAlgorithmParameterException e) {
                return null;
            }
        }
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }
}
