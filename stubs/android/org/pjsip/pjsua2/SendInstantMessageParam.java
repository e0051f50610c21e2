// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class SendInstantMessageParam {
    private SipTxOption txOption;
    private String content;

    public void setTxOption(SipTxOption value) {
        txOption = value;
    }

    public void setContent(String value) {
        content = value;
    }

    public String getContent() {
        return content;
    }

    /**
     * Frees nothing here, while in pjsua2 delete releases the native object.
     */
    public void delete() {
    }
}
