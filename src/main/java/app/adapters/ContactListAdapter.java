/*
 * Backs a contact list that groups rows under first-letter headers and opens a details screen when
 * a row's name or photo is tapped. The adapter keeps its own contacts list instead of the base
 * ArrayAdapter's, so getCount, getItem and getView all read that field. The ContactFilter is
 * created on first request and hands back a filtered list through setFilterResults, which replaces
 * the field and redraws the list. Each row is inflated once and then reused through a view holder,
 * and a background loader fills in its photo.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.ContactDetailsActivity;
import com.solretra.gogosiplibrary.classes.Contact;

import app.contacts.ContactFilter;
import app.contacts.ContactPhotoLoader;

import java.util.ArrayList;

public class ContactListAdapter extends ArrayAdapter<Contact> implements Filterable, ContactFilter.FilterListener {


    /**
     * May be null; getCount then reports 0 and getItem returns null. Each filter result replaces
     * it as a whole.
     */
    public ArrayList<Contact> contacts;
    public ContactFilter filter;
    public Context context;
    public static final String TAG = ContactListAdapter.class.getSimpleName();



    public ContactListAdapter(Context context, int textViewResourceId, ArrayList<Contact> contacts) {

        // The list is not passed to the base class, so the base storage stays empty and the list
        // view relies on the overridden getCount and getItem.
        super(context, textViewResourceId);
        this.context = context;
        this.contacts = contacts;
    }


    public class ContactViewHolder {

        public ImageButton imageButton;
        public TextView nameView;
        public TextView alphaView;

    }


    @Override
    public int getCount() {

        int count = 0;
        synchronized (this) {

            count = contacts != null ? contacts.size() : 0;
        }
        return count;
    }

    @Override
    public Filter getFilter() {

        // Built lazily and then reused, so every filter request goes through the same
        // ContactFilter instance.
        if (filter == null) {

            filter = new ContactFilter(this, context);
        }
        return filter;
    }

    @Override
    public void setFilterResults(ArrayList<Contact> filtered) {

        // Swaps the reference instead of copying the list, and notifyDataSetChanged makes the list
        // view query getCount again and rebuild the visible rows.
        contacts = filtered;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final Contact contact = contacts.get(position);

        final ContactViewHolder holder;

        // A recycled row already carries its holder in its tag, so the findViewById lookups run
        // only when a row is first inflated.
        if (view == null) {

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.list_item_contacts, null);


            holder = new ContactViewHolder();

            holder.nameView = (TextView) (view.findViewById(R.id.contact_name));
            holder.nameView.setClickable(true);

            holder.imageButton = (ImageButton) view.findViewById(R.id.contact_image);
            holder.alphaView = (TextView) (view.findViewById(R.id.alpha_letter));

            view.setTag(holder);
        } else {

            holder = (ContactViewHolder) view.getTag();


        }


        // A row shows a letter header when its name starts with a different letter from the
        // previous row's, compared without case: after "adam", "Anna" shows no letter, while "bob"
        // shows "B".
        boolean isFirstInSection = false;

        if (position == 0) {

            isFirstInSection = true;
        } else {

            try {


                Contact contactPrev = contacts.get(position - 1);


                // A null or empty name on either side starts a new section.
                if (contactPrev.name == null || contact.name == null || contactPrev.name.isEmpty()
                        || contact.name.isEmpty() || !contactPrev.name.substring(0, 1).equalsIgnoreCase(contact.name.substring(0, 1))) {

                    isFirstInSection = true;
                } else {

                    isFirstInSection = false;
                }
            } catch (ClassCastException exception) {

                Log.e(TAG, "previous item not a contact");
                isFirstInSection = true;
            }
        }


        if (isFirstInSection) {

            if (contact.name != null && !contact.name.isEmpty()) {

                holder.alphaView.setText(contact.name.substring(0, 1).toUpperCase());
            } else {

                holder.alphaView.setText("");
            }

        } else {

            holder.alphaView.setText("");
        }

        holder.imageButton.setClickable(true);
        // The listener captures this row's contact, so each time a recycled row is rebound it gets
        // a new listener tied to its new contact.
        holder.imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openContactDetails(contact.id);

            }

        });

        // Load the contact image in the background
        new ContactPhotoLoader(holder.imageButton, context, false).execute(contact);

        // Set the contact name
        holder.nameView.setText(contact.name);
        holder.nameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                openContactDetails(contact.id);

            }

        });
        Drawable callButtonIcon = ContextCompat.getDrawable(context, R.drawable.call_icon);
        callButtonIcon.setColorFilter(new LightingColorFilter(ContextCompat.getColor(context, R.color.primary_dark), 0));
        return view;

    }


    private void openContactDetails(long contactId) {

        Intent contactDetailsActivity = new Intent(this.context, ContactDetailsActivity.class);
        contactDetailsActivity.putExtra("contact-detail-id", contactId);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is not an
        // Activity.
        contactDetailsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(contactDetailsActivity);

    }

    @Override
    public Contact getItem(int position) {

        Contact contact = null;
        synchronized (this) {

            contact = contacts != null ? contacts.get(position) : null;
        }
        return contact;
    }


}
