// Stand-in for the pjsua2 SIP stack (native, not served in a registry): call (invite session) states.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public final class pjsip_inv_state {
    public static final pjsip_inv_state PJSIP_INV_STATE_NULL = new pjsip_inv_state(0);
    public static final pjsip_inv_state PJSIP_INV_STATE_CALLING = new pjsip_inv_state(1);
    public static final pjsip_inv_state PJSIP_INV_STATE_INCOMING = new pjsip_inv_state(2);
    public static final pjsip_inv_state PJSIP_INV_STATE_EARLY = new pjsip_inv_state(3);
    public static final pjsip_inv_state PJSIP_INV_STATE_CONNECTING = new pjsip_inv_state(4);
    public static final pjsip_inv_state PJSIP_INV_STATE_CONFIRMED = new pjsip_inv_state(5);
    public static final pjsip_inv_state PJSIP_INV_STATE_DISCONNECTED = new pjsip_inv_state(6);

    private final int value;

    private pjsip_inv_state(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
