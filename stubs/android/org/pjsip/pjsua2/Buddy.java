// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a peer for text messages; a sent message
// goes to FarEnd, whose delivery result comes back through the account's onInstantMessageStatus.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class Buddy {
    private Account account;
    private String uri;

    public void create(Account account, BuddyConfig config) throws Exception {
        if (account == null || !account.isValid()) {
            throw new Exception("no valid account");
        }
        this.account = account;
        this.uri = config.getUri();
    }

    public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
        FarEnd.send(account, uri, prm.getContent());
    }

    public void delete() {
    }
}
