/*
 * Displays one contact, reloading it on every resume from the id in the launching intent: the
 * photo loads through ContactPhotoLoader, the phone numbers come from ContactStore into a list
 * adapter, and the contact name becomes the title. A receiver registered in onResume and
 * unregistered in onPause refreshes the number list when a service-state broadcast arrives. The
 * menu either opens the edit screen for the same id or, after confirmation, deletes the contact
 * through the contacts provider by its lookup key and closes the screen.
 */
package com.solretra.businessaviationsip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import app.adapters.ContactNumbersAdapter;
import app.contacts.ContactPhotoLoader;
import app.data.ContactStore;
import app.sip.model.StoredItem;
import app.analytics.support.PermissionUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import java.util.ArrayList;

/**
 * This activity shows the details of a single contact.
 */
public class ContactDetailsActivity extends AppCompatActivity {

    /**
     * Stays -1 when the intent carries no id; onResume then loads nothing, while the edit and
     * delete actions use whatever value is held here.
     */
    public long contactId = -1;
    public ListView phoneNumberListView;
    public Contact contact;

    public ContactNumbersAdapter phoneNumberAdapter;
    public ImageView contactImageView;
    public Context context;
    /**
     * Copied into the adapter's voiceEnabled flag on each resume.
     */
    public boolean recordAudioPermitted = false;

    /**
     * Handles only the service-state action; the adapter is null until a contact has been loaded,
     * so the check avoids refreshing a list that does not exist.
     */
    public BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //Update the adapter items for reflecting the change in service state
            if (action.equals("com.solretra.texttalk.serviceStateChange")) {
                if (phoneNumberAdapter != null)
                    phoneNumberAdapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Stored so the dialog listener and the photo loader can use the activity as a Context.
        context = this;
        setContentView(R.layout.activity_contact_details);

        contactImageView = (ImageView) findViewById(R.id.contact_detail_contact_image);
        phoneNumberListView = (ListView) findViewById(R.id.contact_detail_contact_phone_number_and_type_list);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_individual_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.individual_contact_edit) {
            Intent editContactIntent = new Intent(this, ContactEditActivity.class);
            // Passes the current contact id under the key the edit screen reads; it is the value
            // onResume last set, which can be -1.
            editContactIntent.putExtra("edit-contact-id", contactId);
            startActivity(editContactIntent);
            return true;
        } else if (itemId == R.id.individual_contact_delete) {
            // Not cancelable, so the dialog closes only through the OK or Cancel button.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.confirmDeleteContact));
            builder.setTitle(getString(R.string.alert));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //Delete a contact
                    ContactStore contactStore = ContactStore.getInstance(context);
                    // Looks up the contact row by _id to get its lookup key, then deletes through
                    // the lookup URI; if no row matches, nothing is deleted, yet the activity
                    // still finishes below.
                    Cursor cursor = contactStore.context.getContentResolver()
                            .query(ContactsContract.Contacts.CONTENT_URI, null, "_id = ?",
                            new String[]{String.valueOf(contactId)}, null);
                    try {
                        while (cursor != null && cursor.moveToNext()) {
                            String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                            contactStore.context.getContentResolver().delete(uri, null, null);
                        }
                    } catch (Exception e) {
                        // Any failure is only logged, and the finally block closes the cursor
                        // whether or not the delete succeeded.
                        Log.e(ContactStore.tag, "" + e.getMessage());
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    //Close the details activity
                    finish();
                }
            });
            // The listener is empty: the Cancel button only dismisses the dialog and leaves the
            // contact untouched.
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; keeping the two in these matching lifecycle
        // methods ensures the receiver is always registered before it is unregistered.
        unregisterReceiver(serviceStateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Intent intent = getIntent();
        // The id is read again on each resume, so returning from the edit screen reloads the
        // contact, its photo and its numbers.
        contactId = intent.getLongExtra("contact-detail-id", -1);

        IntentFilter serviceChange = new IntentFilter();
        serviceChange.addAction("com.solretra.texttalk.serviceStateChange");
        registerReceiver(serviceStateReceiver, serviceChange);
        recordAudioPermitted = PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO);

        // With no id, or when the contact can no longer be found, the method returns early and the
        // screen keeps its earlier contents and title.
        if (contactId != -1) {
            contact = ContactStore.getInstance(this).findContactById(contactId);
            if (contact == null) {
                return;
            }

            //Show the photo for the contact
            ContactPhotoLoader photoLoader = new ContactPhotoLoader(contactImageView, context, true);
            // The photo is filled into the image view by the loader rather than in this method.
            photoLoader.execute(contact);

            //Show the list of phone numbers for the contact
            ArrayList<StoredItem> phoneNumbers = ContactStore.getInstance(this).getPhoneNumbers(contactId);
            // A new adapter is built on every resume, so the list always shows the numbers read
            // now.
            phoneNumberAdapter = new ContactNumbersAdapter(this, android.R.layout.simple_list_item_1, phoneNumbers);
            phoneNumberListView.setAdapter(phoneNumberAdapter);
            phoneNumberAdapter.notifyDataSetChanged();

            // Reflects the RECORD_AUDIO check made during this resume, so a permission change
            // takes effect the next time the screen resumes.
            phoneNumberAdapter.voiceEnabled = recordAudioPermitted;


            // The action bar title becomes the loaded contact's name.
            getSupportActionBar().setTitle(contact.name);
        }
    }
}
