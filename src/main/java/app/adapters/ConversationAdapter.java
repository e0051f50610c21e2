package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import app.network.NetworkUtils;
import app.contacts.ContactPhotoLoader;
import app.data.ContactStore;
import app.data.ConversationStore;
import app.sip.model.ContactRecord;
import app.analytics.support.NumberFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation list rows. The record's id is the conversation id and its recipients a
 * comma-separated list.
 */
public class ConversationAdapter extends ArrayAdapter<ContactRecord> {

    public Context context;
    public static final String TAG = ConversationAdapter.class.getSimpleName();
    public boolean loadContacts = false;
    public List<ContactRecord> conversations;

    public ConversationAdapter(Context context, int textViewResourceId, List<ContactRecord> objects) {

        super(context, textViewResourceId, objects);
        this.context = context;
        this.conversations = objects;
        loadContacts = false;
    }

    @Override
    public int getCount() {

        int count = 0;
        count = conversations != null ? conversations.size() : 0;

        return count;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = null;
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.list_item_messages, null);

        TextView name = (TextView) v.findViewById(R.id.messages_contact_name);
        TextView message = (TextView) v.findViewById(R.id.messages_snippet);
        TextView time = (TextView) v.findViewById(R.id.messages_time);
        final ImageView contactImageView = (ImageView) v.findViewById(R.id.messages_contact_image);

        boolean read = false;
        ContactRecord conversation = conversations.get(position);

        if (conversation != null) {
            // Count the unread messages of this conversation
            read = ConversationStore.getInstance().countMessages("conversation_Id = " + conversation.id + " AND read = 0") == 0;
        }

        if (!read) {

            name.setTypeface(null, Typeface.BOLD);
            time.setTypeface(null, Typeface.BOLD);
        }

        // Dereferenced after the null check above, so a null record throws here.
        if (conversation.recipients != null) {

            String[] recipientsString = conversation.recipients.split(",");
            // Unsaved contacts get negative ids, -1, -2 and so on, so they cannot collide with
            // stored ones.
            int tempContactId = -1;

            if (recipientsString != null) {

                ArrayList<Contact> recipients = new ArrayList<>();

                int size = recipientsString.length;

                for (String recipient : recipientsString) {

                    // Find or create a contact for each recipient
                    Contact contact = null;

                    // Do we try and actually lookup the name
                    if (loadContacts) {

                        contact = ContactStore.getInstance(context).findContact(recipient);
                    }

                    // If we don't find the contact we are going to define one for our use
                    if (contact == null && recipient != null) {

                        // We did not find the contact in contact list so instead we will create a contact record without saving it
                        contact = new Contact(recipient, tempContactId);
                        contact.addNumber(recipient, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, 0L);

                        tempContactId--;
                    }


                    // We got a contact object now we need to load in the contact photo
                    if (contact != null && (size == 1 && loadContacts)) {

                        new ContactPhotoLoader(contactImageView, context, false).execute(contact);
                    }

                    recipients.add(contact);


                    // Use the group image when there are multiple recipients
                    if (recipients.size() > 1) {

                        Drawable contactImageDrawable = ContextCompat.getDrawable(context, R.drawable.default_multiple_contact_circle_small);
                        contactImageView.setImageDrawable(contactImageDrawable);

                    }


                }


                name.setText(NumberFormatter.formatContactNames(recipients));

            }
        }

        if (conversation.snippet != null && conversation.snippet.length() > 0) {

            String rawText = conversation.snippet;
            // Only take the first 20 characters of the snippet
            if (rawText.length() > 20) {

                StringBuilder builder = new StringBuilder();
                builder.append(conversation.snippet.substring(0, 20))
                        .append("...");
                rawText = builder.toString();
            }

            // Trim new lines
            rawText = rawText.replace(System.getProperty("line.separator"), " ");
            message.setText(rawText);
            // The time is set only when there is a snippet; empty conversations show no time.
            time.setText(NetworkUtils.formatTime(conversation.timeMillis));
        } else {

            message.setText("");
        }

        return v;
    }


}
