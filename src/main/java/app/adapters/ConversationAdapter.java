package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import app.bearer.MessageStore;
import app.data.ConversationStore;
import app.sip.model.ContactRecord;
import app.analytics.support.NumberFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation list rows. The record's number field is the conversation id and its type field a
 * comma-separated recipient list.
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
        ContactRecord sipMesage = conversations.get(position);

        if (sipMesage != null) {
            MessageStore.getInstance();
            MessageStore messageStore = MessageStore.getInstance();
            // Count the unread messages of this conversation
            read = (ConversationStore.getInstance().countMessages("conversation_Id = " + sipMesage.id + " AND read = " + String.valueOf(0)) > 0) ? false : true;
        }

        if (!read) {

            name.setTypeface(null, Typeface.BOLD);
            time.setTypeface(null, Typeface.BOLD);
        }

        // Dereferenced after the null check above, so a null record throws here.
        if (sipMesage.recipients != null) {

            String[] recipientsString = sipMesage.recipients.split(",");
            // Unsaved contacts get negative ids, -1, -2 and so on, so they cannot collide with
            // stored ones.
            int tempContecId = -1;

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
                        contact = new Contact(recipient, tempContecId);
                        contact.addNumber(recipient, 2, 0L);

                        tempContecId--;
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

        if (sipMesage.snippet != null && sipMesage.snippet.length() > 0) {

            String rawText = sipMesage.snippet;
            // Only take the first 20 characters of the sipMesage
            if (rawText.length() > 20) {

                StringBuilder builder = new StringBuilder();
                builder.append(sipMesage.snippet.substring(0, 20))
                        .append("...");
                rawText = builder.toString();
            }

            // Trim new lines
            rawText = rawText.replace(System.getProperty("line.separator"), " ");
            message.setText(rawText);
            // The time is set only when there is a snippet; empty conversations show no time.
            time.setText(NetworkUtils.formatTime(sipMesage.timeMillis));
        } else {

            message.setText("");
        }

        return v;
    }


}
