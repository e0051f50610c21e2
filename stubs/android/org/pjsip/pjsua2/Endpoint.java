// Stand-in for the pjsua2 SIP stack (native, not served in a registry): the library endpoint, with its transports
// and codecs; it sends nothing over a network.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds endpoint state only in memory: libInit fills a fixed list of three codecs, and
 * transportCreate opens no socket, so transportGetInfo reports loopback on port 5060 or 5061
 * whatever the config, unlike pjsua2, which binds real transports.
 */
public class Endpoint {
    private static Endpoint instance;
    private final List<pjsip_transport_type_e> transports = new ArrayList<>();
    private final CodecInfoVector codecs = new CodecInfoVector();
    final Map<String, Short> codecPriorities = new HashMap<>();
    private boolean initialized;

    public Endpoint() {
        instance = this;
    }

    public static Endpoint instance() throws Exception {
        if (instance == null) {
            throw new Exception("pjsua2 library not created");
        }
        return instance;
    }

    public void libCreate() throws Exception {
    }

    public void libInit(EpConfig config) throws Exception {
        codecs.clear();
        codecs.add(new CodecInfo("G729/8000/1"));
        codecs.add(new CodecInfo("PCMU/8000/1"));
        codecs.add(new CodecInfo("PCMA/8000/1"));
        initialized = true;
    }

    public void libStart() throws Exception {
        if (!initialized) {
            throw new Exception("pjsua2 library not initialised");
        }
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
        transports.add(type);
        return transports.size() - 1;
    }

    public TransportInfo transportGetInfo(int id) throws Exception {
        if (id < 0 || id >= transports.size()) {
            throw new Exception("no transport " + id);
        }
        int port = transports.get(id) == pjsip_transport_type_e.PJSIP_TRANSPORT_TLS ? 5061 : 5060;
        return new TransportInfo(java.net.InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
    }

    public CodecInfoVector codecEnum() throws Exception {
        return codecs;
    }

    public void codecSetPriority(String codecId, short priority) throws Exception {
        codecPriorities.put(codecId, priority);
    }

    public void hangupAllCalls() throws Exception {
        for (Call call : new ArrayList<>(FarEnd.calls.values())) {
            call.changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        }
    }
}
