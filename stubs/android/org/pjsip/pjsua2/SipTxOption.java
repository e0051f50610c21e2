// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class SipTxOption {
    private String targetUri;
    private String msgBody;
    private SipHeaderVector headers;

    public void setTargetUri(String value) {
        targetUri = value;
    }

    public String getTargetUri() {
        return targetUri;
    }

    public void setMsgBody(String value) {
        msgBody = value;
    }

    public void setHeaders(SipHeaderVector value) {
        headers = value;
    }

    public SipHeaderVector getHeaders() {
        return headers;
    }

    /**
     * Frees nothing here, while in pjsua2 delete releases the native object.
     */
    public void delete() {
    }
}
