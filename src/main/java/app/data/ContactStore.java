/*
 * Looks up device contacts through the Android contacts provider and wraps the results in Contact
 * and StoredItem objects. Number lookups go through the phone-lookup filter and keep at most the
 * last ten characters of the input. They group rows by _ID before one match is picked. Id-based
 * lookups query the phone data rows and collapse them into one Contact per contact id, while
 * getPhoneNumbers lists a contact's phone rows from the raw-contacts entity view. Every method
 * except getPhotoCursor closes the cursor it opens.
 */
package app.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.sip.model.StoredItem;

import com.solretra.gogosiplibrary.classes.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * data binder for the contacts
 *
 * @see android.content.Context
 *
 */
public class ContactStore {
    public static final Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /**
     * Projection for phone-lookup queries; findContactByNumber reads _ID, display name, number and
     * type from each row by these names.
     */
    public static final String[] phoneColumns = {
            ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            "number", "type", };

    /**
     * Projection shared by queryContacts and getRawContactId; parseContacts reads contact id,
     * display name and DATA1 from it.
     */
    public static final String[] contactColumns = { ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.DATA1 };

    public static final String[] dataColumns = { "data_id", ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE };

    public Context context;
    public static ContactStore instance;
    public static final String tag = ContactStore.class.getSimpleName();

