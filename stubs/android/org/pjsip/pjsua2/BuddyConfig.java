// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class BuddyConfig {
    private String uri;

    public void setUri(String value) {
        uri = value;
    }

    public String getUri() {
        return uri;
    }

    public void delete() {
    }
}
