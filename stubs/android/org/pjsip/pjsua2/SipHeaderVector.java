// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a list of SIP headers.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class SipHeaderVector extends ArrayList<SipHeader> {
}
