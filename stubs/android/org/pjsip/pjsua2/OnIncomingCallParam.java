// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a call that arrives.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;

    public OnIncomingCallParam(int callId) {
        this.callId = callId;
    }

    public int getCallId() {
        return callId;
    }
}