    public ContactStore(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance with the first context passed in; on later calls the context argument
     * is ignored.
     */
    public static ContactStore getInstance(Context context) {
        if (instance == null) instance = new ContactStore(context);
        return instance;
    }

    /**
     * A query longer than ten characters keeps only its last ten, so "+15551234567" becomes
     * "5551234567"; null and shorter queries pass through unchanged.
     */
    public Contact findContact(String query) {
        if (query != null && query.length() > 10) query = query.substring(query.length() - 10, query.length());
        return findContactByNumber(query);
    }

    /**
     * Groups the lookup rows into contacts keyed by row _ID, then picks one as the switch below
     * does; returns null when no row matches.
     */
    public final Contact findContactByNumber(final String query) {
        final Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(query));

        Cursor cursor = context.getContentResolver().query(contactUri, phoneColumns, null, null,
                "_id DESC");
        Contact result = null;

        List<Contact> contacts = new ArrayList<Contact>();
        Map<Long, Contact> mapping = new HashMap<Long, Contact>();

        while (cursor.moveToNext()) {
            final long cid = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            // A repeated _ID adds another number to the contact already built for it instead of
            // creating a second contact.
            if (mapping.containsKey(cid)) {
                Contact contact = mapping.get(cid);
                contact = contacts.get(contacts.indexOf(contact));
                contact.addPhoneNumber(cursor.getString(cursor.getColumnIndex("number")),
                        cursor.getInt(cursor.getColumnIndex("type")),
                        cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
            } else {
                final String id = cursor.getString(cursor.getColumnIndex("number"));
                final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                final int type = cursor.getInt(cursor.getColumnIndex("type"));
                final long ident = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

                Contact contact = new Contact(name, cid);
                contact.addPhoneNumber(id, type, ident);

                contacts.add(contact);
                mapping.put(cid, contact);
            }
        }

        cursor.close();
        // No rows gives null, and a single contact is returned as it is; with several contacts the
        // loop chooses.
        switch (contacts.size()) {
            case 0:
                break;
            case 1:
                result = contacts.get(0);
                break;
            default:
                // The first contact with a name is taken, but any later contact whose first number
                // equals the query replaces it, so the last exact match wins. Example with query
                // "555": A (no name, "555") is taken by the match, B ("Bo", "1555") is passed over
                // because a result exists, and C ("Cy", "555") replaces A.
                for (int i = 0; i < contacts.size(); i++) {
                    Contact contact = contacts.get(i);
                    if (query.equals(contact.phoneNumbers.get(0).number) || (contact.name != null && result == null))
                        result = contact;
                }
                // Used only when no contact has a name and none matches exactly.
                if (result == null) result = contacts.get(0);
                break;
        }

        return result;
    }

    /**
     * Takes the raw contact id from the first Data row of the contact; no cursor or no row gives
     * -1.
     */
    public final long getRawContactId(long contactId) {
        String where = ContactsContract.Data.CONTACT_ID + " = " + contactId;
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                contactColumns, where, null, null);
        long raw = -1;
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst())
            raw = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        if (cursor != null)
            cursor.close();
        return raw;
    }

    /**
     * Returns the first contact that parseContacts builds from this contact's phone rows, or null
     * when every row is filtered out.
     */
    public Contact findContactById(long contactId) {
        String query = "contact_id=" + contactId;
        List<Contact> result = queryContacts(phoneUri, query, null);
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Returns the contact's photo rows still open, so the caller must close the cursor;
     * ContentResolver.query can also return null.
     */
    public final Cursor getPhotoCursor(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        String[] projection = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO,
                ContactsContract.CommonDataKinds.Photo._ID };
        String selection = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        Cursor cursor = context.getContentResolver().query(photoUri,
                projection,
                selection,
                null, null);
        return cursor;
    }

    /**
     * Does a number lookup: a non-empty query is cut to its last ten characters, as in
     * findContact, and passed to findContactByNumber. An empty query gives null, and a null one
     * throws NullPointerException.
     */
    public Contact findContactByName(final String query) {
        Contact result = null;

        if (query.length() > 0) {
            String newQueryString = query;

            if (newQueryString.length() > 10)
                newQueryString = newQueryString.substring(newQueryString.length() - 10, newQueryString.length());
            result = findContactByNumber(newQueryString);
        }

        return result;
    }

    /**
     * lower() turns the id into text, so ids sort as strings: 10 comes before 9, and parseContacts
     * keeps that order.
     */
    public final ArrayList<Contact> queryContacts(Uri uri, String where, String[] arguments) {
        return parseContacts(context.getContentResolver().query(uri, contactColumns,
                where, arguments,
                "lower(contact_id) ASC"));
    }

    /**
     * Builds one Contact per contact id from its first qualifying row, skipping rows with no
     * display name or with a DATA1 containing # or *. The cursor is closed before returning.
     */
    public static ArrayList<Contact> parseContacts(Cursor cursor) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        Map<Long, Contact> mapping = new HashMap<Long, Contact>();

        while (!cursor.isClosed() && cursor.moveToNext()) {
            final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            final String name = cursor
                    .getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            final String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
            if (name != null && !phone.contains("#") && !phone.contains("*") && !mapping.containsKey(contactId)) {
                Contact contact = new Contact(name, contactId);
                contacts.add(contacts.size(), contact);
                mapping.put(contactId, contact);
            }
        }

        cursor.close();
        return contacts;
    }

    /**
     * Lists each phone-type data row of the contact, with the mime type and the id bound as
     * selection arguments; a null cursor gives an empty list.
     */
    public ArrayList<StoredItem> getPhoneNumbers(long contactId) {
        String contactNumbersWhere = ContactsContract.CommonDataKinds.Phone.MIMETYPE
                + " = ?" + " AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= ?";
        String[] whereContact = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, String.valueOf(contactId) };

        Cursor contactNumbers = context.getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI,
                dataColumns, contactNumbersWhere, whereContact, null);

        ArrayList<StoredItem> phoneNumberList = new ArrayList<StoredItem>(
                contactNumbers != null ? contactNumbers.getCount() : 0);
        while (contactNumbers != null && contactNumbers.moveToNext()) {
            final String id = contactNumbers.getString(contactNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            final int type = contactNumbers.getInt(contactNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            final long ident = contactNumbers.getLong(contactNumbers.getColumnIndex("data_id"));
            phoneNumberList.add(new StoredItem(id, type, ident));
        }

        if (contactNumbers != null) contactNumbers.close();

        return phoneNumberList;
    }
}
