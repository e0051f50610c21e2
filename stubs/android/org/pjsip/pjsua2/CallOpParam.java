// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class CallOpParam {
    private CallSetting opt;
    private SipTxOption txOption;
    private pjsip_status_code statusCode;

    public void setOpt(CallSetting value) {
        opt = value;
    }

    public void setTxOption(SipTxOption value) {
        txOption = value;
    }

    public void setStatusCode(pjsip_status_code value) {
        statusCode = value;
    }

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void delete() {
    }
}
