/*
 * Builds chat bubbles for one message thread, inflating a new row for each message from one of two
 * layouts chosen by its type, then filling in the time, the body and a failed-delivery indicator.
 * Photos load only when loadImages is on: incoming rows use the first entry of contacts, and
 * outgoing rows use the user's profile photo.
 */
package app.adapters;

import android.content.Context;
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
import app.contacts.ProfilePhotoLoader;
import app.sip.model.MailboxInfo;

import java.util.ArrayList;

/**
 * Rows for one message thread; the type field selects sender layout and delivery state.
 */
public class MessagesAdapter extends ArrayAdapter<MailboxInfo> {

    public Context context;
    public ArrayList<MailboxInfo> messages;
    /**
     * Only the first contact is used, as the photo for every incoming row; when this is null,
     * incoming rows get no photo.
     */
    public ArrayList<Contact> contacts;
    /**
     * Starts false, so no photo loaders run until it is set.
     */
    public boolean loadImages = false;
    public String address;

    public MessagesAdapter(Context context, int textViewResourceId, ArrayList<MailboxInfo> objects) {

        // The messages list is kept in a field and not handed to the base class, so getCount reads
        // messages and returns 0 when it is null.
        super(context, textViewResourceId);

        this.context = context;
        this.messages = objects;
    }

    public MessagesAdapter(Context context, int textViewResourceId, ArrayList<MailboxInfo> objects, String address) {

        super(context, textViewResourceId);

        this.messages = objects;
        this.context = context;
        this.address = address;
    }

    @Override
    public int getCount() {

        int count = 0;

        count = messages != null ? messages.size() : 0;

        return count;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // position must fall within messages, which getCount bounds.
        MailboxInfo sipMessage = messages.get(position);

        View v = null;

        // Type 1 marks a message from the other party, any other value one sent by this user.
        if (sipMessage.type == 1) {

            v = vi.inflate(R.layout.list_item_messages_from_other, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.contact_image);

            if (this.contacts != null && this.loadImages) {

                // Row views are never reused, so each getView for an incoming message starts its
                // own loader.
                new ContactPhotoLoader(imageView, context, false).execute(contacts.get(0));
            }
        } else {

            // Sent
            v = vi.inflate(R.layout.list_item_messages_from_you, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.contact_image);

            if (loadImages) {

                new ProfilePhotoLoader(imageView, context).execute();
            }
        }
        TextView time = (TextView) v.findViewById(R.id.messages_message_time);
        // Made visible first so that only a failed message, type 5, ends up hiding it.
        time.setVisibility(View.VISIBLE);

        time.setText(NetworkUtils.formatTime(sipMessage.timeMillis));
        ImageView failedMessageIcon = (ImageView) v.findViewById(R.id.messages_failed_message_indicator);

        // Type 5 hides the time and shows the failed indicator; 2 hides the indicator; other
        // values leave the layout default.
        if (sipMessage.type == 2) {

            failedMessageIcon.setVisibility(View.GONE);
        }

        if (sipMessage.type == 5) {

            failedMessageIcon.setVisibility(View.VISIBLE);
            time.setVisibility(View.GONE);
        }
        TextView message = (TextView) v.findViewById(R.id.messages_message);
        message.setText(sipMessage.body);
        return v;
    }

}
