/*
 * Lets the user create a new device contact or edit an existing one: a name, a photo and a list of
 * phone number rows, each row a view holding a type spinner, a number field and a phone_id text
 * with the stored Data row id. onCreate fills the shared type-label map and, when the intent
 * carries a contact id, loads that contact and adds one row per stored number; otherwise it starts
 * with a single blank row. Removing a row deletes its Data row from the contacts provider at once.
 * The save menu item gathers all rows, the name and a changed photo into one
 * ContentProviderOperation batch that either inserts a new raw contact or updates the existing
 * one. The photo comes from a picker or the camera through onActivityResult, which marks it
 * changed so save writes it.
 */
package com.solretra.businessaviationsip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.contacts.ContactPhotoLoader;
import app.analytics.support.PermissionUtils;
import app.data.ContactStore;
import app.sip.model.StoredItem;

public class ContactEditActivity extends AppCompatActivity {

    public static final String TAG = ContactEditActivity.class.getSimpleName();
    /**
     * Maps a ContactsContract phone type constant to its display label; it is static, so all
     * instances share it, and onCreate refills it each time with the same eight keys.
     */
    public static HashMap<Integer, String> phoneTypeLabels = new HashMap<Integer, String>();
    /**
     * Here type holds a phone type, number the number text and date the Data row _ID, both as read
     * from the store and as built on save.
     */
    public ArrayList<StoredItem> numbers;
    /**
     * Stays null when the screen was opened without a contact id; save then inserts a new contact
     * and deleteContactNumber does nothing.
     */
    public Contact contact;
    public EditText nameField;
    public ImageView photoView;
    public LinearLayout numberListView;
    /**
     * Spinner entries, built from typeLabels in the same order, so spinner position i shows the
     * label at typeLabels index i.
     */
    public String[] typeNames;
    /**
     * Labels in the map's value order; addNumberRow searches this list to find the spinner index
     * for a stored type.
     */
    public ArrayList<String> typeLabels;
    /**
     * Set by onActivityResult for any non-cancelled picker or camera result; save reads the photo
     * out of photoView only when this is true.
     */
    public boolean photoChanged = false;
    /**
     * Reset to false after an existing contact loads and set to true just before the save path
     * finishes the activity.
     */
    public boolean saved = false;
    /**
     * Holds this activity so the anonymous photo listener can pass it as the context for the
     * dialog and the permission check.
     */
    public ContactEditActivity activity;
    /**
     * Kept so onRequestPermissionsResult can dismiss the photo choice dialog when the camera
     * permission is refused.
     */
    public AlertDialog photoDialog;

    /**
     * Inflates one number row and appends it to numberListView; position indexes numbers to
     * prefill the row from stored data, and -1 adds a blank row. The row's phone_id text carries
     * the Data row id that save and deleteContactNumber read back.
     */
    public final void addNumberRow(int position) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View row = inflater.inflate(R.layout.list_item_contact_edit_number, null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, typeNames);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        TextView phoneId = (TextView) row.findViewById(R.id.phone_id);
        EditText editText = (EditText) row.findViewById(R.id.edit_phone_number);
        Spinner spinner = (Spinner) row.findViewById(R.id.edit_number_type);
        spinner.setAdapter(adapter);
        // Rows start on spinner index 1; a prefilled row replaces this selection below.
        spinner.setSelection(1);

