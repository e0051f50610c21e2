// Stand-in for the pjsua2 SIP stack (native, not served in a registry): account media settings.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private final TransportConfig transportConfig = new TransportConfig();

    public TransportConfig getTransportConfig() {
        return transportConfig;
    }
}
