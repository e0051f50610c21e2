/*
 * Reads an RSA private key from a PKCS#8 file and loads or saves a password-protected KeyStore at
 * a set path. loadPrivateKey uses the path passed to it, while the keystore methods use the path
 * and password given to the constructor and throw GogoLibraryException when either is null.
 * loadKeyStore uses the platform's default keystore type; saveKeyStore writes whatever store it is
 * given.
 */
package app.sip.util;

import com.solretra.gogosiplibrary.exceptions.GogoLibraryException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class KeyFileManager {

    public String filePath;
    public String password;

    public KeyFileManager(String path, String password) {
        this.filePath = path;
        this.password = password;
    }

    public final PrivateKey loadPrivateKey(String filePath) throws IOException, GeneralSecurityException {
        File file = new File(filePath);
        BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));

        // The buffer is sized from the file length, and all of the file's bytes are taken as the
        // encoded key, so the file must hold the binary PKCS#8 encoding, not text.
        byte[] keyData = new byte[(int) file.length()];
        stream.read(keyData);
        stream.close();

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyData);
        // An encoding that is invalid or not RSA makes generatePrivate throw
        // InvalidKeySpecException.
        KeyFactory factory = KeyFactory.getInstance("RSA");

        return factory.generatePrivate(keySpec);
    }

    public final KeyStore loadKeyStore() throws GogoLibraryException, IOException, GeneralSecurityException {
        if ((filePath == null) || (password == null)) {
            throw new GogoLibraryException("File path or password needs to be set before creating the keystore");
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream fileStream = new FileInputStream(filePath);
        // A wrong password or a damaged file makes load throw before the stream is closed.
        keyStore.load(fileStream, password.toCharArray());
        fileStream.close();

        return keyStore;
    }

    public final void saveKeyStore(KeyStore keyStore) throws GogoLibraryException, IOException, GeneralSecurityException {
        if ((filePath == null) || (password == null)) {
            throw new GogoLibraryException("File path or password needs to be set before writing to the keystore");
        }

        // The stream is closed in finally, so it is also closed when store throws. The file is
        // truncated as soon as it is opened, before store runs.
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(filePath);
            keyStore.store(stream, password.toCharArray());
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
