/*
 * Shows the device's contacts that have phone numbers in a searchable list, or a panel asking for
 * the contacts permission, with a button to the app's settings. onCreateView checks READ_CONTACTS
 * and shows the matching view. onResume checks it again and, when granted, starts or restarts a
 * CursorLoader for phone rows. onLoadFinished parses the cursor into contactList and installs a
 * new adapter, which the menu's SearchView then filters as the user types. hasContactPermissions
 * drives which view shows and whether the contacts menu group is on; contactPermissionHasChanged
 * marks when onResume must reapply the views.
 */
package com.solretra.businessaviationsip.tabs;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.ContactListAdapter;
import app.data.ContactStore;
import app.analytics.support.PermissionUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.ContactEditActivity;
import com.solretra.businessaviationsip.SelectContactsActivity;
import com.solretra.gogosiplibrary.classes.Contact;

import java.util.ArrayList;

public class ContactsFragment extends TabFragment implements  LoaderManager.LoaderCallbacks<Cursor> {

    public static final String LOG_TAG = ContactsFragment.class.getSimpleName();

    /**
     * Loader id matched in onCreateLoader and onLoadFinished; any other id gets a null loader and
     * its results are ignored.
     */
    public static final int CONTACTS_QUERY_ID = 0;

    public ListView contactListView;
    public ContactListAdapter listAdapter;
    /**
     * Null until the first load finishes; updateContactList uses that null to choose initLoader
     * over restartLoader.
     */
    public ArrayList<Contact> contactList;
    public SearchView searchView;
    public MenuItem searchItem;
    /**
     * Set by onCreateView, onResume and setHasContactPermission; setMenuItems reads it to show or
     * hide the contacts menu group.
     */
    public boolean hasContactPermissions;


    /**
     * Starts true so the first onResume applies the permission views; set true again whenever the
     * grant changes.
     */
    public boolean contactPermissionHasChanged = true;
    public LinearLayout permissionNeededView;

