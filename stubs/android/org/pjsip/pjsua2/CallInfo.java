// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a call's state, as the stack reports it.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class CallInfo {
    private final int id;
    private final pjsip_inv_state state;
    private final String remoteUri;
    private final TimeVal connectDuration;

    public CallInfo(int id, pjsip_inv_state state, String remoteUri, TimeVal connectDuration) {
        this.id = id;
        this.state = state;
        this.remoteUri = remoteUri;
        this.connectDuration = connectDuration;
    }

    public int getId() {
        return id;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    /**
     * Here the remote URI. pjsua2 gives the Contact header.
     */
    public String getRemoteContact() {
        return remoteUri;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }
}
