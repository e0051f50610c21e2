/*
 * Binds contacts into a multi-select ListView, one row per contact showing a photo, the name and
 * the first phone number. Rows are recycled through a holder kept in each row's tag. Each row's
 * checked look is copied from the ListView's own check state, so the list, not the adapter, owns
 * the selection.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.customviews.CheckableRelativeLayout;
import com.solretra.gogosiplibrary.classes.Contact;

import app.contacts.ContactPhotoLoader;

import java.util.List;

public class ContactSelectAdapter extends ArrayAdapter<Contact> {

    public Context context;
    public List<Contact> contacts;

    public ContactSelectAdapter(Context context, int textViewResourceId, List<Contact> contacts) {
        super(context, textViewResourceId, contacts);
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ContactSelectViewHolder holder;

        final Contact contact = contacts.get(position);

        // Only a fresh row is inflated and searched for its children; a recycled row reuses the
        // holder from its tag.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item_select_contact, null);
            holder = new ContactSelectViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.select_contact_name);
            holder.imageButton = (ImageButton) view.findViewById(R.id.select_contact_image);
            holder.checkableLayout = (CheckableRelativeLayout) view.findViewById(R.id.checkable_relative_layout);
            holder.numberView = (TextView) view.findViewById(R.id.select_contact_number);
            view.setTag(holder);
        } else {
            holder = (ContactSelectViewHolder) view.getTag();
        }

        // A new photo load starts on every bind, recycled rows included.
        new ContactPhotoLoader(holder.imageButton, this.context, false).execute(contact);
        holder.nameView.setText(contact.name);
        // The contact must have at least one number, and only the first is shown.
        String number = contact.phoneNumbers.get(0).number;
        holder.numberView.setText(number);

        // The parent is cast to ListView, so this adapter works only inside one.
        ListView list = (ListView)parent;

        // Re-applying the checked state on every bind keeps a recycled row from showing the
        // previous position's selection.
        holder.checkableLayout.setChecked(list.isItemChecked(position));

        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions.
        return false;
    }

    public class ContactSelectViewHolder {
        public TextView nameView;
        public ImageButton imageButton;
        public TextView numberView;
        public CheckableRelativeLayout checkableLayout;
    }
}