    private void buildPermissionsNeededView(ViewGroup container) {
        // String.format puts the app name into the placeholder of the heading resource.
        String requestReasonHeading = String.format(getString(R.string.no_contacts_heading), getString(R.string.app_name));
        ((TextView)container.findViewById(R.id.permission_heading)).setText(requestReasonHeading);

        String requestReason = String.format(getString(R.string.get_contacts_permission), getString(R.string.app_name));
        ((TextView)container.findViewById(R.id.permission_textview)).setText(requestReason);

        Button openPermissionsButton = (Button) container.findViewById(R.id.open_permissions_button);
        openPermissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system app-details screen for this package, where the user can grant
                // the permission; the "package" URI with the package name selects the app.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                getContext().startActivity(intent);
            }
        });
    }

    private void setViewForPermissions(boolean hasPermissions) {
        if (hasPermissions) {
            permissionNeededView.setVisibility(LinearLayout.GONE);
            contactListView.setVisibility(LinearLayout.VISIBLE);
        } else {
            // INVISIBLE keeps the list's layout space while the permission panel shows.
            contactListView.setVisibility(LinearLayout.INVISIBLE);
            permissionNeededView.setVisibility(LinearLayout.VISIBLE);
        }
    }

    public ContactsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	setHasOptionsMenu(true);

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_contacts, container, false);

        contactListView = (ListView) rootView.findViewById(R.id.contact_list_view);
        permissionNeededView = (LinearLayout) rootView.findViewById(R.id.permission_needed);
        buildPermissionsNeededView(rootView);

        // Checked here so the first layout matches the current grant; onResume checks again when
        // the user returns from settings.
        hasContactPermissions = PermissionUtils.hasPermission(getActivity(), android.Manifest.permission.READ_CONTACTS);
        setViewForPermissions(hasContactPermissions);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            boolean hasPermission = PermissionUtils.hasPermission(getActivity(),
                    android.Manifest.permission.READ_CONTACTS);
            // Only a real change sets the flag, e.g. the user grants access in settings and comes
            // back: false becomes true, the views swap and the list loads below.
            if (hasPermission != hasContactPermissions) {
                hasContactPermissions = hasPermission;
                contactPermissionHasChanged = true;
            }
        }

        if (contactPermissionHasChanged) {
            setViewForPermissions(hasContactPermissions);
        }
        // Every resume with permission reloads the list, so contacts edited elsewhere appear, and
        // collapses the search item so any open search is closed.
        if (hasContactPermissions) {
            updateContactList();
            if (searchItem != null) {
                searchItem.collapseActionView();
            }
        }
    }


    private void updateContactList() {
        // initLoader reuses a loader that already exists for the id; restartLoader drops it and
        // queries again, so later resumes get fresh rows.
        if (contactList == null) {
            getLoaderManager().initLoader(CONTACTS_QUERY_ID, null, this);
        } else {
            getLoaderManager().restartLoader(CONTACTS_QUERY_ID, null, this);
        }
    }

    public void changeFilterOnList(String textFilter) {
        if (listAdapter != null) {
            // Filtering goes through the adapter's Filter, which runs asynchronously; text typed
            // before the first load is ignored because no adapter exists yet.
            listAdapter.getFilter().filter(textFilter);
        }
    }

    public void hideSearchViewKeypad() {
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    @Override
    public void setMenuItems(Menu menu){
        // The menu is shared across tabs; this tab hides the recent and messages groups and shows
        // the contacts group only when permission is held.
        menu.setGroupVisible(R.id.group_recent, false);
        menu.setGroupVisible(R.id.group_messages, false);
        menu.setGroupEnabled(R.id.group_messages, false);

        if (hasContactPermissions) {
            menu.setGroupEnabled(R.id.group_contacts, true);
            menu.setGroupVisible(R.id.group_contacts, true);
        } else {
            menu.setGroupEnabled(R.id.group_contacts, false);
            menu.setGroupVisible(R.id.group_contacts, false);
        }

        if (getActivity() != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            // Kept in fields so onResume can collapse the item and hideSearchViewKeypad can reach
            // the view; the searchable config comes from SelectContactsActivity.
            searchItem = menu.findItem(R.id.contacts_menu_search);
            searchView = (SearchView) searchItem.getActionView();
            ComponentName cn = new ComponentName(getActivity(), SelectContactsActivity.class);
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
                searchView.setIconified(true);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                        // Returning false leaves the SearchView's default submit handling in place
                        // after the keyboard is hidden.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (newText != null) {
                            // Each text change filters the list again.
                            changeFilterOnList(newText);
                        }
                        return false;
                    }
                });

                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            // Clearing the query on focus loss also fires onQueryTextChange with
                            // empty text, because submit is false, so the list is filtered again.
                            searchView.setQuery("", false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.contacts_new_contact:
                Intent intent = new Intent(getActivity(), ContactEditActivity.class);
                startActivity(intent);
                // Returning true consumes the click once the contact editor is opened.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case CONTACTS_QUERY_ID:
                // Selection HAS_PHONE_NUMBER = "1" keeps only contacts with a number;
                // Phone.CONTENT_URI gives one row per phone number. Sorting on lower(display name)
                // puts "alice" before "Bob" regardless of case.
                String[] selectArgs = { "1" };
                return new CursorLoader(getActivity(),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,

                        ContactStore.contactColumns,

                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?",

                        selectArgs,

                        "lower(" + ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + ")" + " ASC");
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == CONTACTS_QUERY_ID){
            if (data != null) {
                // Ties the cursor's change notifications to the whole Data table, so changes to
                // contact data can make the loader reload.
                data.setNotificationUri(getActivity().getContentResolver(), ContactsContract.Data.CONTENT_URI);
            }

            // Each load builds a new list and a new adapter; after this contactList is non-null,
            // so later updates restart the loader.
            contactList = ContactStore.parseContacts(data);

            // The application context lets the adapter outlive this fragment's activity.
            listAdapter = new ContactListAdapter( getActivity().getApplicationContext(),
                    android.R.layout.simple_list_item_1, contactList);

            if(contactListView != null){
                contactListView.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // On reset only the adapter is notified; contactList keeps its parsed contacts.
        if(listAdapter!=null){
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Lets the host report a permission result; only the flags change here, and onResume applies
     * them.
     */
    public void setHasContactPermission(boolean hasContactPermissions) {
        if (this.hasContactPermissions != hasContactPermissions) {
            this.hasContactPermissions = hasContactPermissions;
            contactPermissionHasChanged = true;
        }
    }
}
