// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class pj_qos_params {
    private short flags;
    private short dscp_val;

    public void setFlags(short value) {
        flags = value;
    }

    public void setDscp_val(short value) {
        dscp_val = value;
    }
}
