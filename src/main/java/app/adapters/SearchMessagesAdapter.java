/*
 * Renders search results of mixed kinds. A String item is a conversation key and is drawn as a
 * message row with participants, photo, snippet and time; an EmptyHolder item draws a blank search
 * row; any other item gets the search layout unfilled. No row is recycled, because every call
 * inflates fresh layouts and ignores the passed view. Conversation data comes from the message
 * store, and participant names and photos come from the contact store.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import app.bearer.MessageStore;
import app.data.ContactStore;
import app.sip.model.ContactRecord;
import app.sip.model.EmptyHolder;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchMessagesAdapter extends ArrayAdapter<Object> {

    public Context context;
    public List<Object> items;

    public SearchMessagesAdapter(Context context, int textViewResourceId, List<Object> items){
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This default row is what gets returned for any item that is neither a String nor an
        // EmptyHolder.
        View row = inflater.inflate(R.layout.list_item_search_messages, null);

        if (items.get(position) instanceof String){
            row = inflater.inflate(R.layout.list_item_messages, null);
            TextView name = (TextView)row.findViewById(R.id.messages_contact_name);
            TextView snippet = (TextView) row.findViewById(R.id.messages_snippet);
            TextView time = (TextView) row.findViewById(R.id.messages_time);
            ImageView image = (ImageView) row.findViewById(R.id.messages_contact_image);

            // A conversation must exist for the key, because its recipients, snippet and time fill
            // the row.
            ContactRecord record = MessageStore.getInstance().findConversation((String)items.get(position));

            // The record's recipients are comma-separated participant keys; each key is looked up as
            // a contact.
            String[] keys = record.recipients.split(",");
            Contact[] contacts = new Contact[keys.length];

            ContactStore store = ContactStore.getInstance(context);

            String nameText = "";

            // Each known contact adds its name and sets the photo, so when several participants
            // have contacts, the last one's photo is the one shown.
            for (int i=0; i < keys.length; i++){
                contacts[i] = store.findContact(keys[i]);

                if (contacts[i] != null) {
                    ByteArrayInputStream imageStream = null;
                    // The photo is the first column of the first row of the contact's photo
                    // cursor, decoded as a bitmap; if there is no row or the blob is null, the
                    // default circle image is used.
                    Cursor cursor = store.getPhotoCursor(contacts[i].id);

                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                byte[] data = cursor.getBlob(0);
                                if (data != null) {
                                    cursor.close();
                                    imageStream = new ByteArrayInputStream(data);
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }

                    if (imageStream != null){
                        Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                        image.setImageBitmap(bitmap);
                    }
                    else {
                        image.setImageResource(R.drawable.default_contact_circle_small);
                    }

                    nameText = nameText + contacts[i].name + ", ";
                }
                else if (keys[i] != null) {
                    // Participants without a contact are shown by their raw key.
                    nameText = nameText + keys[i] + ", ";
                }
            }

            // Each name is followed by ", ", so the last two characters are cut: participants A
            // and B give "A, B, ", which becomes "A, B".
            if (nameText.length() >= 2) {
                nameText = nameText.substring(0, nameText.length() - 2);
            }

            name.setText(nameText);

            // Snippets longer than 35 characters are cut to their first 35, with no ellipsis.
            if (record.snippet.length() > 35) {
                snippet.setText(record.snippet.substring(0, 35));
            }
            else {
                snippet.setText(record.snippet);
            }

            final long messageTime = record.timeMillis;

            Date date = new Date(messageTime);

            Calendar cal = Calendar.getInstance();

            Date messageDate = new Date(messageTime);

            // The year and the day of year are read by formatting the message time and parsing the
            // digits, using the device's default time zone.
            int year = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.US).format(messageDate));

            String dateToShow;

            // A message from an earlier calendar year shows month, day and year. Otherwise a
            // message on today's day of year shows only hours and minutes, and one on any other
            // day shows month and day.
            if (cal.get(Calendar.YEAR) - year >= 1) {
                dateToShow = "MMM dd, yyyy";
            }
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("DDD", Locale.US);
                int day = cal.get(Calendar.DAY_OF_YEAR);
                int dayOfYear = Integer.parseInt(sdf.format(messageDate));
                if ((day - dayOfYear) == 0) {
                    dateToShow = "HH:mm";
                }
                else {
                    dateToShow = "MMM dd";
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat(dateToShow, Locale.US);
            String dateText = sdf.format(date);
            time.setText(dateText);
        }
        else if (items.get(position) instanceof EmptyHolder){
            row = inflater.inflate(R.layout.list_item_search_messages, null);
            TextView name = (TextView)row.findViewById(R.id.search_message_name);
            TextView number = (TextView) row.findViewById(R.id.search_message_string);

            name.setText(null);
            number.setText(null);
        }
        return row;
    }
}
