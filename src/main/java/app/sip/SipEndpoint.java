package app.sip;

import android.content.Context;

import org.pjsip.pjsua2.Endpoint;

/**
 * The pjsua2 library endpoint of the app.
 */
public class SipEndpoint extends Endpoint {

    /**
     * The context given at construction; the endpoint keeps this one and never replaces it.
     */
    public final Context context;
    /** Whether the stack is set up for the on-board PBX. */
    public boolean pbxActive;

    public SipEndpoint(Context context) {
        this.context = context;
    }
}
