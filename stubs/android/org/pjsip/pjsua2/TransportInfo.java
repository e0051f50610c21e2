// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a transport's local address.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class TransportInfo {
    private final String localAddress;

    public TransportInfo(String localAddress) {
        this.localAddress = localAddress;
    }

    public String getLocalAddress() {
        return localAddress;
    }
}
