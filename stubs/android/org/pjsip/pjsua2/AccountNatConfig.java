// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private int contactRewriteUse;
    private int viaRewriteUse;

    public void setContactRewriteUse(int value) {
        contactRewriteUse = value;
    }

    public void setViaRewriteUse(int value) {
        viaRewriteUse = value;
    }
}
