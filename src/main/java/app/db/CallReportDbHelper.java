/*
 * Opens the CallReports SQLite database at version 2; a fresh install gets CALL_DATA created, and
 * an older file is migrated by CallReportSchema.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite database holding the call reports.
 */
public class CallReportDbHelper extends SQLiteOpenHelper {
    public static final String TAG = CallReportDbHelper.class.getSimpleName();

    public CallReportDbHelper(Context context) {
        super(context, "CallReports", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CallReportSchema.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only oldVersion is passed, since the migration is chosen by the version being left.
        CallReportSchema.upgradeTable(db, oldVersion);
    }
}
