/*
 * Serves the call report database through the shared table provider; CONTENT_URI names its
 * CALL_DATA table, and the helper is made once the provider has a context.
 */
package com.solretra.gogosiplibrary.contentprovider;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.db.CallReportDbHelper;

/**
 * The call reports (database "CallReports").
 */
public class CallDataContentProvider extends TableContentProvider {

    public static final String AUTHORITY = "com.gogo.netjetsconnects.calldata";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/CALL_DATA");

    @Override
    public SQLiteOpenHelper createHelper() {
        return new CallReportDbHelper(getContext());
    }
}
