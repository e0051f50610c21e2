/*
 * A Runnable that, when run, sets the type of its message to 5 through MessageStore. The row is
 * matched by date, recipient and body.
 */
package app.bearer;

import app.sip.model.MailboxInfo;

public class StatusUpdateTask implements Runnable {
    public final MailboxInfo message;

    public StatusUpdateTask(TaskRegistry registry, MailboxInfo message) {
        this.message = message;
    }

    @Override
    public void run() {
        MessageStore.getInstance().updateMessageType(message, 5);
    }
}
