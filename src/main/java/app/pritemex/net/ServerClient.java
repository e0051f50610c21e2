/*
 * Builds the URLs of the three registration services and POSTs JSON bodies to them over HTTPS. The
 * TLS connection trusts a key store that holds only the two certificates loaded from the CertIds
 * raw resources. post builds that trust context anew for each request, sends the body and returns
 * the response text. Callers get null both for a non-200 status and for any exception.
 * getSubscriberIdentity returns a new random UUID on each call, so the caller must keep the value
 * it gets.
 */
package app.pritemex.net;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.pritemex.CertIds;

/**
 * HTTPS client of the registration server. It trusts the registration CA certificates that the
 * app ships (CertIds).
 */
public class ServerClient {

    public static final String TAG = ServerClient.class.getSimpleName();
    /** The path of each service: 0 CHello, 1 Rendezvous, 2 CSR. */
    public static final String[] SERVICE_PATHS = {"/registration/chello", "/registration/rendezvous", "/registration/csr"};

    public final Context context;

    public ServerClient(Context context) {
        this.context = context;
    }

    public static URL buildUrl(int service, String subscriberIdentity, String host) {
        try {
            return new URL("https://" + host + SERVICE_PATHS[service]);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A new identity for this phone's registration; it becomes the SIP user name. */
    public static String getSubscriberIdentity() {
        // Each call yields a different identity, so calling it twice gives two identities.
        return generateUuid();
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /** POSTs the JSON body; returns the response body, or null on any failure. */
    public String post(URL url, String jsonBody) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            // Only server chains that lead to the two shipped certificates pass; the system CAs
            // are not in this trust store.
            connection.setSSLSocketFactory(trustedContext().getSocketFactory());
            // Ten seconds to connect and ten seconds for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes("UTF-8"));
            }
            // Any status but 200 gives null, the same as a failure, including other 2xx codes such
            // as 201.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Request to " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early return on a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private SSLContext trustedContext() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null makes an empty store, so only the entries added below are trusted.
        trusted.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        int[] certificates = {CertIds.currentCert, CertIds.wildcardCert};
        for (int i = 0; i < certificates.length; i++) {
            try (InputStream in = context.getResources().openRawResource(certificates[i])) {
                Certificate certificate = factory.generateCertificate(in);
                // The aliases are distinct, "ca0" and "ca1", so the second certificate does not
                // replace the first.
                trusted.setCertificateEntry("ca" + i, certificate);
            }
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own.
        sslContext.init(null, trust.getTrustManagers(), null);
        return sslContext;
    }
}
