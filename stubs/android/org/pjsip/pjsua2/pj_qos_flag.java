// Stand-in for the pjsua2 SIP stack (native, not served in a registry): QoS parameter flags.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public final class pj_qos_flag {
    public static final pj_qos_flag PJ_QOS_PARAM_HAS_DSCP = new pj_qos_flag(1);

    private final int value;

    private pj_qos_flag(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
