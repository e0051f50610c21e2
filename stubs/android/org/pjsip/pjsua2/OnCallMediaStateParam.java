// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a call's media changed; its audio is in
// Call.getAudioMedia.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
