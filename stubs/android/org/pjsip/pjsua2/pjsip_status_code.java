// Stand-in for the pjsua2 SIP stack (native, not served in a registry): SIP status codes.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public final class pjsip_status_code {
    /**
     * Only 200 has a constant here, while pjsua2 has one for each standard code.
     */
    public static final pjsip_status_code PJSIP_SC_OK = new pjsip_status_code(200);

    private final int value;

    private pjsip_status_code(int value) {
        this.value = value;
    }

    /** The code for a number; codes without a constant here get their own object. */
    public static pjsip_status_code swigToEnum(int value) {
        return value == 200 ? PJSIP_SC_OK : new pjsip_status_code(value);
    }

    public int swigValue() {
        return value;
    }
}
