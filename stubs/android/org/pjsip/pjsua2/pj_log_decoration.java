// Stand-in for the pjsua2 SIP stack (native, not served in a registry): log line decorations.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public final class pj_log_decoration {
    public static final pj_log_decoration PJ_LOG_HAS_NEWLINE = new pj_log_decoration(1);
    public static final pj_log_decoration PJ_LOG_HAS_CR = new pj_log_decoration(2);

    private final int value;

    private pj_log_decoration(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
