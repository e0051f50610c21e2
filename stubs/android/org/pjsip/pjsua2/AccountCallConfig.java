// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class AccountCallConfig {
    private pjsua_sip_timer_use timerUse;
    private long timerMinSESec;
    private long timerSessExpiresSec;

    public void setTimerUse(pjsua_sip_timer_use value) {
        timerUse = value;
    }

    public void setTimerMinSESec(long value) {
        timerMinSESec = value;
    }

    public void setTimerSessExpiresSec(long value) {
        timerSessExpiresSec = value;
    }
}
