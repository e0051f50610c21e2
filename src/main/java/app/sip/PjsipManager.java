/*
 * Holds the pjsua2 state that SipService's AccountHost works through: the endpoint, the account, a
 * log writer and state flags. Process-wide statics hold the user agent, transport ids and codecs.
 * The fields are public and read directly; AccountHost, for example, uses libEndpoint to hang up
 * all calls and clears account on reconnect. createTransport uses libEndpoint, so the endpoint
 * must be set first.
 */
package app.sip;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solretra.gogosiplibrary.service.SipService;

import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds the pjsua2 library state: the endpoint, its transports and codecs, and the account.
 */
public class PjsipManager {

    public static String userAgent = "BusinessAviationSIP";
    /**
     * These are statics, shared by every PjsipManager; -1 marks that no id is held.
     */
    public static int udpTransportId = -1;
    public static int tlsTransportId = -1;
    public static int tcpTransportId = -1;
    public static Collection<CodecInfo> codecs = new ArrayList<>();

    public final SipService service;
    public final SipService context;
    public final AccountHost accountHost;
    public final SharedPreferences prefs;
    public SipEndpoint libEndpoint;
    public LogWriter logWriter;
    public long logLevel = 4;
    public SipAccount account;
    public boolean initialized;
    public boolean registrationPending;
    public boolean disconnecting;

    public PjsipManager(SipService service, AccountHost accountHost) {
        this.service = service;
        this.context = service;
        this.accountHost = accountHost;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(service);
    }

    public int createTransport(pjsip_transport_type_e type) throws Exception {
        TransportConfig config = new TransportConfig();
        // TLS listens on 5061, UDP and TCP on 5060. The method returns the id the endpoint gives
        // the new transport.
        config.setPort(type == pjsip_transport_type_e.PJSIP_TRANSPORT_TLS ? 5061 : 5060);
        return libEndpoint.transportCreate(type, config);
    }

    /** Passes the library's log lines to the Android log. */
    public class LogWriter extends org.pjsip.pjsua2.LogWriter {
        @Override
        public void write(LogEntry entry) {
            // Every entry is logged at debug level under the tag pjsua2, whatever its own level.
            Log.println(Log.DEBUG, "pjsua2", entry.getMsg());
        }
    }
}
