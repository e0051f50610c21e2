// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent;
    private long maxCalls;

    public void setUserAgent(String value) {
        userAgent = value;
    }

    public void setMaxCalls(long value) {
        maxCalls = value;
    }
}
