// Stand-in for the pjsua2 SIP stack (native, not served in a registry): receives the stack's log lines.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }
}
