// Replacement of the registration server (not reachable here): it answers the app's CHello,
// Rendezvous and CSR requests, and signs the CSR with its own CA (stubs/servers/resources/ca.*).
// What it answers is set by the run: helloStatus 0 answers SUCCESS, another code answers a failure
// with that StatusCode.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RegistrationServer implements HttpHandler {

    public static int helloStatus;
    public static String psn = "15550100";
    public static String msisdn = "15550123";
    /** The requests received, as JSON, in order. */
    public static final List<JSONObject> requests = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            JSONObject answer;
            if (request.has("CHelloRequest")) {
                answer = helloStatus == 0
                        ? status("SUCCESS").put("TK_A", UUID.randomUUID().toString()).put("TK_B", "b7c9a1").put("PSN", psn)
                        : status("FAILURE").put("StatusCode", String.valueOf(helloStatus)).put("Reason", "refused");
                answer = new JSONObject().put("CHelloResponse", answer);
            } else if (request.has("RendezvousRequest")) {
                answer = new JSONObject().put("RendezvousResponse", status("SUCCESS").put("MSISDN", msisdn));
            } else {
                byte[] csr = Base64.getDecoder().decode(request.getJSONObject("CSRRequest").getString("CSR"));
                answer = new JSONObject().put("CSRResponse",
                        status("SUCCESS").put("SignedCert", Base64.getEncoder().encodeToString(sign(csr))));
            }
            Servers.reply(exchange, 200, answer.toString());
        } catch (Exception e) {
            Servers.reply(exchange, 400, e.toString());
        }
    }

    private static JSONObject status(String status) throws Exception {
        return new JSONObject().put("Status", status);
    }

    /** Signs the certification request with the CA: a certificate for the CSR's subject and key. */
    public static byte[] sign(byte[] csrDer) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(csrDer);
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(RegistrationServer.class.getResourceAsStream("/ca.pem"));
        PrivateKey caKey;
        try (PEMParser parser = new PEMParser(new InputStreamReader(RegistrationServer.class.getResourceAsStream("/ca.key")))) {
            Object key = parser.readObject();
            caKey = key instanceof PEMKeyPair ? new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) key).getPrivate()
                    : new JcaPEMKeyConverter().getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) key);
        }
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                new JcaX509CertificateHolder(ca).getSubject(), BigInteger.valueOf(now), new Date(now - 60000),
                new Date(now + 365L * 24 * 3600 * 1000), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
    }
}
