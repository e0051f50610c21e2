// Stand-in for the device's contacts provider (ContactsContract), which Robolectric does not have:
// raw contacts and their data rows (name, phone numbers, photo) in SQLite, with the views and URIs
// that the app queries. The host registers it for the tests and the start.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {

    public static final String NAME = "vnd.android.cursor.item/name";
    public static final String PHONE = "vnd.android.cursor.item/phone_v2";
    public static final String PHOTO = "vnd.android.cursor.item/photo";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT,"
                        + " has_phone_number INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data5 TEXT, data15 BLOB)");
                // display_name comes only from the contact's name row, so a contact without one
                // has a null name, where Android falls back to other rows such as a phone number
                // or email.
                db.execSQL("CREATE VIEW v_data AS SELECT d._id AS _id, d._id AS data_id, d.raw_contact_id AS raw_contact_id,"
                        + " d.raw_contact_id AS contact_id, d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2,"
                        + " d.data1 AS number, d.data2 AS type, d.data15 AS data15, d.data15 AS photo,"
                        + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '" + NAME + "') AS display_name,"
                        + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '" + NAME + "') AS display_name_primary,"
                        + " r.has_phone_number AS has_phone_number"
                        + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
                // The lookup key here is the raw contact's numeric _id, where Android's lookup
                // keys are opaque strings.
                db.execSQL("CREATE VIEW v_contacts AS SELECT r._id AS _id, r._id AS lookup,"
                        + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + NAME + "') AS display_name,"
                        + " r.has_phone_number AS has_phone_number"
                        + " FROM raw_contacts r");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
            case "phone_lookup":
                return phoneLookup(db, projection, path.get(1));
            case "contacts":
                if (path.size() == 3 && path.get(2).equals("photo")) {
                    return db.query("v_data", projection, and("mimetype = '" + PHOTO + "' AND contact_id = " + Long.parseLong(path.get(1)), selection),
                            args, null, null, sortOrder);
                }
                return db.query("v_contacts", projection, selection, args, null, null, sortOrder);
            case "profile":
                // A cursor with no rows, where Android's provider returns the device owner's
                // profile contact when one is set.
                return new MatrixCursor(projection == null ? new String[] {"photo"} : projection);
            case "data":
                if (path.size() > 1) {
                    String where = "mimetype = '" + PHONE + "'";
                    if (path.size() > 3) {
                        String filter = android.database.DatabaseUtils.sqlEscapeString("%" + path.get(3) + "%");
                        where += " AND (number LIKE " + filter + " OR display_name LIKE " + filter + ")";
                    }
                    return db.query("v_data", projection, and(where, selection), args, null, null, sortOrder);
                }
                return db.query("v_data", projection, selection, args, null, null, sortOrder);
            // Any other first path segment reads the data view, where Android's provider rejects
            // an unknown URI with IllegalArgumentException.
            default:
                return db.query("v_data", projection, selection, args, null, null, sortOrder);
        }
    }

    /** PhoneLookup: the rows whose number is the same phone number; their _id is the contact's. */
    private Cursor phoneLookup(SQLiteDatabase db, String[] projection, String number) {
        String[] columns = projection == null ? new String[] {"_id", "display_name", "number", "type"} : projection;
        MatrixCursor result = new MatrixCursor(columns);
        try (Cursor phones = db.query("v_data", null, "mimetype = '" + PHONE + "'", null, null, null, "_id DESC")) {
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(phones.getColumnIndex("number")), number)) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        String column = columns[i].equals("_id") ? "contact_id" : columns[i];
                        row[i] = phones.getString(phones.getColumnIndex(column));
                    }
                    result.addRow(row);
                }
            }
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean raw = uri.getPathSegments().get(0).equals("raw_contacts");
        long id = db.insert(raw ? "raw_contacts" : "data", raw ? "account_type" : null, values);
        nameDisplay(db);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.update("data", values, "_id IN (SELECT _id FROM v_data WHERE " + (selection == null ? "1" : selection) + ")", args);
        nameDisplay(db);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> path = uri.getPathSegments();
        int rows;
        if (path.get(0).equals("contacts") && path.size() > 2 && path.get(1).equals("lookup")) {
            String[] key = {path.get(2)};
            db.delete("data", "raw_contact_id = ?", key);
            rows = db.delete("raw_contacts", "_id = ?", key);
        } else {
            rows = db.delete("data", "_id IN (SELECT _id FROM v_data WHERE " + (selection == null ? "1" : selection) + ")", args);
            nameDisplay(db);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    /** A contact's display photo is its photo row. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] photo = null;
        // Serves the photo row's data15 blob as the display photo, where Android keeps full-size
        // display photos in a separate file store and data15 holds the thumbnail.
        try (Cursor cursor = query(Uri.withAppendedPath(uri.buildUpon().path("contacts/" + uri.getPathSegments().get(1)).build(), "photo"),
                new String[] {"data15"}, null, null, null)) {
            if (cursor.moveToFirst()) {
                photo = cursor.getBlob(0);
            }
        }
        if (photo == null) {
            throw new FileNotFoundException("no display photo");
        }
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                out.write(photo);
            }
            return new AssetFileDescriptor(pipe[0], 0, photo.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, where Android's provider answers each contacts URI's MIME type.
        return null;
    }

    /** The display name of a name row is its given, middle and family names; a contact has a phone number or not. */
    private static void nameDisplay(SQLiteDatabase db) {
        db.execSQL("UPDATE raw_contacts SET has_phone_number = EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = raw_contacts._id"
                + " AND p.mimetype = '" + PHONE + "')");
        db.execSQL("UPDATE data SET data1 = trim(coalesce(data2, '') || ' ' || coalesce(data5, '') || coalesce(data3, ''))"
                + " WHERE mimetype = '" + NAME + "' AND (data2 IS NOT NULL OR data3 IS NOT NULL)");
    }

    private static String and(String where, String selection) {
        return selection == null ? where : where + " AND (" + selection + ")";
    }
}
