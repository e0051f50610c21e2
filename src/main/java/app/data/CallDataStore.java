package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.sip.model.CallEntry;

import com.solretra.gogosiplibrary.contentprovider.CallDataContentProvider;

public class CallDataStore {
	public static final String[] columns = {
		"date",
		"number",
		"gdid",
		"type",
		"callId",
		"sipCallDump",
	};

	/**
	 * Lazily created singleton; context is public and must be set before insertCall is used.
	 */
	public static CallDataStore instance;
	public Context context;
	public static CallDataStore getInstance() {
		if (instance == null) {
			instance = new CallDataStore();
		}
		return instance;
	}

	/**
	 * Each field goes to the column named here, and parseCall reads them back by the same names,
	 * so any change must be made in both places.
	 */
	public void insertCall(CallEntry callEntry) {
		ContentValues values = new ContentValues();
        values.put("callId", callEntry.number);
        values.put("number", callEntry.sipUser);
        values.put("date", callEntry.timeMillis);
        values.put("type", callEntry.callId);
        values.put("gdid", callEntry.dump);
        values.put("sipCallDump", callEntry.direction);
        
        // Insert goes through the content provider, not a direct database handle.
        context.getContentResolver().insert(
                CallDataContentProvider.CONTENT_URI, values);
	}

	/**
	 * Reads the cursor's current row without moving it; a null cursor yields null.
	 */
	public static CallEntry parseCall(Cursor call) {
        CallEntry entry = null;
        if(call != null) {
            String number = call.getString(call
                    .getColumnIndex("number"));
            String sipUser = call.getString(call.getColumnIndex("gdid"));
            String type = call.getString(call.getColumnIndex("sipCallDump"));

            long date = call.getLong(call.getColumnIndex("date"));

            String callId = call.getString(call.getColumnIndex("type"));
            String dump = call.getString(call.getColumnIndex("callId"));
            // Argument order follows the constructor; the variable names reflect the columns they
            // were read from.
            entry = new CallEntry(dump, number, type,callId, sipUser, date);
        }
        return entry;
    }
}
