/*
 * Defines the CALL_DATA table and migrates version 1 databases into it. The migration creates
 * CALL_DATA and bulk-copies the rows of the old CALL_REPORT table with their _id values. It then
 * walks CALL_REPORT again, turns each text date into epoch milliseconds and writes it onto the row
 * with the same _id. Finally it drops CALL_REPORT.
 */
package app.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallReportSchema {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS CALL_DATA(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "number TEXT, " +
                        "date LONG, " +
                        "type TEXT, " +
                        "callId TEXT, " +
                        "gdid TEXT, " +
                        "sipCallDump TEXT " +
                        ");");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
        // Only version 1 has a migration; any other old version falls through and leaves the
        // database untouched.
        switch (oldVersion) {
            case 1:
                db.execSQL("CREATE TABLE IF NOT EXISTS CALL_DATA(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "number TEXT, " +
                                "date LONG, " +
                                "type TEXT, " +
                                "callId TEXT, " +
                                "gdid TEXT, " +
                                "sipCallDump TEXT " +
                                ");");
                // The date is copied as the old text first; the loop below overwrites it with a
                // number, so this insert must run before the loop.
                db.execSQL("INSERT INTO CALL_DATA(_id, gdid, callId, type, date, sipCallDump) " +
                        " SELECT _id, gdid, callId, type, date, sipCallDump FROM CALL_REPORT");

                try {
                    Cursor c = db.rawQuery("SELECT _id, date " +
                            " FROM CALL_REPORT", null);

                    String callDate;
                    long callTimeStamp;
                    while (c.moveToNext()) {
                        callDate = c.getString(c.getColumnIndex("date"));
                        long rowId = c.getLong(c.getColumnIndex("_id"));
                        // Expects a numeric zone offset after the seconds; fixing the locale keeps
                        // parsing from depending on the device's locale.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
                        try {
                            Date date = simpleDateFormat.parse(callDate);
                            callTimeStamp = date.getTime();
                        } catch (ParseException e) {
                            // A date that fails to parse is stored as -1 rather than stopping the
                            // migration.
                            callTimeStamp = -1;
                            e.printStackTrace();
                        }

                        // Matched by the row's own _id, which the copy kept.
                        db.execSQL("UPDATE CALL_DATA SET date= ? WHERE _id = ?",
                                new Object[]{callTimeStamp, rowId});
                    }

                    db.execSQL("DROP TABLE IF EXISTS CALL_REPORT");
                    c.close();
                } catch (SQLException e) {
                    // An SQL error is logged and swallowed; if it happens before the DROP,
                    // CALL_REPORT is left in place.
                    e.printStackTrace();
                }
                break;
        }
    }

}
