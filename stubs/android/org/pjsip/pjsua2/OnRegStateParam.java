// Stand-in for the pjsua2 SIP stack (native, not served in a registry): the registrar's answer.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code code;
    private final long expiration;

    public OnRegStateParam(int code, long expiration) {
        this.code = pjsip_status_code.swigToEnum(code);
        this.expiration = expiration;
    }

    public pjsip_status_code getCode() {
        return code;
    }

    public long getExpiration() {
        return expiration;
    }
}
