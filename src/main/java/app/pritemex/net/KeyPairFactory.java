package app.pritemex.net;

import android.util.Log;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the key pair of the registration CSR: RSA 1024, the size CertificateTask's CSR encoding is
 * written for.
 */
public class KeyPairFactory {

    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            Log.e("KeyPairFactory", "No RSA", e);
            // Returns null when RSA is unavailable, so callers must check before building the CSR.
            return null;
        }
    }
}
