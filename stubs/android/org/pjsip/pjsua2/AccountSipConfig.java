// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private AuthCredInfoVector authCreds;
    private int transportId;

    public void setAuthCreds(AuthCredInfoVector value) {
        authCreds = value;
    }

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }

    public void setTransportId(int value) {
        transportId = value;
    }
}
