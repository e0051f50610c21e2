/*
 * Exercises the contact screens end to end against ContactStore. It creates a contact through the
 * edit screen, adds a second number, shows both numbers in the details list, starts a text from
 * one of them, deletes the contact after confirmation, and picks several contacts as the
 * recipients of a message thread. Each test starts with the store singleton cleared and the
 * contacts permissions granted, launches activities through AppStart, and drives them by their
 * views and menu items.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.ContactStore;
import start.AppStart;
import start.Wait;

/** Job 14: a contact is created, shown with its numbers, picked among several, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private Application app;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance keeps a store object from an earlier test out of this one.
        ContactStore.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    private long create(String name, String number) throws Exception {
        ContactEditActivity edit = (ContactEditActivity) AppStart.launch(ContactEditActivity.class, new Intent(app, ContactEditActivity.class));
        ((EditText) edit.findViewById(R.id.add_contact_name)).setText(name);
        ((EditText) edit.findViewById(R.id.edit_phone_number)).setText(number);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.contact_save));
        // The store is queried at once with no wait, so saving must be complete when
        // onOptionsItemSelected returns.
        Contact saved = ContactStore.getInstance(app).findContactByNumber(number);
        // If no contact with that number was stored, saved is null and reading its id throws
        // NullPointerException, which fails the test at the create step.
        return saved.id;
    }

    @Test
    public void createdContactIsShownWithItsNumberAndDeleted() throws Exception {
        long id = create("Anna Lee Ortiz", "5550100");
        Contact anna = ContactStore.getInstance(app).findContactById(id);
        assertEquals("Anna Lee Ortiz", anna.name);
        assertEquals("5550100", ContactStore.getInstance(app).getPhoneNumbers(id).get(0).number);

        // Edited: a second number.
        ContactEditActivity edit = (ContactEditActivity) AppStart.launch(ContactEditActivity.class,
                new Intent(app, ContactEditActivity.class).putExtra("edit-contact-id", id));
        // The add-number button appends a row to number_list_view; index 1 is the new row and
        // index 0 holds the existing number.
        edit.onClick(edit.findViewById(R.id.add_new_number_button));
        LinearLayout rows = (LinearLayout) edit.findViewById(R.id.number_list_view);
        ((EditText) rows.getChildAt(1).findViewById(R.id.edit_phone_number)).setText("5550101");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.contact_save));
        assertEquals(2, ContactStore.getInstance(app).getPhoneNumbers(id).size());

        // The details list both numbers; text opens the thread for the number.
        ContactDetailsActivity details = (ContactDetailsActivity) AppStart.launch(ContactDetailsActivity.class,
                new Intent(app, ContactDetailsActivity.class).putExtra("contact-detail-id", id));
        ListView numbers = (ListView) details.findViewById(R.id.contact_detail_contact_phone_number_and_type_list);
        assertEquals(2, numbers.getAdapter().getCount());
        // getView builds a detached row for position 0, and its text button starts the message
        // thread, which is read from the application's started activities.
        numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.text_button_contact).performClick();
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageThreadActivity.class.getName(), text.getComponent().getClassName());

        details.onOptionsItemSelected(new RoboMenuItem(R.id.individual_contact_delete));
        // The delete menu item only opens a confirmation dialog; the contact is removed after its
        // positive button is pressed and the idle wait.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle();
        assertNull(ContactStore.getInstance(app).findContactById(id));
    }

    @Test
    public void severalContactsArePickedAsRecipients() throws Exception {
        create("Ben Cho", "5550111");
        create("Cara Diaz", "5550122");
        SelectContactsActivity select = (SelectContactsActivity) AppStart.launch(SelectContactsActivity.class,
                new Intent(app, SelectContactsActivity.class));
        ListView list = (ListView) select.findViewById(R.id.select_contacts_list);
        assertEquals(2, list.getAdapter().getCount());
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);

        select.onOptionsItemSelected(new RoboMenuItem(R.id.select_contacts_menu_done));

        // Checked rows come back as one comma-separated string of their numbers, in list order.
        assertEquals("5550111,5550122", shadowOf(select).getResultIntent().getStringExtra("comma_separated_numbers"));
        MessageThreadActivity thread = (MessageThreadActivity) AppStart.launch(MessageThreadActivity.class,
                new Intent(app, MessageThreadActivity.class));
        thread.findViewById(R.id.pick_contacts).performClick();
        assertEquals(SelectContactsActivity.class.getName(), shadowOf(thread).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The picker's own result intent is delivered to the thread with PICK_CONTACTS and
        // RESULT_OK, as a finished picker would return it.
        thread.onActivityResult(MessageThreadActivity.PICK_CONTACTS, android.app.Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals(2, thread.contacts.size());
        // The thread keeps the picked contacts in the order of the numbers, so Cara, whose number
        // comes second, is at index 1.
        assertEquals("Cara Diaz", thread.contacts.get(1).name);
    }
}
