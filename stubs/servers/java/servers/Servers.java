// The replacement servers of a run, on this machine: HTTPS on 443 (registration server and the web
// pages), HTTP on 80 (the status-tray server) at 127.0.0.1, where the hosts file of the run points the
// host names the app uses; and the SBB terminal at 127.0.0.2, the address that the AMP data gives.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {

    public static final String TERMINAL_ADDRESS = "127.0.0.2";
    /** The status tray's answer: {} keeps the services, a "Response" key releases them. */
    public static volatile String statusTray = "{}";

    private static HttpsServer secure;
    private static HttpServer plain;
    public static SbbTerminal terminal;

    private Servers() {
    }

    /** Starts the servers once for the JVM. */
    public static synchronized void start() throws Exception {
        if (secure != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Servers.class.getResourceAsStream("/server.p12")) {
            keys.load(in, "replacement".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "replacement".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/registration/", new RegistrationServer());
        secure.createContext("/", new PagesHandler());
        secure.start();
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        plain.createContext("/abp/ws/absServices/statusTray", exchange -> reply(exchange, 200, statusTray));
        plain.start();
        terminal = new SbbTerminal();
        terminal.start(TERMINAL_ADDRESS, 80, 161);
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
