/*
 * Extends the pjsua2 Account and turns the stack's callbacks into app broadcasts and store
 * updates. Registration answers set registrationState and then do one of four things: report
 * success, ask for the purchase screen, report an unreachable SBC, or start give-up timer 2. An
 * incoming call becomes AccountHost's active call and is answered with 180. On the SBB bearer it
 * rings only through answerPendingCall, after the broadband session starts. Incoming texts go to
 * ConversationStore; delivery results are matched on the main thread against
 * SipService.sentMessages.
 */
package app.sip;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solretra.gogosiplibrary.contentprovider.SipMessagesContentProvider;
import com.solretra.gogosiplibrary.service.SipService;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.pjsip_status_code;

import java.util.ArrayList;
import java.util.Collections;

import app.bearer.MessageStore;
import app.bearer.SipManager;
import app.bearer.TaskRegistry;
import app.core.BearerConstants;
import app.data.ConversationStore;
import app.sip.model.MailboxInfo;
import app.sip.util.TimerScheduler;

/**
 * The app's SIP account: it reports the registrar's answers, rings for incoming calls and stores
 * incoming text messages and the delivery results of sent ones.
 */
public class SipAccount extends Account {

    /** Registration states: 2 registered, 3 refused, 4 given up after retries. */
    public static final int REGISTERED = 2;
    /**
     * Set for every non-2xx answer, not only for outright refusals.
     */
    public static final int REFUSED = 3;
    /** How long the stack retries a refused registration before giving up (timer 2). */
    public static final int GIVE_UP_MILLIS = 60000;

    /**
     * The AccountHost, which owns the active call and receives the user name and domain when
     * registration succeeds.
     */
    public final AccountHost listener;
    public final SipService service;
    public final Context context;
    public AccountConfig config;
    /**
     * Must be set before a successful registration arrives, because onRegState reads
     * credentials.username.
     */
    public SipUtils credentials;
    /**
     * 0 after a 2xx answer with zero expiration, otherwise REGISTERED or REFUSED.
     */
    public int registrationState;

    public SipAccount(AccountHost host, SipService service) {
        this.listener = host;
        this.service = service;
        this.context = service;
    }

    /** The extra headers of registrations, calls and messages. */
    public SipHeaderVector buildHeaders() {
        return new SipHeaderVector();
    }

    /** Reports the SIP service state to SipManager and the status screen. */
    public void broadcast(String state) {
        Intent intent = new Intent("com.solretra.texttalk.sipServiceChange");
        intent.putExtra("sipServiceStateInfo", state);
        context.sendBroadcast(intent);
    }

    /** Shows the call that waited for the broadband stream, or declines it. */
    public void answerPendingCall(boolean ring) {
        // Only the host's active call is handled; without one, nothing happens.
        CallHandle call = listener.activeCall;
        if (call == null) {
            return;
        }
        if (ring) {
            ring(call);
        } else {
            // answerCall declines with 603 and marks the call declined, so CallHandle logs it as
            // incoming (type 1) rather than missed.
            listener.answerCall();
        }
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        int code = prm.getCode().swigValue();
        // Any 2xx counts as success. An expiration above 0 means registered; an expiration of 0
        // confirms an unregister and resets the state to 0.
        if (code / 100 == 2) {
            if (prm.getExpiration() > 0) {
                registrationState = REGISTERED;
                listener.username = credentials.username;
                listener.domain = AccountHost.getServerAddress(context);
                // Stops the give-up countdown that an earlier failure may have started.
                TimerScheduler.getInstance().cancel(2);
                broadcast("SipServiceAvailable");
            } else {
                registrationState = 0;
            }
            return;
        }
        // For example, 403 gives REFUSED and schedules timer 2 for 60000 ms. A 402 opens purchase
        // and a 502 or 503 reports SBCHostNotResolved, and neither starts the timer.
        registrationState = REFUSED;
        if (code == 402) {
            // The registrar refuses for payment: the purchase screen opens.
            context.sendBroadcast(new Intent("com.solretra.texttalk.purchaseBroadcast"));
        } else if (code == 502 || code == 503) {
            broadcast("SBCHostNotResolved");
        } else if (!TimerScheduler.getInstance().scheduledIds.contains(2)) {
            TimerScheduler.getInstance().schedule(2, GIVE_UP_MILLIS);
        }
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        CallHandle call = new CallHandle(this, prm.getCallId(), listener);
        listener.setActiveCall(call);
        CallOpParam ringing = new CallOpParam();
        // A 180 lets the caller hear ringback while the app decides when to ring.
        ringing.setStatusCode(pjsip_status_code.swigToEnum(180));
        try {
            call.answer(ringing);
        } catch (Exception e) {
            Log.e("SipAccount", "Could not ring", e);
        }
        SipManager manager = SipManager.instance;
        // The call rings at once on any other bearer, or while SipManager.instance is null.
        if (manager != null && manager.statusManager.bearer == BearerConstants.BearerType.SBB) {
            // The call rings once the broadband stream is up (message 13).
            manager.startBroadbandSession(true);
        } else {
            ring(call);
        }
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        String from = prm.getFromUri();
        MailboxInfo message = new MailboxInfo(from, from, prm.getMsgBody(), System.currentTimeMillis(), 0);
        // The returned thread id goes into the broadcast so the screen can open that conversation.
        String threadId = ConversationStore.getInstance().saveMessages(Collections.singletonList(message), false);
        Intent intent = new Intent("com.solretra.texttalk.incomingMessage");
        intent.putExtra("incoming_message_from_address", message.getNumber());
        intent.putExtra("message_body", prm.getMsgBody());
        intent.putExtra("incoming_message_thread_id", threadId);
        context.sendBroadcast(intent);
    }

