// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;
    private long portRange;
    private pj_qos_params qosParams;
    private pj_qos_type qosType;

    public void setPort(long value) {
        port = value;
    }

    public long getPort() {
        return port;
    }

    public void setPortRange(long value) {
        portRange = value;
    }

    public void setQosParams(pj_qos_params value) {
        qosParams = value;
    }

    public void setQosType(pj_qos_type value) {
        qosType = value;
    }
}
