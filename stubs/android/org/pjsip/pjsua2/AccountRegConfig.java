// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri;
    private long retryIntervalSec;
    private long firstRetryIntervalSec;
    private long timeoutSec;
    private long proxyUse;
    private boolean dropCallsOnFail;
    private boolean registerOnAdd;
    private SipHeaderVector headers;

    public void setRegistrarUri(String value) {
        registrarUri = value;
    }

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setRetryIntervalSec(long value) {
        retryIntervalSec = value;
    }

    public void setFirstRetryIntervalSec(long value) {
        firstRetryIntervalSec = value;
    }

    public void setTimeoutSec(long value) {
        timeoutSec = value;
    }

    public long getTimeoutSec() {
        return timeoutSec;
    }

    public void setProxyUse(long value) {
        proxyUse = value;
    }

    public void setDropCallsOnFail(boolean value) {
        dropCallsOnFail = value;
    }

    public void setRegisterOnAdd(boolean value) {
        registerOnAdd = value;
    }

    public boolean getRegisterOnAdd() {
        return registerOnAdd;
    }

    public void setHeaders(SipHeaderVector value) {
        headers = value;
    }

    public SipHeaderVector getHeaders() {
        return headers;
    }
}
