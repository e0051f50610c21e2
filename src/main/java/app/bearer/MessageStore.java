/*
 * A lazily created singleton that reads and updates conversation and message rows through the
 * messages content provider, using ConversationStore's update helper and its context's content
 * resolver. A message belongs to a conversation when its conversation_Id column holds that
 * conversation's _id. getMessages maps message rows to MailboxInfo objects, and findConversation
 * parses one conversation row. markConversationRead and updateMessageType write the read and type
 * columns.
 */
package app.bearer;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.ConversationStore;
import app.sip.model.ContactRecord;
import app.sip.model.MailboxInfo;
import com.solretra.gogosiplibrary.contentprovider.SipMessagesContentProvider;

import java.util.ArrayList;

public class MessageStore {
    public static MessageStore instance;

    public static MessageStore getInstance() {
        if (instance == null) {
            instance = new MessageStore();
        }
        return instance;
    }

    /**
     * Runs two separate updates: the conversation row, then every message in it.
     */
    public void markConversationRead(ContactRecord record) {
        ConversationStore store = ConversationStore.getInstance();
        ContentValues conversationUpdate = new ContentValues();
        conversationUpdate.put("read", 1);
        store.updateRows(SipMessagesContentProvider.conversationsUri, conversationUpdate,
                "_id = ?",
                new String[]{record.id});

        ContentValues messageUpdate = new ContentValues();
        messageUpdate.put("read", 1);
        store.updateRows(SipMessagesContentProvider.messagesUri, messageUpdate,
                "conversation_Id = ?",
                new String[]{record.id});
    }

    public ArrayList<MailboxInfo> getMessages(ContactRecord contactRecord) {
        ArrayList<MailboxInfo> messages = new ArrayList<>();

        ConversationStore store = ConversationStore.getInstance();

        // LIKE without wildcards matches the id as a whole value, but a % or _ inside an id would
        // match other ids as well.
        String selection = "conversation_Id LIKE ?";

        Cursor c = store.context.getContentResolver().query(SipMessagesContentProvider.messagesUri,
                ConversationStore.messageColumns, selection,
                new String[]{String.valueOf(contactRecord.id)}, null);

        // moveToFirst returns false on an empty cursor, so no rows gives an empty list.
        for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
            // getColumnIndex returns -1 for a column that is not in messageColumns, so each name
            // read here must be in that projection.
            String cursorSenderId = c.getString(c.getColumnIndex("sender"));
            String cursorRecipientId = c.getString(c.getColumnIndex("recipient"));
            String cursorBodyText = c.getString(c.getColumnIndex("body"));
            long cursorDate = c.getLong(c.getColumnIndex("date"));
            int cursorMessageType = c.getInt(c.getColumnIndex("type"));
            String cursorConvoId = c.getString(c.getColumnIndex("conversation_Id"));

            // The constructor takes the recipient before the sender.
            MailboxInfo newMailbox = new MailboxInfo(cursorRecipientId, cursorSenderId,
                    cursorBodyText, cursorDate, cursorMessageType);
            newMailbox.conversationId = cursorConvoId;
            messages.add(newMailbox);
        }

        c.close();

        return messages;
    }

    /**
     * Returns the newest conversation with this _id, or null when none matches.
     */
    public ContactRecord findConversation(String id) {
        ContactRecord record = null;
        ConversationStore store = ConversationStore.getInstance();

        String selection = "_id = ?";

        Cursor c = store.context.getContentResolver().query(SipMessagesContentProvider.conversationsUri,
                ConversationStore.conversationColumns, selection,
                new String[]{String.valueOf(id)},
                "date DESC");

        if (c.moveToFirst()) {
            record = store.parseConversation(c);
        }

        c.close();

        return record;
    }

    /**
     * Rows are matched by date, recipient and body, not by id. Two messages with the same text
     * sent to the same number at the same millisecond both get the new type.
     */
    public void updateMessageType(MailboxInfo mailboxInfo, int type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        ConversationStore store = ConversationStore.getInstance();
        store.updateRows(SipMessagesContentProvider.messagesUri, values,
                "date = ? AND recipient = ? AND body = ? ",
                new String[] {
                        String.valueOf(mailboxInfo.timeMillis),
                        mailboxInfo.getNumber(),
                        mailboxInfo.body}
        );
    }
}
