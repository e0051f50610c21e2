// Replacement of the aircraft's SBB terminal (not reachable here): its web page with the Start/Stop
// Streaming link that carries the cid, the /index.lua request that turns streaming on or off, and
// an SNMP agent (snmp4j) that reports the streaming class for the stream OID.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Serves HTTP and SNMP around one shared static streaming flag. The root page offers a link whose
 * pdpOP value flips the current state; /index.lua parses cid and pdpOP from the form body and sets
 * the flag only when cid matches, else answers 404. SNMP GETs get each binding set to the class
 * text for STREAM_OID or "unknown".
 */
public class SbbTerminal implements CommandResponder {

    public static final String STREAM_OID = "1.3.6.1.4.1.13712.781.2.2.5.1.8.2";
    public static int cid = 7;
    public static volatile boolean streaming;

    public HttpServer web;
    public Snmp snmp;

    public void start(String address, int httpPort, int snmpPort) throws IOException {
        web = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        web.createContext("/index.lua", this::streamRequest);
        web.createContext("/", exchange -> Servers.reply(exchange, 200, "<HTML><BODY>\n<A CLASS=\"button\" HREF=\"/index.lua?cid="
                + cid + "&amp;pdpOP=" + (streaming ? 0 : 1) + "\">" + (streaming ? "Stop" : "Start") + " Streaming 32</A>\n</BODY></HTML>"));
        web.start();
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(address + "/" + snmpPort));
        snmp = new Snmp(dispatcher, transport);
        snmp.addCommandResponder(this);
        transport.listen();
    }

    public void stop() throws IOException {
        web.stop(0);
        snmp.close();
    }

    private void streamRequest(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean on = false;
        boolean known = false;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("pdpOP")) {
                on = value.equals("1");
            } else if (kv[0].equals("cid")) {
                known = value.equals(String.valueOf(cid));
            }
        }
        if (known) {
            streaming = on;
        }
        Servers.reply(exchange, known ? 200 : 404, known ? "OK" : "unknown cid");
    }

    /** Answers a GET of the stream OID with the streaming class. */
    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (request == null || request.getType() != PDU.GET) {
            return;
        }
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        for (VariableBinding binding : response.getVariableBindings()) {
            binding.setVariable(new OctetString(binding.getOid().toDottedString().equals(STREAM_OID)
                    ? (streaming ? "Class:Streaming" : "Class:Background") : "unknown"));
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
