// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a duration.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class TimeVal {
    private final int sec;

    public TimeVal(int sec) {
        this.sec = sec;
    }

    public int getSec() {
        return sec;
    }
}
