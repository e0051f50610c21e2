/*
 * Stores SIP text messages and their conversation threads through the messages content provider. A
 * conversation is matched by its recipients string, which buildRecipients forms as a sorted,
 * de-duplicated, comma-joined number list. saveMessages either refreshes the matching conversation
 * row or inserts a new one, then writes one message row per input message under that
 * conversation's id. When the batch is flagged read, it also registers a delayed StatusUpdateTask
 * per message in the shared TaskRegistry. The context field must be set before use, as the
 * application's onCreate does.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import app.bearer.StatusUpdateTask;
import app.bearer.TaskRegistry;
import app.sip.model.ContactRecord;
import app.sip.model.MailboxInfo;

import com.solretra.gogosiplibrary.contentprovider.SipMessagesContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConversationStore {
	/**
	 * Conversation columns that parseConversation reads by name.
	 */
	public static final String[] conversationColumns = {
			"_id",
			"recipients",
		    "snippet",
			"messageCount",
            "date",
            "read", };
	/**
	 * Message row columns as saveMessages writes them.
	 */
	public static final String[] messageColumns = {
        "sender",
        "recipient",
        "body",
        "date",
        "conversation_Id",
        "type",
        "read",
        "_id"
    };

	public Context context;
	public static ConversationStore instance;
	private static final String tag = "ConversationStore";

	/**
	 * Takes each number from getNumber when readFlag is set, or otherwise extracts it from
	 * displayName. Ten-digit numbers not starting with 1 get a leading 1, then duplicates are
	 * dropped and the rest sorted case-insensitively. Example: "5551234567" and "15551234567" both
	 * become "15551234567" and appear once.
	 */
	public final String buildRecipients(List<MailboxInfo> messages, boolean readFlag) {
		String recipients = "";
		ArrayList<String> addedNumbers = new ArrayList<String>();
		for (MailboxInfo message : messages) {
            String mobileNumber = null;
            if(readFlag)
                mobileNumber = message.getNumber();
            else {
                String number = message.displayName;
                mobileNumber = message.extractNumber(number);
            }
            if (mobileNumber.length() == 10 && mobileNumber.charAt(0) != '1') mobileNumber = "1" + mobileNumber;
            if (!addedNumbers.contains(mobileNumber)) addedNumbers.add(mobileNumber);
		}

        Collections.sort(addedNumbers, new Comparator() {
            public int compare(Object a, Object b)
            {
                String one = (String)a;
                String two = (String) b;
                return one.compareToIgnoreCase(two);
            }
        });
        for (int i = 0; i < addedNumbers.size(); i++)
           recipients = recipients + addedNumbers.get(i) + ",";
		// Drops the trailing comma; an empty list would make this substring throw, which
		// saveMessages prevents by returning early.
		recipients = recipients.substring(0, recipients.length() - 1);
		return recipients;
	}

	/**
	 * Returns the id of the conversation the messages were stored under, or null for a null or
	 * empty list.
	 */
	public String saveMessages(List<MailboxInfo> messages, boolean readFlag) {
        String key = null;
		if (messages == null || messages.isEmpty())
		    return key;
		String recipients = this.buildRecipients(messages, readFlag);

        String[] projection = { "_id" };
        String where = "recipients = ?";

        // The same numbers in any order give the same recipients string, so they find the same
        // conversation row.
        Cursor cursor = context.getContentResolver().query(
                SipMessagesContentProvider.CONVERSATIONS_URI,
                projection, where, new String[] { recipients },
                "date DESC");

        // An existing conversation takes the last message's body and time; its messageCount and
        // read columns are left as they were.
        if (cursor.moveToFirst()) {
            key = cursor.getString(cursor.getColumnIndex("_id"));

            MailboxInfo lastMessage = messages.get(messages.size() - 1);
            ContentValues conversationValues = new ContentValues();
            conversationValues.put("snippet", lastMessage.body);
            conversationValues.put("date", lastMessage.timeMillis);
            updateRows(SipMessagesContentProvider.CONVERSATIONS_URI, conversationValues, "_id = ?", new String[] { key });
            cursor.close();

        } else {
            recipients = this.buildRecipients(messages, readFlag);

            ContentValues conversationValues = new ContentValues();
            conversationValues.put("recipients",
                    recipients);
            conversationValues.put("messageCount", messages.size());
            // A new conversation takes its date from the first message and its snippet from the
            // last.
            conversationValues.put("date",
                    messages.get(0).timeMillis);
            conversationValues.put("snippet",
                    messages.get(messages.size() - 1).body);

			if (readFlag)
                conversationValues.put("read", 1);
            else
                conversationValues.put("read", 0);
            Uri conversationUri = context.getContentResolver().insert(SipMessagesContentProvider.CONVERSATIONS_URI,
                    conversationValues);
            // The new row's id is the last segment of the URI the insert returns.
            key = conversationUri.getLastPathSegment();
            cursor.close();
		}

		for (MailboxInfo message : messages) {
            String senderId = message.displayName;
            // A message without a displayName is stored with the user's number from the msisdn
            // preference, or with the built-in default when that preference is unset.
            if(senderId == null) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                String userMobileNumber = settings.getString("msisdn", "9876543210");
                senderId = userMobileNumber;
            }

            // Type 6 is written for batches flagged read and 1 for the others; for read batches
            // the message's own type field is also set to 6.
            int messageType = 6;

            if (readFlag) {
                message.type = 6;
                if (TaskRegistry.instance == null) {
                    TaskRegistry.instance = new TaskRegistry();
                }
                TaskRegistry registry = TaskRegistry.instance;
                String messageId = registry.keyFor(message);
                // Schedule a delayed task unless a handler is already registered for this message
                if (registry.handlers.get(messageId) == null) {
                    // A Handler created this way binds to the calling thread's Looper, so this
                    // path needs a thread that has one. Handler and task are stored under the same
                    // message key, and the task runs 60000 ms later.
                    Handler handler = new Handler();
                    registry.handlers.put(registry.keyFor(message), handler);
                    StatusUpdateTask task = new StatusUpdateTask(registry, message);
                    registry.runnables.put(registry.keyFor(message), task);
                    handler.postDelayed(task, 60000L);
                }
            } else {
                messageType = 1;
            }

            ContentValues messageValues = new ContentValues();
            messageValues.put("body", message.body);
            messageValues.put("date", message.timeMillis);
            messageValues.put("read", readFlag ? 1 : 0);
            messageValues.put("recipient", message.getNumber());
            messageValues.put("sender", senderId);
            messageValues.put("type",
                    messageType);

            // Links the message to the conversation row found or created above.
            messageValues.put("conversation_Id", key);
            Uri messageUri = context.getContentResolver().insert(SipMessagesContentProvider.MESSAGES_URI,
                    messageValues);
            if (messageUri != null)
            {
                String messageId = messageUri.getLastPathSegment();
                Integer.parseInt(messageId);
            }
            else
            {
                Log.e(tag, "Message did not insert to db");
            }


        }

		return key;
	}

	/**
	 * The selection is passed straight through; null counts every message.
	 */
	public final int countMessages(String selection) {
		String[] projection = { "_id"};
		Cursor messageCursor = context.getContentResolver().query(SipMessagesContentProvider.MESSAGES_URI, projection,
                selection, null,
                null);
		int messageCount = messageCursor.getCount();
		messageCursor.close();
		return messageCount;
	}

    /**
     * Passes straight to ContentResolver.update; the count of updated rows is discarded.
     */
    public void updateRows(Uri contentProviderUri, ContentValues values, String where, String[] parameters) {
        context.getContentResolver().update(
                contentProviderUri, values, where, parameters);
    }

    public final int deleteConversation(String key) {
		// The key is concatenated into the selection, so it must be a numeric id such as the one
		// saveMessages returns.
		String where = "_id = " + key;
        int deleted = context.getContentResolver().delete(SipMessagesContentProvider.CONVERSATIONS_URI,
				where, null);
		if (deleted == 0) Log.e(tag, "Conversation Not deleted : " + key);
		return deleted;
	}

    /**
     * Reads the cursor's current row without moving it; read is true only when the column holds
     * exactly 1.
     */
    public ContactRecord parseConversation(Cursor convoCursor) {
        String key = convoCursor.getString(convoCursor.getColumnIndex("_id"));
        String lastMessage = convoCursor.getString(convoCursor
                .getColumnIndex("snippet"));
	    int messageCount = convoCursor.getInt(convoCursor
	            .getColumnIndex("messageCount"));
	    long date = convoCursor.getLong(convoCursor
	            .getColumnIndex("date"));
        String recipients = convoCursor.getString(convoCursor
                .getColumnIndex("recipients"));
        boolean readFlag = convoCursor.getInt(convoCursor
                .getColumnIndex("read")) == 1;
        ContactRecord item;

        item = new ContactRecord(key, lastMessage, messageCount, date,
                    recipients,
                readFlag);

	    return item;
	}

    /**
     * Creates the shared instance on first use; its context stays null until it is assigned.
     */
    public static ConversationStore getInstance() {
        if (instance == null)
        {
            instance = new ConversationStore();
        }
        return instance;
    }
}
