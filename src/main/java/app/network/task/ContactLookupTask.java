/*
 * Looks up a Contact by the name in params[0] off the UI thread, then adds it to a
 * ConversationFragment's contact list if it is not already there. The listener is cast to Fragment
 * for the store's context and to ConversationFragment for the update, so it must be both. The
 * updated list is then pushed into the fragment's MessageThreadActivity and MessagesAdapter so the
 * title, call button and message list reflect it.
 */
package app.network.task;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import app.data.ContactStore;
import app.adapters.MessagesAdapter;
import app.ui.fragments.ConversationFragment;

import com.solretra.businessaviationsip.MessageThreadActivity;
import com.solretra.gogosiplibrary.classes.Contact;

public class ContactLookupTask extends AsyncTask<String, Void, Contact> {

   public static final String tag = ContactLookupTask.class.getSimpleName();

   public interface ContactListener {

   }

   public ContactListener listener;

   public ContactLookupTask(ContactListener listener) {
      this.listener = listener;
   }

   @Override
   public Contact doInBackground(String... params) {
      String name = params[0];
      Fragment fragment = (Fragment) this.listener;
      ContactStore contactStore = ContactStore.getInstance(fragment.getContext());
      return contactStore.findContactByName(name);
   }

   @Override
   public void onPostExecute(Contact result) {
      ConversationFragment fragment = (ConversationFragment) listener;
      // A null result (no contact of that name) changes nothing; contains relies on Contact's
      // equals to keep duplicates out.
      if (result != null && !fragment.contacts.contains(result)) {
         fragment.contacts.add(result);
         MessageThreadActivity activity = fragment.messageActivity;
         // The activity and the adapter get the same list object as the fragment, so all three
         // share it; title and call button are refreshed before the adapter redraws.
         activity.contacts = fragment.contacts;
         activity.updateTitle();
         activity.updateCallButton();
         MessagesAdapter adapter = fragment.messageAdapter;
         adapter.contacts = fragment.contacts;
         adapter.notifyDataSetChanged();
      }
   }

}
