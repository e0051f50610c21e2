// Stand-in for the pjsua2 SIP stack (native, not served in a registry): the delivery result of a sent text message.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class OnInstantMessageStatusParam {
    private final pjsip_status_code code;
    private final String toUri;
    private final String msgBody;

    public OnInstantMessageStatusParam(int code, String toUri, String msgBody) {
        this.code = pjsip_status_code.swigToEnum(code);
        this.toUri = toUri;
        this.msgBody = msgBody;
    }

    public pjsip_status_code getCode() {
        return code;
    }

    public String getToUri() {
        return toUri;
    }

    public String getMsgBody() {
        return msgBody;
    }
}
