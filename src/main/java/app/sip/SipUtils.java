package app.sip;

import android.content.Context;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import app.sip.util.PrefsEditor;

/**
 * The SIP credentials of one registration mode (1 registered user, 2 BVT, 3 PBX extension), and the
 * encodings they need.
 */
public class SipUtils {

    /** How many extensions have been given up on, counted from the one the phone's address picks. */
    public static int extensionOffset = 0;

    public final int mode;
    public final Context context;
    public final PrefsEditor prefs;
    public String username;
    public String password;

    public SipUtils(int mode, Context context) {
        this.mode = mode;
        this.context = context;
        this.prefs = new PrefsEditor(context);
    }

    /** The on-board PBX's free extensions, as AMP reported them (a list such as "[201,202]" or "201,202"). */
    public String[] getExtensions() {
        // Strips brackets, quotes and whitespace, so "[\"201\", \"202\"]" becomes "201,202" and
        // then {"201","202"}.
        String list = prefs.preferences.getString("PBXAvailableExtensions", "").replaceAll("[\\[\\]\"\\s]", "");
        // An empty list gives a zero-length array; "".split(",") would give one empty entry.
        return list.isEmpty() ? new String[0] : list.split(",");
    }

    /** The current extension did not register: the next registration takes the next one. */
    public void rotateExtension() {
        // The offset is static, so every SipUtils instance shares it for the life of the process.
        // This class never resets it.
        extensionOffset++;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masks to 0..255 so that each byte gives exactly two digits. For example, (byte) -1
            // gives "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static String certificateToPem(X509Certificate certificate) {
        try {
            return pem("CERTIFICATE", certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            // Rethrown unchecked, so callers need no catch for a certificate that cannot be
            // encoded.
            throw new IllegalArgumentException(e);
        }
    }

    public static String privateKeyToPem(PrivateKey key) {
        return pem("PRIVATE KEY", key.getEncoded());
    }

    private static String pem(String type, byte[] der) {
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the END line
        // starts on a line of its own.
        return "-----BEGIN " + type + "-----\n" + Base64.encodeToString(der, Base64.DEFAULT)
                + "-----END " + type + "-----\n";
    }
}
