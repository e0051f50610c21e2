// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a text message that arrives.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
    private final String fromUri;
    private final String contactUri;
    private final String msgBody;

    public OnInstantMessageParam(String fromUri, String msgBody) {
        this.fromUri = fromUri;
        // Always the sender's URI here, while pjsua2 takes it from the message's Contact header.
        this.contactUri = fromUri;
        this.msgBody = msgBody;
    }

    public String getFromUri() {
        return fromUri;
    }

    public String getContactUri() {
        return contactUri;
    }

    public String getMsgBody() {
        return msgBody;
    }
}
