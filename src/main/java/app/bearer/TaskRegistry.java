/*
 * Holds two maps, one of Handlers and one of Runnables, keyed by strings and created for each
 * instance in an initializer block. keyFor builds a key from a message.
 */
package app.bearer;

import android.os.Handler;

import app.sip.model.MailboxInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds handlers and runnables keyed by message.
 */
public class TaskRegistry {
    public static TaskRegistry instance;

    public Map<String, Handler> handlers;
    public Map<String, Runnable> runnables;

    {
        handlers = new HashMap<>();
        runnables = new HashMap<>();
    }

    public final String keyFor(MailboxInfo mailboxInfo) {
        // Plain concatenation, so body "h" with uri "ix" and body "hi" with uri "x" both give
        // "hix". A null part becomes "null".
        return mailboxInfo.body + mailboxInfo.uri;
    }
}
