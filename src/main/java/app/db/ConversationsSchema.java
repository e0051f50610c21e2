/*
 * Creates the CONVERSATIONS table and migrates an older layout keyed by threadId. The upgrade
 * probes for an _id column with a one-row query. Only if that query throws does it move the table
 * aside, rebuild it and carry threadId into _id. The old copy is kept unless a second probe
 * succeeds.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ConversationsSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS CONVERSATIONS(_id  INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "recipients TEXT, " +
                "snippet TEXT, " +
                "messageCount INTEGER, " +
                "date LONG, " +
                "read INTEGER " +
                ");");
    }

    /**
     * Recreates the table with an {@code _id} column when it has none, copying the old rows over.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
        try {
            // Any exception counts as a missing column, including one raised because the table
            // itself is missing.
            db.rawQuery("SELECT _id FROM CONVERSATIONS LIMIT 1", null).close();
        } catch (Exception e) {
            db.execSQL("ALTER TABLE CONVERSATIONS RENAME TO TEMP_CONVERSATIONS");
            db.execSQL("CREATE TABLE IF NOT EXISTS CONVERSATIONS(_id  INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "recipients TEXT, " +
                    "snippet TEXT, " +
                    "messageCount INTEGER, " +
                    "date LONG, " +
                    "read INTEGER " +
                    ");");
            db.execSQL("INSERT INTO CONVERSATIONS(_id, recipients, snippet, read, messageCount, date) " +
                    "SELECT threadId, recipients, snippet, read, messageCount, date FROM TEMP_CONVERSATIONS");

            try {
                db.rawQuery("SELECT _id FROM CONVERSATIONS LIMIT 1", null).close();
                // TEMP_CONVERSATIONS is dropped only after the probe confirms _id now exists, so a
                // failed rebuild keeps the old rows.
                db.execSQL("DROP TABLE IF EXISTS TEMP_CONVERSATIONS");
            } catch (Exception ex) {
                Log.e("ConversationsSchema", "Table did not add _id field");
            }
        }
    }
}
