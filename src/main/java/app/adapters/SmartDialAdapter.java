/*
 * Lists contacts matched during smart dialing, one row per contact showing a photo, the name, the
 * first phone number formatted, and that number's type label. The base adapter gets no list;
 * getCount and getView both read the contacts field, so that list alone decides what is shown.
 * Rows are recycled through a holder kept in the view tag.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import app.contacts.ContactPhotoLoader;
import app.sip.model.StoredItem;
import app.analytics.support.NumberFormatter;

import java.util.ArrayList;

public class SmartDialAdapter extends ArrayAdapter<Contact> {

    public Context context;
    public ArrayList<Contact> contacts;

    public SmartDialAdapter(Context context, int textViewResourceId, ArrayList<Contact> contacts){
        super(context, textViewResourceId);
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return this.contacts != null ? this.contacts.size() : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SmartDialViewHolder holder;

        final Contact contact = contacts.get(position);

        // Only new rows are inflated and searched for their children; recycled ones take the
        // holder from their tag.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.smart_dial_list_item, null);
            holder = new SmartDialViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.smart_calls_name);
            holder.imageButton = (ImageButton) view.findViewById(R.id.smart_calls_image);
            holder.numberView = (TextView) view.findViewById(R.id.smart_number);
            holder.typeView = (TextView) view.findViewById(R.id.phone_type);
            view.setTag(holder);
        } else {
            holder = (SmartDialViewHolder) view.getTag();
        }

        if (contact != null) {
            // A new photo load starts on every bind.
            new ContactPhotoLoader(holder.imageButton, this.context, false).execute(contact);
        }

        holder.nameView.setText(contact.name);
        // Only the first number is shown, and the list must be non-empty.
        StoredItem number = contact.phoneNumbers.get(0);
        holder.numberView.setText(NumberFormatter.formatNumber(number.number));
        // The label text comes from the number's stored type, resolved with the context.
        holder.typeView.setText(NumberFormatter.getPhoneTypeLabel(number.type, context));

        return view;
    }

    /**
     * Holds a row's child views so that binding needs no repeated lookups.
     */
    public class SmartDialViewHolder {
        public TextView nameView;
        public ImageButton imageButton;
        public TextView numberView;
        public TextView typeView;
    }
}
