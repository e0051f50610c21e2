/*
 * Lets the user check several contacts that have phone numbers and returns those numbers to the
 * caller as one comma-separated string under "comma_separated_numbers", which
 * MessageThreadActivity splits into recipients. onCreate loads the contacts with their numbers
 * into a list. The Done item collects the checked positions and returns RESULT_OK, while Cancel or
 * Up returns RESULT_CANCELED.
 */
package com.solretra.businessaviationsip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import app.adapters.ContactSelectAdapter;
import app.analytics.support.NumberFormatter;
import app.data.ContactStore;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import java.util.ArrayList;

public class SelectContactsActivity extends AppCompatActivity {
    public ListView contactsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);

        contactsList = (ListView) findViewById(R.id.select_contacts_list);
        // The contacts that have a phone number, each with its numbers.
        ContactStore contactStore = ContactStore.getInstance(this);
        // Only contacts that have a phone number are queried; their numbers are then loaded with
        // one extra lookup per contact.
        ArrayList<Contact> contacts = contactStore.queryContacts(ContactStore.phoneUri, "has_phone_number = ?", new String[] {"1"});
        for (Contact contact : contacts) {
            contact.phoneNumbers.addAll(contactStore.getPhoneNumbers(contact.id));
        }
        ContactSelectAdapter selectAdapter = new ContactSelectAdapter(
                getApplicationContext(), android.R.layout.simple_list_item_1, contacts);
        contactsList.setAdapter(selectAdapter);
        // Focusable rows would take the clicks that check items in the list.
        contactsList.setItemsCanFocus(false);

        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            // An empty title leaves the list and the menu actions as the only content.
            supportActionBar.setTitle("");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.select_contacts_menu_cancel || id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (id == R.id.select_contacts_menu_done) {
            // Null when the list is not in a choice mode; then Done does nothing and the screen
            // stays open.
            SparseBooleanArray checkedItems = contactsList.getCheckedItemPositions();

            if (checkedItems != null) {
                int size = checkedItems.size();
                ArrayList<Contact> contacts = new ArrayList<>();

                // The array can keep entries for positions that were checked and then unchecked,
                // so valueAt filters out the false ones.
                for (int i = 0; i < size; i++) {
                    int key = checkedItems.keyAt(i);
                    if (checkedItems.valueAt(i)) {
                        // Keys are list positions, so the adapter returns the contact shown at
                        // each checked row.
                        Contact contact = (Contact) contactsList.getAdapter().getItem(key);
                        contacts.add(contact);
                    }
                }

                // Pass back to the previous activity
                Intent data = new Intent();
                // toCommaSeparatedNumbers joins the chosen contacts' numbers into the string that
                // onActivityResult passes to addRecipients.
                data.putExtra(
                        "comma_separated_numbers",
                        NumberFormatter.toCommaSeparatedNumbers(contacts));
                setResult(RESULT_OK, data);
                finish();
            }
        }

        // Any other menu item is treated as handled without passing it to super.
        return true;
    }
}
