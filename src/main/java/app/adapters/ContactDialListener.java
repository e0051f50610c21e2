/*
 * Click handler for a row's contact-info area: when a contact is set, a click opens that contact's
 * details by its id through the adapter; without one the click is ignored.
 */
package app.adapters;

import android.view.View;

import com.solretra.gogosiplibrary.classes.Contact;

public class ContactDialListener
    implements View.OnClickListener
{
    public final RecentCallsAdapter adapter;
    public final Contact contact;

    public ContactDialListener(RecentCallsAdapter recentCallsAdapter, Contact contact) {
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
