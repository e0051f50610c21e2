/*
 * Creates the MESSAGES table and migrates an older layout whose key column is named id. The
 * upgrade checks for _id with a one-row query. When that query fails, it renames the table to
 * SIP_MESSAGES, builds the current table and copies the rows across, mapping id to _id and
 * threadId to conversation_Id.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MessagesSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS MESSAGES(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "recipient TEXT, " +
                "sender TEXT not null, " +
                "body TEXT, " +
                "date LONG, " +
                "type INTEGER, " +
                "conversation_Id TEXT, " +
                "read INTEGER " +
                ");");
    }

    /**
     * Recreates the table with an {@code _id} column when it has none, copying the old rows over.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
        try {
            db.rawQuery("SELECT _id FROM MESSAGES LIMIT 1", null).close();
        } catch (Exception e) {
            db.execSQL("ALTER TABLE MESSAGES RENAME TO SIP_MESSAGES");
            db.execSQL("CREATE TABLE IF NOT EXISTS MESSAGES(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "recipient TEXT, " +
                    "sender TEXT not null, " +
                    "body TEXT, " +
                    "date LONG, " +
                    "type INTEGER, " +
                    "conversation_Id TEXT, " +
                    "read INTEGER " +
                    ");");
            db.execSQL("INSERT INTO MESSAGES(_id, body, read, sender, recipient, type, conversation_Id, date) " +
                    "SELECT id, body, read, sender, recipient, type, threadId, date FROM SIP_MESSAGES");

            try {
                db.rawQuery("SELECT _id FROM MESSAGES LIMIT 1", null).close();
                // SIP_MESSAGES is removed only once the second probe succeeds, so the old rows
                // survive a rebuild that did not take.
                db.execSQL("DROP TABLE IF EXISTS SIP_MESSAGES");
            } catch (Exception ex) {
                Log.e("MessagesSchema", "Table did not add _id field");
            }
        }
    }
}
