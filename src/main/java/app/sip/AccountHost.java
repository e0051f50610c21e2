package app.sip;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solretra.gogosiplibrary.service.SipService;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

import app.core.GogoApp;
import app.sip.util.PrefsEditor;

/**
 * Hosts the SIP account and the active call for SipService: registration, calls and their audio
 * settings. Every method runs on the service's "Sip Thread".
 */
public class AccountHost {

    /** The session border controller that the registered user and BVT modes register with. */
    public static final String SBC_ADDRESS = "sbc.provider.example";
    /**
     * SIP status 603 Decline, used to refuse or end a call.
     */
    public static final int DECLINE = 603;

    public final SipService service;
    public final Context context;
    public final PrefsEditor prefs;
    public final PjsipManager pjsipManager;
    public SipAccount account;
    public CallHandle activeCall;
    public String transportSuffix = "";
    public String domain;
    public String username;
    public boolean muted;
    /**
     * 1 leaves the received audio level unchanged.
     */
    public float volume = 1f;

    public AccountHost(SipService service) {
        this.service = service;
        this.context = service;
        this.prefs = new PrefsEditor(service);
        this.pjsipManager = new PjsipManager(service, this);
        // domain starts from the preferences here and is refreshed on each successful
        // registration.
        this.domain = getServerAddress(service);
    }

    /** The registrar and call host: the on-board PBX in PBX mode, else the SBC. */
    public static String getServerAddress(Context context) {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("PBXModeEnabled", false)) {
            // In PBX mode an unset pbxAddress yields an empty string, not the SBC.
            return prefs.getString("pbxAddress", "");
        }
        return SBC_ADDRESS;
    }

    /** Renews the registration. */
    public void disconnectAll() {
        startRegistration();
    }

    /** Builds the account anew from the current credentials and registers it. */
    public void reconnect() {
        if (account != null) {
            // The native account is deleted before both references are cleared. Then neither this
            // host nor the manager holds a deleted account when the handler message runs.
            account.delete();
        }
        account = null;
        pjsipManager.account = null;
        Message message = Message.obtain();
        message.what = 2;
        service.handler.sendMessage(message);
    }

    /** Ends the calls as the stack is released; only on the SIP thread. */
    public void cleanup() throws SipService.SameThreadException {
        // Comparing loopers keeps the stack on the SIP thread. Called from any other thread, this
        // throws and hangs up nothing.
        if (Looper.myLooper() != SipService.sipThread.getLooper()) {
            throw service.new SameThreadException();
        }
        hangupAll();
    }

    public void setActiveCall(CallHandle call) {
        activeCall = call;
        // Kept in both places so GogoApp.instance.activeCall always matches this host's call.
        GogoApp.instance.activeCall = call;
    }

    public SipHeader buildExtraHeader() {
        SipHeader header = new SipHeader();
        header.setHName("User-Agent");
        header.setHValue(PjsipManager.userAgent);
        return header;
    }

    /** Answers the ringing call (2xx) or ends the call with this status code. */
    public void hangupCall(CallHandle call, pjsip_status_code code) {
        CallOpParam param = new CallOpParam();
        param.setStatusCode(code);
        try {
            // Answers only for a 2xx code on an incoming call that is not yet confirmed. For
            // example, 200 on a ringing incoming call answers it, while 603 (603 / 100 = 6) hangs
            // it up.
            if (code.swigValue() / 100 == 2 && call.incoming && call.getInfo().getState() != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                call.answer(param);
            } else {
                call.hangup(param);
            }
        } catch (Exception e) {
            Log.e("AccountHost", "Could not end the call", e);
        }
    }

    /** Declines the ringing call, or ends the call that is up. */
    public void answerCall() {
        if (activeCall != null) {
            activeCall.declined = true;
            hangupCall(activeCall, pjsip_status_code.swigToEnum(DECLINE));
        }
    }

    public void endCall() {
        answerCall();
    }

    /** The active call's state (pjsip_inv_state), 0 without a call. */
    public int getCallState() {
        try {
            // 0 is returned both without a call and when the call's info cannot be read.
            return activeCall == null ? 0 : activeCall.getInfo().getState().swigValue();
        } catch (Exception e) {
            return 0;
        }
    }

    public void hangupAll() {
        try {
            // Before the endpoint exists there are no calls, so nothing is done.
            if (pjsipManager.libEndpoint != null) {
                pjsipManager.libEndpoint.hangupAllCalls();
            }
        } catch (Exception e) {
            Log.e("AccountHost", "Could not hang up", e);
        }
    }

    public void startRegistration() {
        setRegistration(true);
    }

    public void unregister() {
        setRegistration(false);
    }

    /** Sends these keys of the key pad to the active call as DTMF digits. */
    public void setNumber(String digits) {
        try {
            if (activeCall != null) {
                activeCall.dialDtmf(digits);
            }
        } catch (Exception e) {
            Log.e("AccountHost", "Could not send DTMF", e);
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** Volume on a scale of 1 to 16: the gain of the active call's received audio. */
    public void setVolume(float volume) {
        // The value is kept even without a call, so the next call gets it when its media starts.
        this.volume = volume;
        if (activeCall != null) {
            applyVolume(activeCall);
        }
    }

    /** Gives the call's audio the volume; a call whose media is not up yet gets it when its media starts. */
    public void applyVolume(CallHandle call) {
        try {
            // Index -1 takes the call's first active audio media. Before media is up this throws
            // and is only logged.
            call.getAudioMedia(-1).adjustRxLevel(volume);
        } catch (Exception e) {
            Log.d("AccountHost", "No call audio yet for the volume", e);
        }
    }

    public float getVolume() {
        return volume;
    }

    private void setRegistration(boolean renew) {
        try {
            // Without a valid account the request is dropped without an error.
            if (account != null && account.isValid()) {
                account.setRegistration(renew);
            }
        } catch (Exception e) {
            Log.e("AccountHost", "Could not change the registration", e);
        }
    }
}
