// Stand-in for the pjsua2 SIP stack (native, not served in a registry): log settings.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class LogConfig {
    private long level;
    private long consoleLevel;
    private LogWriter writer;
    private long decor;

    public void setLevel(long value) {
        level = value;
    }

    public void setConsoleLevel(long value) {
        consoleLevel = value;
    }

    public void setWriter(LogWriter value) {
        writer = value;
    }

    public void setDecor(long value) {
        decor = value;
    }

    public long getDecor() {
        return decor;
    }
}
