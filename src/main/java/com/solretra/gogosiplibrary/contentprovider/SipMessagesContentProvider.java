/*
 * Serves the message database through the shared table provider, with one URI per table,
 * CONVERSATIONS and MESSAGES. The lower-case fields hold the same Uri objects under a second name,
 * so either spelling reaches the same table.
 */
package com.solretra.gogosiplibrary.contentprovider;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.db.SmsDbHelper;

/**
 * The text messages and their conversations (database "SMS").
 */
public class SipMessagesContentProvider extends TableContentProvider {

    public static final String AUTHORITY = "com.gogo.netjetsconnects.messages";
    public static final Uri CONVERSATIONS_URI = Uri.parse("content://" + AUTHORITY + "/CONVERSATIONS");
    public static final Uri MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/MESSAGES");
    public static final Uri conversationsUri = CONVERSATIONS_URI;
    public static final Uri messagesUri = MESSAGES_URI;

    @Override
    public SQLiteOpenHelper createHelper() {
        return new SmsDbHelper(getContext());
    }
}
