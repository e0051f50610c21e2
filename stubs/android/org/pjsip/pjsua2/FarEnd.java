// Stand-in for the pjsua2 SIP stack (native, not served in a registry): the far end of the SIP stack. A test or the
// start example gives, through these calls, what the registrar, a caller or callee and a message peer
// do; the stack reports it to the project's code through the pjsua2 callbacks.
// The far end (registrar, callee, message peer) is driven through FarEnd.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FarEnd {
    /** The registrar's answer to each registration; 0 while it gives none (then answerRegistration). */
    public static int registrarCode;
    /** The delivery result of each sent message; 0 while it gives none (then deliverMessages). */
    public static int deliveryCode;
    /** The request URIs of the calls made, and the DTMF digits sent, in order. */
    public static final List<String> dialed = new ArrayList<>();
    public static final StringBuilder dtmf = new StringBuilder();
    /** The text messages sent: { to URI, body }. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    static final List<Account> accounts = new ArrayList<>();
    static final List<Account> pendingRegistrations = new ArrayList<>();
    static final Map<Integer, Call> calls = new HashMap<>();
    static final Map<Integer, String> incomingCalls = new HashMap<>();
    private static final List<Object[]> pendingMessages = new ArrayList<>();
    static int nextCallId;
    static final long ROUND_TRIP_MILLIS = 100;

    private FarEnd() {
    }

    static synchronized void register(Account account) {
        pendingRegistrations.remove(account);
        pendingRegistrations.add(account);
        if (registrarCode != 0) {
            answerLater(() -> answerRegistration(registrarCode));
        }
    }

    /** The registrar answers every pending registration with this code. */
    public static void answerRegistration(int code) {
        List<Account> answered;
        synchronized (FarEnd.class) {
            answered = new ArrayList<>(pendingRegistrations);
            pendingRegistrations.clear();
        }
        for (Account account : answered) {
            long expiration = code / 100 == 2 ? account.config.getRegConfig().getTimeoutSec() : 0;
            account.onRegState(new OnRegStateParam(code, expiration));
        }
    }

    /** A call from this URI arrives at the newest account; returns its call id. */
    public static int incomingCall(String fromUri) {
        int id;
        synchronized (FarEnd.class) {
            id = nextCallId++;
            incomingCalls.put(id, fromUri);
        }
        accounts.get(accounts.size() - 1).onIncomingCall(new OnIncomingCallParam(id));
        return id;
    }

    /** The far end of the newest live call answers it. */
    public static void answer() {
        newestCall().changeState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
    }

    /** The far end of the newest live call hangs up. */
    public static void hangUp() {
        newestCall().changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    /** The gain that the newest live call's received audio was given (AudioMedia.adjustRxLevel). */
    public static float receiveLevel() {
        return newestCall().audio.rxLevel;
    }

    /** A text message from this URI arrives at the newest account. */
    public static void incomingMessage(String fromUri, String body) {
        accounts.get(accounts.size() - 1).onInstantMessage(new OnInstantMessageParam(fromUri, body));
    }

    /** Every sent message that has no delivery result yet gets this one. */
    public static void deliverMessages(int code) {
        List<Object[]> answered;
        synchronized (FarEnd.class) {
            answered = new ArrayList<>(pendingMessages);
            pendingMessages.clear();
        }
        for (Object[] message : answered) {
            ((Account) message[0]).onInstantMessageStatus(
                    new OnInstantMessageStatusParam(code, (String) message[1], (String) message[2]));
        }
    }

    /** Forgets every account, call and message (between runs). */
    public static synchronized void reset() {
        registrarCode = 0;
        deliveryCode = 0;
        dialed.clear();
        dtmf.setLength(0);
        sentMessages.clear();
        accounts.clear();
        pendingRegistrations.clear();
        calls.clear();
        incomingCalls.clear();
        pendingMessages.clear();
    }

    static void send(Account account, String uri, String body) {
        synchronized (FarEnd.class) {
            sentMessages.add(new String[] {uri, body});
            pendingMessages.add(new Object[] {account, uri, body});
        }
        if (deliveryCode != 0) {
            answerLater(() -> deliverMessages(deliveryCode));
        }
    }

    /** A set answer of the far end comes back after a network round trip, on a thread of its own. */
    private static void answerLater(Runnable answer) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(ROUND_TRIP_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            answer.run();
        }, "far end");
        thread.setDaemon(true);
        thread.start();
    }

    private static synchronized Call newestCall() {
        int newest = -1;
        for (int id : calls.keySet()) {
            newest = Math.max(newest, id);
        }
        if (newest < 0) {
            throw new IllegalStateException("no live call");
        }
        return calls.get(newest);
    }
}
