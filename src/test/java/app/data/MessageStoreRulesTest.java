/*
 * Runs the conversation, message and call-report stores against the real content providers inside
 * Robolectric and reads rows back through the application's content resolver. The first test sends
 * two batches with the same people in a different order and number form and expects one
 * conversation id. The other tests write a message or a call entry and then query the provider
 * directly for the stored columns.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;

import com.solretra.gogosiplibrary.contentprovider.CallDataContentProvider;
import com.solretra.gogosiplibrary.contentprovider.SipMessagesContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import app.bearer.MessageStore;
import app.sip.model.CallEntry;
import app.sip.model.MailboxInfo;

/** The conversations, messages and call reports behind the two content providers. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreRulesTest {

    /**
     * A shared singleton that the tests do not reset, so each test uses its own numbers and
     * bodies.
     */
    private final ConversationStore store = ConversationStore.getInstance();

    @Test
    public void participantsMakeOneConversationWhateverTheirOrderAndForm() {
        MailboxInfo us = new MailboxInfo(null, "5551234567", "one", 1000, 2);
        MailboxInfo uk = new MailboxInfo(null, "+44 7700 900123", "one", 1000, 2);
        // 5551234567 comes back as 15551234567 and the +44 number as 447700900123, joined by a
        // comma in the given order.
        assertEquals("15551234567,447700900123", store.buildRecipients(Arrays.asList(us, uk), true));

        String first = store.saveMessages(Arrays.asList(us, uk), true);
        String again = store.saveMessages(Arrays.asList(new MailboxInfo(null, "447700900123", "two", 2000, 2),
                new MailboxInfo(null, "15551234567", "two", 2000, 2)), true);
        String other = store.saveMessages(Collections.singletonList(new MailboxInfo(null, "5550142", "x", 3000, 2)), true);

        // The second batch lists the same two numbers reversed and already normalised, yet it maps
        // to the first conversation.
        assertEquals(first, again);
        assertNotEquals(first, other);
        // The snippet shows the body of the later batch, "two", not the first one.
        assertEquals("two", MessageStore.getInstance().findConversation(first).snippet);
    }

    @Test
    public void messageTypeIsUpdatedForAFormattedNumber() {
        MailboxInfo sent = new MailboxInfo(null, "+1 (555) 010-0142", "Wheels up", 4000, 2);
        store.saveMessages(Collections.singletonList(sent), true);
        // The message was saved with a bracketed, dashed number; the row is then checked by its
        // body, so the update must have matched it despite that format.
        MessageStore.getInstance().updateMessageType(sent, 5);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                SipMessagesContentProvider.MESSAGES_URI, new String[] {"type"}, "body = ?", new String[] {"Wheels up"}, null)) {
            cursor.moveToFirst();
            assertEquals(5, cursor.getInt(0));
        }
    }

    @Test
    public void callReportReadsBackAsWritten() {
        CallDataStore.getInstance().insertCall(new CallEntry("7", "5550142", "Missed", "Missed", "sip:5550142@host", 5000));
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                CallDataContentProvider.CONTENT_URI, null, null, null, null)) {
            cursor.moveToFirst();
            CallEntry entry = CallDataStore.parseCall(cursor);
            assertEquals("7", entry.callId);
            assertEquals("5550142", entry.number);
            assertEquals("Missed", entry.direction);
            assertEquals("Missed", entry.type);
            assertEquals("sip:5550142@host", entry.dump);
            assertEquals(5000, entry.timeMillis);
        }
    }
}
