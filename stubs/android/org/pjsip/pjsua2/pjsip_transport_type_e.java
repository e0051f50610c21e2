// Stand-in for the pjsua2 SIP stack (native, not served in a registry): transport types.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public final class pjsip_transport_type_e {
    public static final pjsip_transport_type_e PJSIP_TRANSPORT_UDP = new pjsip_transport_type_e(1);
    public static final pjsip_transport_type_e PJSIP_TRANSPORT_TCP = new pjsip_transport_type_e(2);
    public static final pjsip_transport_type_e PJSIP_TRANSPORT_TLS = new pjsip_transport_type_e(3);

    private final int value;

    private pjsip_transport_type_e(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
