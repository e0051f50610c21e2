/*
 * Opens the SMS database at version 2 and sets up the message and conversation tables through
 * their schema classes.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SmsDbHelper extends SQLiteOpenHelper {
    public static final String TAG = SmsDbHelper.class.getSimpleName();

    public SmsDbHelper(Context context) {
        super(context, "SMS", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // A CONVERSATIONS table with a threadId column means the file already holds the old
            // layout, so it is migrated instead of created; the probe throwing selects the fresh
            // create path.
            db.rawQuery("SELECT threadId FROM CONVERSATIONS LIMIT 1", null).close();
            MessagesSchema.upgradeTable(db, 2);
            ConversationsSchema.upgradeTable(db, 2);
        } catch (Exception e) {
            MessagesSchema.createTable(db);
            ConversationsSchema.createTable(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MessagesSchema.upgradeTable(db, newVersion);
        ConversationsSchema.upgradeTable(db, newVersion);
    }


}
