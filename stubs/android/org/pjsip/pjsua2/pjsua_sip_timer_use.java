// Stand-in for the pjsua2 SIP stack (native, not served in a registry): session timer use.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public final class pjsua_sip_timer_use {
    public static final pjsua_sip_timer_use PJSUA_SIP_TIMER_ALWAYS = new pjsua_sip_timer_use(3);

    private final int value;

    private pjsua_sip_timer_use(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
