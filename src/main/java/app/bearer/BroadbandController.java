/*
 * Drives the broadband stream request for one device key. A CID lookup reports into onCidResult,
 * and retryRequest then either starts a StreamRequestTask with the stream mode and the stored
 * result code, or gives up by turning broadband off. resultCode is static, so every controller
 * shares it, while resultReceived and retryPending belong to each instance. A retry asked for
 * before any result has arrived is deferred through retryPending and replayed once onCidResult
 * runs. applyBroadbandState casts the listener to SipManager, so the listener passed in must be
 * one.
 */
package app.bearer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import app.network.task.CidLookupTask;
import app.network.task.SnmpPollTask;
import app.network.task.StreamRequestTask;
import com.solretra.gogosiplibrary.service.SipService;

/**
 * Controller to set up the broadband session for streaming (SBU).
 *
 */
public class BroadbandController implements SnmpPollTask.PollListener,
        CidLookupTask.CidCallback, StreamRequestTask.StreamCallback {

    /**
     * -1 means no usable result. Because the field is static, a result from an earlier controller
     * still counts here.
     */
    public static int resultCode = -1;
    public static final String[] supportedAircraft = new String[] {
            "AVIATOR 300",
            "AVIATOR 350"
    };

    public final BroadbandListener listener;

    public final String deviceKey;

    /**
     * Sent as the first task argument and cleared by applyBroadbandState. The caller sets "1" or
     * "0" before polling or retrying.
     */
    public String streamMode = "";

    /**
     * Defaults to false, so applyBroadbandState turns broadband off until this is set.
     */
    public boolean broadbandAllowed;
    /**
     * Determine if a result has been reported, regardless of validity.
     */
    public boolean resultReceived = false;
    public boolean cancelled = false;
    public boolean retryPending = false;
    public int retryCount = 0;

    public BroadbandController(BroadbandListener listener, String deviceKey) {
        this.listener = listener;
        this.deviceKey = deviceKey;
    }

    /**
     * Up to four requests are sent. Calls with retryCount 0 to 3 each send one and raise the
     * count, and the call that finds 4 turns broadband off.
     */
    public final void retryRequest() {
        // Zero is a valid result here. Only the initial -1 stands for unknown.
        if (resultCode > -1) {
            // Result is known.
            if (retryCount <= 3) {
                retryCount++;
                StreamRequestTask requestTask = new StreamRequestTask(this, deviceKey);
                requestTask.execute(streamMode, String.valueOf(resultCode));
            } else {
                // Retry limit reached.
                applyBroadbandState(false);
            }
        } else if (resultReceived) {
            // Result was received, but was not valid.
            applyBroadbandState(false);
        } else {
            // Replayed by onCidResult once a result arrives.
            retryPending = true;
        }
    }

    /** Set while the stream request that this app made is on; read by the SNMP poll. */
    public boolean streamActive;
    public long lastRequestTime;

    public final void resetStream() {
        retryRequest();
    }

    public final void pollAfter(int seconds) {
        sendCid(seconds);
    }

    public final void changeStream(boolean on) {
        applyBroadbandState(on);
    }

    /**
     * Despite its name, this starts an SNMP poll task that takes the device key and the delay as
     * strings, not a CID lookup.
     */
    public final void sendCid(int delaySeconds) {
        String delay = String.valueOf(delaySeconds);
        SnmpPollTask pollTask = new SnmpPollTask(this);
        pollTask.execute(deviceKey, delay);
    }

    public final void applyBroadbandState(boolean streamOn) {
        streamMode = "";
        // For example, when broadbandAllowed is false and streamOn is true, this is false and the
        // not-controllable broadcast is sent.
        boolean usingBroadband = broadbandAllowed && streamOn;
        SipManager manager = (SipManager) listener;
        manager.ampService.amp.ampInfo.ampBroadbandSetUsing(usingBroadband);

        Intent intent = new Intent();
        intent.setAction("com.solretra.texttalk.sbuStreamAction");
        intent.putExtra("sbuLaunched", true);
        // The launched flag is broadcast in both branches, before the outcome is known.
        manager.sipService.sendBroadcast(intent);

        if (usingBroadband) {
            SipService sipService = manager.sipService;
            String pending = sipService.lastNumber;
            // A number saved before the stream came up is dialled now. Otherwise the handler
            // receives message 13 with an empty bundle.
            if (pending != null) {
                sipService.dialNumber(pending);
            } else {
                Bundle bundle = new Bundle();
                Message message = Message.obtain();
                message.what = 13;
                message.setData(bundle);
                sipService.handler.sendMessage(message);
            }
            // Cleared so that the same number is not dialled again on a later call.
            sipService.lastNumber = null;
        } else {
            Intent notControllableIntent = new Intent();
            notControllableIntent.setAction("com.solretra.texttalk.sbuStreamAction");
            notControllableIntent.putExtra("sbuStreamNotControllable", true);
            manager.sipService.sendBroadcast(notControllableIntent);
        }
    }

    @Override
    public void onCidResult(int result) {
        // Stored before the replay so that retryRequest sees the new code.
        resultCode = result;
        resultReceived = true;
        if (retryPending) {
            retryRequest();
            // retryRequest cannot set this flag again here, because resultReceived is already
            // true.
            retryPending = false;
        }
    }

    /**
     * Broadband Listener used to send results back to
     * wherever the SBU stream request was made
     *
     */
    public interface BroadbandListener {
    }
}
