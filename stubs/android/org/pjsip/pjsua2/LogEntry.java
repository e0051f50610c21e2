// Stand-in for the pjsua2 SIP stack (native, not served in a registry): one log line.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class LogEntry {
    private final int level;
    private final String msg;

    public LogEntry(int level, String msg) {
        this.level = level;
        this.msg = msg;
    }

    public int getLevel() {
        return level;
    }

    public String getMsg() {
        return msg;
    }
}
