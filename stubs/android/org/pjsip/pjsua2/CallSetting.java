// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class CallSetting {
    private long audioCount;
    private long videoCount;

    public void setAudioCount(long value) {
        audioCount = value;
    }

    public void setVideoCount(long value) {
        videoCount = value;
    }
}
