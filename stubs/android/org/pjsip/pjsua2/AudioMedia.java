// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a call's audio in the conference bridge. It
// keeps the level that the received signal is adjusted by, which FarEnd.receiveLevel reads.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class AudioMedia {
    /** The gain of the signal received from the call: 1 leaves it as it is, 0 mutes it. */
    float rxLevel = 1f;

    public void adjustRxLevel(float level) throws Exception {
        rxLevel = level;
    }
}
