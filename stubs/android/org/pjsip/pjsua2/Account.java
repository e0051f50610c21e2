// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a SIP account. Registering asks FarEnd's
// registrar, whose answer comes back through onRegState.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class Account {
    AccountConfig config;
    private boolean valid;

    public void create(AccountConfig config, boolean makeDefault) throws Exception {
        this.config = config;
        valid = true;
        FarEnd.accounts.add(this);
        if (config.getRegConfig() != null && config.getRegConfig().getRegisterOnAdd()) {
            FarEnd.register(this);
        }
    }

    public void setDefault() throws Exception {
    }

    public void setRegistration(boolean renew) throws Exception {
        if (!valid) {
            throw new Exception("account not created");
        }
        if (renew) {
            FarEnd.register(this);
        } else {
            FarEnd.pendingRegistrations.remove(this);
            // Unregistering succeeds at once, on the calling thread. pjsua2 waits for the
            // registrar's answer.
            onRegState(new OnRegStateParam(200, 0));
        }
    }

    public boolean isValid() {
        return valid;
    }

    public void delete() {
        valid = false;
        FarEnd.accounts.remove(this);
        FarEnd.pendingRegistrations.remove(this);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
    }
}
