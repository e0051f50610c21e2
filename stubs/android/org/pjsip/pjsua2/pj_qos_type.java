// Stand-in for the pjsua2 SIP stack (native, not served in a registry): QoS traffic types.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public final class pj_qos_type {
    public static final pj_qos_type PJ_QOS_TYPE_VOICE = new pj_qos_type(4);

    private final int value;

    private pj_qos_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
