// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class AccountConfig {
    private int priority;
    private String idUri;
    private AccountRegConfig regConfig;
    private AccountSipConfig sipConfig;
    private AccountCallConfig callConfig;
    private AccountNatConfig natConfig;
    private AccountMediaConfig mediaConfig;

    public void setPriority(int value) {
        priority = value;
    }

    public void setIdUri(String value) {
        idUri = value;
    }

    public String getIdUri() {
        return idUri;
    }

    public void setRegConfig(AccountRegConfig value) {
        regConfig = value;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public void setSipConfig(AccountSipConfig value) {
        sipConfig = value;
    }

    public void setCallConfig(AccountCallConfig value) {
        callConfig = value;
    }

    public void setNatConfig(AccountNatConfig value) {
        natConfig = value;
    }

    public void setMediaConfig(AccountMediaConfig value) {
        mediaConfig = value;
    }
}