    /** Handled on the main thread, where the sent messages were stored. */
    @Override
    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
        new Handler(Looper.getMainLooper()).post(() -> updateSentMessage(prm));
    }

    public void updateSentMessage(OnInstantMessageStatusParam prm) {
        ArrayList<MailboxInfo> sent = service.sentMessages;
        String to = numberOf(prm.getToUri());
        MailboxInfo message = null;
        // Takes the first entry whose number and body both match and removes it. Identical
        // messages to one number are therefore settled one status at a time, in list order.
        for (int i = 0; sent != null && i < sent.size() && message == null; i++) {
            if (sent.get(i).getNumber().equals(to) && sent.get(i).body.equals(prm.getMsgBody())) {
                message = sent.remove(i);
            }
        }
        // A status with no matching entry, such as one already settled, changes nothing.
        if (message == null) {
            return;
        }
        // Any 2xx marks the message type 2 and sends messageSentSuccessful. Any other code, for
        // example 408, marks type 5 and sends messageFailure.
        boolean delivered = prm.getCode().swigValue() / 100 == 2;
        MessageStore.getInstance().updateMessageType(message, delivered ? 2 : 5);
        TaskRegistry registry = TaskRegistry.instance;
        String key = registry == null ? null : registry.keyFor(message);
        // Removes this message's handler and runnable from the registry and cancels the runnable,
        // so it does not run once the result is known.
        Handler handler = key == null ? null : registry.handlers.remove(key);
        Runnable update = key == null ? null : registry.runnables.remove(key);
        if (handler != null && update != null) {
            handler.removeCallbacks(update);
        }
        Intent intent = new Intent(delivered ? "com.solretra.texttalk.messageSentSuccessful"
                : "com.solretra.texttalk.messageFailure");
        // Looked up by the stored date and body, so the extra can be null.
        intent.putExtra("incoming_message_thread_id", conversationOf(message));
        context.sendBroadcast(intent);
    }

    /** The phone number of a SIP uri, as MailboxInfo reads it. */
    static String numberOf(String uri) {
        // Builds a throwaway MailboxInfo to reuse its number parsing, so numbers here compare
        // equal to getNumber on stored messages.
        return new MailboxInfo(null, uri, null, 0, 0).getNumber();
    }

    private void ring(CallHandle call) {
        Intent intent = new Intent("inCall");
        try {
            // If the call info fails, the broadcast still goes out, only without phone_number.
            intent.putExtra("phone_number", numberOf(call.getInfo().getRemoteUri()));
        } catch (Exception e) {
            Log.e("SipAccount", "No call info", e);
        }
        intent.putExtra("isIncomingCall", true);
        context.sendBroadcast(intent);
    }

    private String conversationOf(MailboxInfo message) {
        // If several rows match, the first row's conversation is used. The result is null when no
        // row matches or the query returns no cursor.
        Cursor cursor = context.getContentResolver().query(SipMessagesContentProvider.MESSAGES_URI,
                new String[] {"conversation_Id"}, "date = ? AND body = ?",
                new String[] {String.valueOf(message.timeMillis), message.body}, null);
        String id = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
            cursor.close();
        }
        return id;
    }
}
