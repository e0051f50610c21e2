/*
 * Saves call records through the call-data content provider and turns its cursor rows back into
 * CallEntry objects. getInstance creates one shared instance on first use. Its context field must
 * be set before insertCall runs, because the content resolver is reached through it, as the
 * application's onCreate arranges.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.sip.model.CallEntry;

import com.solretra.gogosiplibrary.contentprovider.CallDataContentProvider;

public class CallDataStore {
	/**
	 * Column names of a call row, shared by insertCall and parseCall.
	 */
	public static final String[] columns = {
		"date",
		"number",
		"gdid",
		"type",
		"callId",
		"sipCallDump",
	};

	public static CallDataStore instance;
	public Context context;
	public static CallDataStore getInstance() {
		if (instance == null) {
			instance = new CallDataStore();
		}
		return instance;
	}

	/**
	 * Writes dump to "gdid" and direction to "sipCallDump"; parseCall reads the columns back with
	 * the same pairing, so the two methods must change together.
	 */
	public void insertCall(CallEntry callEntry) {
		ContentValues values = new ContentValues();
        values.put("callId", callEntry.callId);
        values.put("number", callEntry.number);
        values.put("date", callEntry.timeMillis);
        values.put("type", callEntry.type);
        values.put("gdid", callEntry.dump);
        values.put("sipCallDump", callEntry.direction);
        
        context.getContentResolver().insert(
                CallDataContentProvider.CONTENT_URI, values);
	}

	/**
	 * Reads only the cursor's current row and never moves it, so the caller positions the cursor
	 * first; a null cursor yields null.
	 */
	public static CallEntry parseCall(Cursor call) {
        CallEntry entry = null;
        if(call != null) {
            String number = call.getString(call
                    .getColumnIndex("number"));
            String sipDump = call.getString(call.getColumnIndex("gdid"));
            String direction = call.getString(call.getColumnIndex("sipCallDump"));

            long date = call.getLong(call.getColumnIndex("date"));

            String type = call.getString(call.getColumnIndex("type"));
            String callId = call.getString(call.getColumnIndex("callId"));
            // Each value comes from the column that insertCall wrote it to.
            entry = new CallEntry(callId, number, direction, type, sipDump, date);
        }
        return entry;
    }
}
