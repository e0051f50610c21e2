/*
 * Click handler that, when it holds a contact, opens that contact's details screen through the
 * adapter's context; with a null contact a click does nothing.
 */
package app.adapters;

import android.view.View;

import com.solretra.gogosiplibrary.classes.Contact;

public class ContactCallListener
    implements View.OnClickListener
{
    public final RecentCallsAdapter adapter;
    public final Contact contact;

    public ContactCallListener(RecentCallsAdapter recentCallsAdapter, Contact contact) {
        this.adapter = recentCallsAdapter;
        this.contact = contact;
    }

    @Override
    public void onClick(final View view) {
        if (this.contact != null) {
            RecentCallsAdapter.startContactDetails(this.adapter, this.contact.id);
        }
    }
}
