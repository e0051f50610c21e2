/*
 * Searches the device contacts as the user types and lists each matching phone number. search
 * trims the query and either clears the list or restarts loader 0 with the query. onCreateLoader
 * builds a CursorLoader whose URI, filter and sort order depend on whether the query looks like a
 * phone number. onLoadFinished turns the cursor into one Contact per phone row, hands the list to
 * the adapter, and reports through the listener whether anything matched. The listener is the
 * parent fragment, or the host activity when there is none, and the parent also receives scroll
 * state changes.
 */
package app.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.ListFragmentScrollListener;
import app.adapters.SmartDialAdapter;
import app.analytics.support.NumberFormatter;
import app.analytics.support.PermissionUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import java.util.ArrayList;

public class SmartDialFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    //Log
    public static final String TAG = SmartDialFragment.class.getSimpleName();

    public SmartDialListener listener;
    public ListFragmentScrollListener scrollListener;

    // Model
    public ArrayList<Contact> contacts = new ArrayList<Contact>();
    public SmartDialAdapter contactAdapter;
    /**
     * Holds the last query in its trimmed form.
     */
    public String query = "";

    // UI Components
    public ListView listView;

    public interface SmartDialListener {
        void onContactSelected(Contact contact);
        void onSmartDialResult(Boolean hasResult);
    }

    public void search(String q) {
        // The raw input is compared with the trimmed query. After "12", the input "12 " is not
        // equal, but it trims to "12" and reloads the same search.
        if (q.equals(query)) {
            return;
        }

        query = q.trim();
        // Input that is blank after trimming clears the results.
        if (TextUtils.isEmpty(query)) {
            // A search still loading is dropped with its results.
            getLoaderManager().destroyLoader(0);
            contacts = null;
            contactAdapter.contacts = null;
            contactAdapter.notifyDataSetChanged();
            listener.onSmartDialResult(false);
            return;
        }

        Bundle args = new Bundle();
        args.putString("query", query);
        // Without READ_CONTACTS, nothing is loaded and the listener is not called, so earlier
        // results stay on screen.
        if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            if(getLoaderManager() == null) {
                getLoaderManager().initLoader(0, args, this);
            } else {
                // restartLoader drops any load still running and starts a new one with the new
                // query arguments.
                getLoaderManager().restartLoader(0, args, this);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactAdapter = new SmartDialAdapter(getActivity(), R.id.smart_dial_list_view, contacts);
        // When there is no parent fragment, both casts yield null. scrollListener then stays null,
        // and listener falls back to the activity.
        listener = (SmartDialListener) getParentFragment();
        scrollListener = (ListFragmentScrollListener) getParentFragment();
        if (listener == null) {
            listener = (SmartDialListener) getActivity();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projections =
                new String[]{
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.Data._ID
                };

        // These pieces complete an ORDER BY of the form "CASE … THEN 1 END desc, display_name
        // asc". SQLite sorts NULL last under desc, so rows that match the prefix (value 1) come
        // before the rest, and each group is then sorted by name.
        String sortSuffix = "desc, display_name";
        String primaryQualifier = "data1";
        String secondaryQualifier = "display_name";

        Uri uri = null;
        String selectionWithQuery = null;
        String orderByDisplayNameOrNumber = null;

        String query = args.getString("query");
        // sqlEscapeString wraps the text in single quotes and doubles any inner quotes. For
        // example, the query 55 becomes '55%'.
        final String likePattern = DatabaseUtils.sqlEscapeString(query + "%");

        // For a number, the filter URI does the matching, so no selection is passed. The ordering
        // only lifts numbers that begin with the query.
        if (NumberFormatter.isPhoneNumber(query)) {
            // Loader for contact records whose phone numbers match the query
            uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(query));

            // If there's a match at the start of the phone number (sub-sort 1), then put it above
            // any other contacts
            orderByDisplayNameOrNumber = "CASE WHEN " + primaryQualifier + " LIKE " + likePattern
                                         + " THEN 1 END " + sortSuffix + " asc";
        } else {
            // Loader for contact records whose display name match the query
            selectionWithQuery = "display_name LIKE "
                    + DatabaseUtils.sqlEscapeString("%" + args.getString("query") + "%");

            uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

            // A match at the start of the phone number or of the contact's name (sub-sort 1)
            // is put above any other contacts
            orderByDisplayNameOrNumber = "CASE WHEN " + primaryQualifier + " LIKE " + likePattern
                                         + " THEN 1 WHEN " + secondaryQualifier + " LIKE " + likePattern
                                         + " THEN 1 END " + sortSuffix + " asc";
        }

        // Values are inlined already escaped, so no selection arguments are passed.
        return new CursorLoader(
                getActivity(),
                uri,
                projections,
                selectionWithQuery,
                null,
                orderByDisplayNameOrNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.smart_dial_fragment, container, false);

        listView = root.findViewById(R.id.smart_dial_list_view);
        listView.setAdapter(contactAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the fragment's contacts list, which is the list handed to the
                // adapter after each load.
                Contact contact = contacts.get(position);
                listener.onContactSelected(contact);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only scroll state changes are forwarded to the parent. onScroll events are
                // dropped.
                if (scrollListener != null) {
                    scrollListener.onListFragmentScrollStateChange(scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return root;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A new list is built on each load, and the same list is given to the adapter and used by
        // the item-click lookup.
        contacts = new ArrayList<Contact>();

        // Loop through the cursor that the sql query returns, parse though each column and create
        // a new array of Contact objects to be then added to the smart dial list
        String number;
        // Numbers that contain '#' are skipped, so service codes don't appear as dial targets.
        // Each phone row becomes its own Contact, so a person with two numbers is listed twice.
        // A cursor delivered again is read from its start.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (!number.contains("#")) {
                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                int numberType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                long dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                // Creates a new Contact object
                Contact contact = new Contact(name, contactId);
                contact.addPhoneNumber(number, numberType, dataId);
                contacts.add(contact);
            }
        }

        // The listener is told the outcome before the adapter shows the new rows.
        boolean hasResult = contacts.size() != 0;
        listener.onSmartDialResult(hasResult);

        contactAdapter.contacts = contacts;
        contactAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
