// Stand-in for the pjsua2 SIP stack (native, not served in a registry): a call. The far end's answer and hang-up
// come from FarEnd; each state change is reported through onCallState, and the audio that starts with the answer
// through onCallMediaState.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

public class Call {
    final Account account;
    private int id;
    private String remoteUri;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private long connectedAt;
    private int duration;
    final AudioMedia audio = new AudioMedia();

    /** With the id of an incoming call, this object stands for that call; with -1, for a new one. */
    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        if (callId >= 0) {
            remoteUri = FarEnd.incomingCalls.remove(callId);
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            FarEnd.calls.put(callId, this);
        }
    }

    public void makeCall(String uri, CallOpParam prm) throws Exception {
        id = FarEnd.nextCallId++;
        remoteUri = uri;
        FarEnd.calls.put(id, this);
        FarEnd.dialed.add(uri);
        changeState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }

    public void answer(CallOpParam prm) throws Exception {
        int code = prm.getStatusCode() == null ? 200 : prm.getStatusCode().swigValue();
        if (code >= 300) {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        } else if (code >= 200) {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        } else {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    public void dialDtmf(String digits) throws Exception {
        FarEnd.dtmf.append(digits);
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return FarEnd.calls.get(id) == this;
    }

    public CallInfo getInfo() throws Exception {
        // The connect duration stays 0 until the call is disconnected, then holds whole seconds.
        // pjsua2 reports the running time while connected.
        return new CallInfo(id, state, remoteUri, new TimeVal(duration));
    }

    /** The call's audio; as in pjsua2, there is none before the call's media is up. */
    public AudioMedia getAudioMedia(int medIdx) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("the call has no active audio");
        }
        return audio;
    }

    public void delete() {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onCallState(OnCallStateParam prm) {
    }

    void changeState(pjsip_inv_state newState) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return;
        }
        state = newState;
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            connectedAt = System.currentTimeMillis();
            onCallMediaState(new OnCallMediaStateParam());
        } else if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            duration = connectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedAt) / 1000);
            FarEnd.calls.remove(id);
        }
        onCallState(new OnCallStateParam());
    }
}