        final ImageButton delete = (ImageButton) row.findViewById(R.id.remove_row_button);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The row leaves the layout before deleteContactNumber runs, so its child count
                // already reflects the removal when it decides whether to hide the last delete
                // button.
                numberListView.removeView(row);
                deleteContactNumber(row);
            }
        });

        // A row added while numbers is null or holds exactly one entry gets an invisible delete
        // button, so a contact loaded with one number cannot have that row removed from the
        // screen.
        if (numbers == null || numbers.size() == 1) {
            delete.setVisibility(View.INVISIBLE);
        }
        if (position > -1 && numbers.size() > 0) {
            if (position > numbers.size()) {
                Log.e(TAG, "position > size: " + position + " " + numbers.size());
            } else {
                // Spinner index used when the stored type has no label in the map or no label in
                // typeLabels matches it.
                int type=6;
                // numbers.get(position).type holds the stored phone type, which is looked up
                // as a key of phoneTypeLabels.
                if (phoneTypeLabels.containsKey(numbers.get(position).type)) {
                    // Turns the stored type into its label and searches typeLabels
                    // case-insensitively; since typeNames keeps typeLabels' order, the index found
                    // selects the same label in the spinner. For example a stored TYPE_WORK yields
                    // the work label, and if that label sits at index 2 of typeLabels the spinner
                    // shows entry 2.
                    String name = phoneTypeLabels.get(numbers.get(position).type);
                    for (int i=0; i < typeLabels.size(); i++) {
                        String label = typeLabels.get(i);
                        if (label.equalsIgnoreCase(name))
                            type = i;
                    }
                }
                spinner.setSelection(type);
                editText.setText(numbers.get(position).number);
                // The Data row _ID from the store goes into phone_id as text so a later delete or
                // update targets that exact row.
                phoneId.setText(String.valueOf(numbers.get(position).date));
            }
        }
        // Appending at the end keeps rows in the order of numbers; focus then moves to the new
        // number field.
        numberListView.addView(row, numberListView.getChildCount());
        editText.requestFocus();
    }

    /**
     * Deletes the phone Data row whose _ID is in the given row's phone_id text, only when editing
     * an existing contact. The delete runs at once in its own batch rather than waiting for save,
     * and a failure is only printed. Afterwards, if a single row is left, its delete button is
     * hidden.
     */
    public void deleteContactNumber(View view) {
        if (contact != null) {
            String mimetype = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

            TextView phoneTextId = (TextView) view.findViewById(R.id.phone_id);
            String id = phoneTextId.getText().toString();
            ContactStore contactStore = ContactStore.getInstance(this);
            // Matching on both _ID and the phone MIME type limits the delete to a phone row.
            String where = ContactsContract.Data._ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
            String[] params = new String[]{id, mimetype};
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            operations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(where, params)
                    .build());
            try {
                contactStore.context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (numberListView.getChildCount() == 1) {
                View v = numberListView.getChildAt(0);
                ImageButton delete = (ImageButton) v.findViewById(R.id.remove_row_button);
                delete.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_edit);
        activity = this;
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setIcon(R.drawable.check_mark);
            ab.setTitle(getString(R.string.edit_contact));
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        // Refilled on every creation from the current string resources; put replaces the value for
        // a key already present, so the map keeps eight entries.
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, getString(R.string.phone_type_mobile));
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, getString(R.string.phone_type_work));
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, getString(R.string.phone_type_home));
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN, getString(R.string.phone_type_main));
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, getString(R.string.phone_type_work_fax));
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, getString(R.string.phone_type_home_fax));
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, getString(R.string.phone_type_pager));
        phoneTypeLabels.put(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, getString(R.string.phone_type_other));

        // Both lists come from one snapshot of the map's values, so they share its iteration
        // order.
        typeLabels = new ArrayList<String>(phoneTypeLabels.values());
        typeNames = typeLabels.toArray(new String[typeLabels.size()]);
        nameField = (EditText) findViewById(R.id.add_contact_name);
        photoView = (ImageView) findViewById(R.id.contact_image);
        numberListView = (LinearLayout) findViewById(R.id.number_list_view);


        // -1 stands for no contact id: a missing intent or extra leaves it in place and the screen
        // starts in create mode.
        long id = -1L;
        Intent intent = getIntent();
        if (intent != null) {
            id = intent.getLongExtra("edit-contact-id", -1L);
        }
        if (id != -1L) {

            // The contact, its numbers and its photo all come from this id; ContactPhotoLoader
            // puts the photo into photoView.
            contact = ContactStore.getInstance(this).findContactById(id);
            numbers = ContactStore.getInstance(this).getPhoneNumbers(id);
            ContactPhotoLoader loader = new ContactPhotoLoader(photoView, this, false);
            loader.execute(contact);
            nameField.setText(contact.displayName);

            // One row per stored number, prefilled from numbers at index j.
            for (int j = 0; j < numbers.size(); j++) {
                addNumberRow(j);
            }
            saved = false;
        } else {
            // A new contact starts with an empty list and one blank row, since -1 means nothing to
            // prefill.
            numbers = new ArrayList<StoredItem>();
            addNumberRow(-1);
        }

        photoView.setOnClickListener(photoClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save builds the whole contact from the current rows, writes it with one applyBatch and
        // finishes; cancel and the home button finish without writing.
        int id = item.getItemId();
        switch (id) {
            case R.id.contact_save:
                String name = nameField.getText().toString();
                Bitmap image = null;
                ArrayList<StoredItem> contactNumbers = new ArrayList<StoredItem>();

                // Collects one StoredItem per row with a non-empty number: the number text, the
                // type key matched from the spinner label, and the row id from phone_id, where
                // empty text gives 0 for a row not yet in the store.
                for (int x = 0; x < numberListView.getChildCount(); x++) {
                    View listItem = numberListView.getChildAt(x);
                    EditText numberField = (EditText) listItem.findViewById(R.id.edit_phone_number);
                    Spinner typeSpinner = (Spinner) listItem.findViewById(R.id.edit_number_type);
                    TextView phoneId = (TextView) listItem.findViewById(R.id.phone_id);
                    String number = numberField.getText().toString();
                    String text = phoneId.getText().toString();
                    long rowId = 0;
                    if (text != null && !text.isEmpty()) {
                        rowId = Long.parseLong(text);
                    }

                    // Reverse lookup from the selected label to its phone type key, falling back
                    // to TYPE_OTHER when no label matches; picking the mobile label, for example,
                    // gives TYPE_MOBILE.
                    String type = typeSpinner.getSelectedItem().toString();
                    String val = String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                    for (Map.Entry<Integer, String> contactType : phoneTypeLabels.entrySet()) {
                        if (type.equals(contactType.getValue())) {
                            val = String.valueOf(contactType.getKey());
                            break;
                        }
                    }
                    // Rows whose number field is empty are left out of the save.
                    if (number != null && !number.isEmpty()) {
                        StoredItem num = new StoredItem(number, Integer.parseInt(val), rowId);
                        contactNumbers.add(num);
                    }
                }
                // 0 selects create mode; otherwise the existing contact's id selects the update
                // path.
                long contactId = 0L;
                if (contact != null)
                    contactId = contact.contactId;
                if (photoChanged)
                    image = ((BitmapDrawable) photoView.getDrawable()).getBitmap();

                ContactStore contactStore = ContactStore.getInstance(this);
                String middleName = "";
                // contactId 0 means no existing contact, so a new raw contact is inserted.
                if (contactId == 0L) {
                    // first word is the given name, last word the family name, the rest the middle name
                    String[] nameParts = name.split(" ");
                    // Worked example: "Mary Ann Smith" gives first "Mary", middle "Ann " with a
                    // trailing space and last "Smith"; a single word leaves last and middle empty.
                    String lastName = "";
                    String firstName = "";
                    for (int x = 0; x < nameParts.length; x++) {
                        if (x == 0) {
                            firstName = nameParts[x];
                        } else if (x == nameParts.length - 1) {
                            lastName = nameParts[x];
                        } else {
                            middleName = middleName + nameParts[x] + " ";
                        }
                    }
                    // Operation 0 inserts the raw contact with null account type and name; each
                    // later insert back-references index 0, so every row attaches to the raw
                    // contact id this batch produces.
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build());
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName)
                            .build());
                    // One phone Data insert per collected number, all tied to the new raw contact.
                    for (StoredItem num : contactNumbers) {
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, num.number)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, num.type)
                                .build());
                    }
                    // A changed photo is stored as JPEG at quality 80 in a Photo Data row.
                    if (image != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        byte[] photoBytes = stream.toByteArray();
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
                                .build());
                    }
                    // On failure the exception is only printed, and the activity still finishes
                    // below.
                    try {
                        contactStore.context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                } else {
                    // first word is the given name, last word the family name, the rest the middle name
                    String[] nameParts = name.split(" ");
                    // Same name split as in create mode.
                    String middle = "";
                    String firstName = "";
                    String lastName = "";
                    for (int x = 0; x < nameParts.length; x++) {
                        if (x == 0) {
                            firstName = nameParts[x];
                        } else if (x == nameParts.length - 1) {
                            lastName = nameParts[x];
                        } else {
                            middle = middle + nameParts[x] + " ";
                        }
                    }
                    String[] nameParams = new String[]{String.valueOf(contactId)};
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    // Updates the contact's structured name row, selected by contact id and the
                    // name MIME type.
                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection("contact_id=? AND mimetype='vnd.android.cursor.item/name'", nameParams)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middle)
                            .build());
                    // New phone rows in update mode have no back reference to use, so they are
                    // inserted with this raw contact id.
                    long rawContactId = contactStore.getRawContactId(contactId);
                    for (int x = 0; x < contactNumbers.size(); x++) {
                        long numberRowId = contactNumbers.get(x).date;
                        // Row id 0 means the row was added on this screen, so it is inserted; any
                        // other id updates that Data row in place.
                        if (numberRowId == 0L) {
                            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNumbers.get(x).number)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, contactNumbers.get(x).type)
                                    .build());
                        } else {
                            String[] numberParams = new String[]{String.valueOf(numberRowId)};
                            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection("_id=? AND mimetype='vnd.android.cursor.item/phone_v2'", numberParams)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNumbers.get(x).number)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, contactNumbers.get(x).type)
                                    .build());
                        }
                    }
                    if (image != null) {
                        long photoRawContactId = contactStore.getRawContactId(contactId);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        byte[] photoBytes = stream.toByteArray();
                        // Looks up the contact's current photo row so a changed photo replaces its
                        // data rather than adding another photo row.
                        Cursor photoCursor = contactStore.getPhotoCursor(contactId);
                        if (photoCursor != null && photoCursor.getCount() != 0) {
                            // the contact already has a photo row, replace its data
                            photoCursor.moveToFirst();
                            // The _ID of the first photo row limits the update to that row.
                            String[] photoParams = new String[]{
                                    String.valueOf(photoCursor.getLong(photoCursor.getColumnIndex(ContactsContract.Data._ID))),
                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
                            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection("_id=? AND mimetype =?", photoParams)
                                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
                                    .build());
                        } else {
                            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, photoRawContactId)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
                                    .build());
                        }
                        // The cursor is closed once its id has been read, whichever branch ran.
                        if (photoCursor != null) {
                            photoCursor.close();
                        }
                        try {
                            stream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        contactStore.context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                // saved is set and the screen closes whether or not applyBatch succeeded.
                saved = true;
                ContactEditActivity.this.finish();
                return true;

            case R.id.contact_cancel:
                // Closes the screen without saving.
                ContactEditActivity.this.finish();
                return true;

            // The action bar up button finishes without saving, as cancel does.
            case android.R.id.home:

                ContactEditActivity.this.finish();
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Shows a dialog with the photo_location_options items: index 0 opens a chooser for any image
     * with request code 1, index 1 opens the camera with request code 2 once the camera permission
     * check passes.
     */
    public View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.photo_location);

            builder.setItems(R.array.photo_location_options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    switch (which) {
                        case 0:
                            // user wants local picture
                            Intent photoPickerIntent = new Intent();
                            photoPickerIntent.setType("image/*");
                            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                            ContactEditActivity.this.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 1);
                            break;
                        case 1:
                            // user wants to take photo
                            if (PermissionUtils.checkPermissions(activity, new String[]{Manifest.permission.CAMERA})) {
                                // When checkPermissions returns false, no capture starts from this
                                // branch.
                                Intent imgCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(imgCaptureIntent, 2);
                            }
                            break;
                    }

                }
            });
            photoDialog = builder.create();
            photoDialog.show();
        }
    };

    /**
     * For request code 20 a grant launches the same camera capture, with request code 2, as the
     * photo dialog does; a refusal dismisses photoDialog. An empty grantResults counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case 20:
                if (permissionGranted) {
                    Intent imgCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(imgCaptureIntent, 2);
                } else {
                    photoDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request code 2 takes the camera thumbnail Bitmap from the result extras under "data";
     * request code 1 shows the picked image by its content URI. Any result other than
     * RESULT_CANCELED sets photoChanged, which makes save read the bitmap back out of photoView.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled result leaves the photo unchanged.
        switch (resultCode) {
            case RESULT_CANCELED:
                break;
            default:
                if (requestCode == 2) {
                    if (imageReturnedIntent != null) {
                        Bitmap bmp = (Bitmap) imageReturnedIntent.getExtras().get("data");
                        if (bmp != null)
                            photoView.setImageBitmap(bmp);
                    }

                } else if (requestCode == 1) {
                    Uri selectedPhoto = imageReturnedIntent.getData();
                    photoView.setImageURI(selectedPhoto);
                }
                photoChanged = true;
                break;
        }
    }

    /**
     * The add-number button appends a blank row; clicks from other view ids are ignored.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.add_new_number_button:
                addNumberRow(-1);
                break;
        }
    }
}
