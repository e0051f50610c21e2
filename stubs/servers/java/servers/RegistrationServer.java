// Replacement of the registration server (not reachable here). It answers the app's CHello,
// Rendezvous and CSR requests from what they carry: a carrier it supports (MCC+MNC in
// supportedCarriers, 409 otherwise) and an identifiable subscriber (IMSI, 403 otherwise) get tokens;
// the Rendezvous succeeds once the phone network has handed over the SMS with TK_A (receiveSms),
// and its MSISDN is that SMS's sender; the CSR of that subscriber is signed with the server's own CA
// (stubs/servers/resources/ca.*).
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationServer implements HttpHandler {

    public static final Set<String> supportedCarriers = new HashSet<>(Collections.singleton("310260"));
    public static String psn = "15550100";
    /** How long a Rendezvous waits for the registration SMS. */
    public static long smsWaitMillis = 15000;
    /** The requests received, as JSON, in order. */
    public static final List<JSONObject> requests = new ArrayList<>();

    /** Per subscriber identity: the tokens issued and, once the SMS came, the sender's number. */
    private static final Map<String, String[]> subscribers = new HashMap<>();
    private static final Map<String, String> smsByToken = new HashMap<>();

    /** The phone network delivers an SMS sent to the PSN. */
    public static synchronized void receiveSms(String sender, String body) {
        Matcher token = Pattern.compile("\\{(.*)\\}").matcher(body);
        if (token.find()) {
            smsByToken.put(token.group(1), sender);
            RegistrationServer.class.notifyAll();
        }
    }

    /** Forgets every subscriber; a Rendezvous still waiting for its SMS gives up. */
    public static synchronized void reset() {
        requests.clear();
        subscribers.clear();
        smsByToken.clear();
        RegistrationServer.class.notifyAll();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (RegistrationServer.class) {
                requests.add(request);
            }
            JSONObject answer;
            if (request.has("CHelloRequest")) {
                answer = new JSONObject().put("CHelloResponse", hello(request.getJSONObject("CHelloRequest")));
            } else if (request.has("RendezvousRequest")) {
                answer = new JSONObject().put("RendezvousResponse", rendezvous(request.getJSONObject("RendezvousRequest")));
            } else {
                answer = new JSONObject().put("CSRResponse", csr(request.getJSONObject("CSRRequest")));
            }
            Servers.reply(exchange, 200, answer.toString());
        } catch (Exception e) {
            Servers.reply(exchange, 400, e.toString());
        }
    }

    private static JSONObject hello(JSONObject hello) throws Exception {
        JSONObject carrier = hello.getJSONObject("CarrierInformation");
        if (!supportedCarriers.contains(carrier.optString("mobileCountryCode") + carrier.optString("mobileNetworkCode"))) {
            return failure(409, "carrier not supported");
        }
        if (hello.optString("IMSI").isEmpty()) {
            return failure(403, "subscriber not identified");
        }
        String[] tokens = {UUID.randomUUID().toString(), Long.toHexString(new SecureRandom().nextLong()), null};
        synchronized (RegistrationServer.class) {
            subscribers.put(hello.getString("SubscriberIdentity"), tokens);
        }
        return status("SUCCESS").put("TK_A", tokens[0]).put("TK_B", tokens[1]).put("PSN", psn);
    }

    private static synchronized JSONObject rendezvous(JSONObject rendezvous) throws Exception {
        String[] tokens = subscribers.get(rendezvous.getString("SubscriberIdentity"));
        if (tokens == null || !tokens[0].equals(rendezvous.optString("TK_A")) || !tokens[1].equals(rendezvous.optString("TK_B"))) {
            return failure(403, "unknown tokens");
        }
        long end = System.nanoTime() / 1000000 + smsWaitMillis;
        while (!smsByToken.containsKey(tokens[0]) && subscribers.containsValue(tokens) && System.nanoTime() / 1000000 < end) {
            RegistrationServer.class.wait(100);
        }
        tokens[2] = smsByToken.get(tokens[0]);
        return tokens[2] == null ? failure(408, "no registration SMS") : status("SUCCESS").put("MSISDN", tokens[2]);
    }

    private static JSONObject csr(JSONObject csr) throws Exception {
        String[] tokens;
        synchronized (RegistrationServer.class) {
            tokens = subscribers.get(csr.getString("SubscriberIdentity"));
        }
        if (tokens == null || tokens[2] == null) {
            return failure(403, "no rendezvous");
        }
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr.getString("CSR")));
        if (!request.getSubject().toString().equals("UID=" + csr.getString("SubscriberIdentity"))
                || !request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()))) {
            return failure(400, "bad request");
        }
        return status("SUCCESS").put("SignedCert", Base64.getEncoder().encodeToString(sign(request)));
    }

    private static JSONObject failure(int code, String reason) throws Exception {
        return status("FAILURE").put("StatusCode", String.valueOf(code)).put("Reason", reason);
    }

    private static JSONObject status(String status) throws Exception {
        return new JSONObject().put("Status", status);
    }

    /** Signs the certification request with the CA: a certificate for the CSR's subject and key. */
    public static byte[] sign(PKCS10CertificationRequest csr) throws Exception {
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
