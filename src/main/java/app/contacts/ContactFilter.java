package app.contacts;

import android.content.Context;
import android.database.DatabaseUtils;
import android.widget.Filter;

import app.data.ContactStore;

import com.solretra.gogosiplibrary.classes.Contact;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A Search filter implementation using a filter parameter and the ContactStore. Filtering
 * results are posted back to the listener:
 *
 * @see FilterListener
 */
public class ContactFilter extends Filter {

    public FilterListener listener;
    public Filter.FilterResults results;
    public ArrayList<Contact> matches;
    public Context context;

    public interface FilterListener {
        public void setFilterResults(ArrayList<Contact> matches);
    }

    /**
     * Construct a filter with the given contact filter listener.
     *
     * @see FilterListener
     */
    public ContactFilter(FilterListener listener, Context context) {
        super();
        this.listener = listener;
        this.context = context;
    }

    /**
     * Runs on the Filter worker thread.
     */
    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        ArrayList<Contact> filteredItems = new ArrayList<Contact>();
        // Lowercased with the default locale before building the LIKE patterns, so matching
        // depends on the device locale.
        CharSequence filterString = constraint.toString().toLowerCase(Locale.getDefault());
        results = new FilterResults();

        if (filterString != null) {
            String filterConstraint = filterString.toString().trim();
            ContactStore contactStore = ContactStore.getInstance(context);
            // LIKE patterns as quoted SQL literals: anywhere in the value, and at its start
            String containsPattern = DatabaseUtils.sqlEscapeString("%" + filterConstraint.trim() + "%");
            String prefixPattern = DatabaseUtils.sqlEscapeString(filterConstraint.trim() + "%");
            // AND binds tighter than OR: a name match needs has_phone_number = 1, but a data1
            // match is accepted regardless of that flag.
            String selection = "display_name LIKE " + containsPattern
                    + " AND has_phone_number = ? OR data1 LIKE " + containsPattern;
            String[] selectionArgs = {"1"};
            // Contacts whose number or name starts with the constraint come first
            String sortOrder = "CASE WHEN data1 LIKE " + prefixPattern + " THEN 1 WHEN display_name LIKE "
                    + prefixPattern + " THEN 1 END desc, display_name asc";
            matches = ContactStore.parseContacts(contactStore.context.getContentResolver()
                    .query(ContactStore.phoneUri, ContactStore.contactColumns, selection, selectionArgs,
                            sortOrder));
            if (matches != null) {
                filteredItems = (ArrayList<Contact>) matches.clone();
            }
            results.count = filteredItems.size();
            results.values = filteredItems;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        // Hands over this search's results.
        listener.setFilterResults((ArrayList<Contact>) results.values);
    }
}
