package app.sip;

import android.content.Intent;
import android.util.Log;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjsip_inv_state;

import app.core.GogoApp;
import app.data.CallDataStore;
import app.sip.model.CallEntry;

/**
 * One call. When it ends, it is recorded as a call report and announced with the callEnded
 * broadcast.
 */
public class CallHandle extends Call {

    /** Type of the last call, as the call log counts them: 1 incoming (answered or declined), 2 outgoing, 3 missed. */
    public static int callType;

    public final AccountHost host;
    public final boolean incoming;
    /** Set when this phone declines the call: a declined call is not a missed one. */
    public boolean declined;
    private boolean connected;

    public CallHandle(SipAccount account, int callId, AccountHost host) {
        super(account, callId);
        this.host = host;
        // A negative callId marks an outgoing call.
        this.incoming = callId >= 0;
    }

    /** True while the call is in progress. */
    public boolean isReady() {
        return isActive();
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        host.applyVolume(this);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        CallInfo info;
        try {
            info = getInfo();
        } catch (Exception e) {
            Log.e("CallHandle", "No call info", e);
            return;
        }
        // connected stays true once set, so a call that was up counts as answered when it later
        // disconnects.
        if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            connected = true;
        } else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            // An incoming call that reached CONFIRMED or was declined counts as 1. One that never
            // connected counts as 3.
            callType = !incoming ? 2 : connected || declined ? 1 : 3;
            String number = SipAccount.numberOf(info.getRemoteUri());
            String label = callType == 1 ? "Incoming" : callType == 2 ? "Outgoing" : "Missed";
            CallDataStore.getInstance().insertCall(
                    new CallEntry(String.valueOf(info.getId()), number, label, label, info.getRemoteUri()));
            // Clears the active call only if it is still this one, so a newer call stays active.
            if (host.activeCall == this) {
                host.activeCall = null;
                GogoApp.instance.activeCall = null;
            }
            Intent intent = new Intent("com.solretra.texttalk.callEnded");
            intent.putExtra("phone_number", number);
            intent.putExtra("call_type", callType);
            intent.putExtra("call_duration", info.getConnectDuration().getSec());
            host.context.sendBroadcast(intent);
        }
    }
}
