// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a plain settings holder.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class MediaConfig {
    private long channelCount;
    private long ecTailLen;
    private long ecOptions;
    private boolean noVad;
    private long quality;
    private long clockRate;
    private long sndClockRate;
    private long audioFramePtime;
    private boolean hasIoqueue;

    public void setChannelCount(long value) {
        channelCount = value;
    }

    public void setEcTailLen(long value) {
        ecTailLen = value;
    }

    public void setEcOptions(long value) {
        ecOptions = value;
    }

    public void setNoVad(boolean value) {
        noVad = value;
    }

    public void setQuality(long value) {
        quality = value;
    }

    public void setClockRate(long value) {
        clockRate = value;
    }

    public void setSndClockRate(long value) {
        sndClockRate = value;
    }

    public void setAudioFramePtime(long value) {
        audioFramePtime = value;
    }

    public void setHasIoqueue(boolean value) {
        hasIoqueue = value;
    }
}
