/*
 * Maps content-provider calls onto one SQLite database, taking the table name from the first path
 * segment of the URI, so a URI ending in /MESSAGES reads and writes the MESSAGES table. Subclasses
 * only supply the open helper, which is created in onCreate before other calls arrive. Queries
 * register their URI for change notification and writes notify that URI, so open cursors on it
 * learn of changes.
 */
package com.solretra.gogosiplibrary.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over one SQLite database whose tables are named by the URI's first path
 * segment.
 */
public abstract class TableContentProvider extends ContentProvider {

    public SQLiteOpenHelper helper;

    public abstract SQLiteOpenHelper createHelper();

    @Override
    public boolean onCreate() {
        helper = createHelper();
        return true;
    }

    public static String table(Uri uri) {
        // A URI with no path segments makes get(0) throw IndexOutOfBoundsException; extra segments
        // after the first are ignored.
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be added; in that case no change
        // is announced and the caller gets null instead of a row URI.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // Observers are notified after every update call, including one that changed zero rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }
}
