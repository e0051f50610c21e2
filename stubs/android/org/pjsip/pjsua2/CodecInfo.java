// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a codec of the stack.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class CodecInfo {
    private final String codecId;

    public CodecInfo(String codecId) {
        this.codecId = codecId;
    }

    public String getCodecId() {
        return codecId;
    }
}
