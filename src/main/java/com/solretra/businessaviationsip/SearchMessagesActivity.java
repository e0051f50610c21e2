/*
 * Lists the conversations that match a search query, choosing among a set of thread ids, with both
 * the query and the ids taken from the launching intent. A thread matches when its recipients'
 * names (or raw addresses where no contact is found) contain the query, ignoring case, or, when
 * the query is a phone number, when any recipient address contains it. Matches from both passes
 * are merged without duplicates and shown through SearchMessagesAdapter, and a tap opens
 * MessageThreadActivity for that thread. The action bar title shows the number of results and the
 * query.
 */
package com.solretra.businessaviationsip;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.data.ContactStore;
import app.sip.model.EmptyHolder;
import app.bearer.MessageStore;
import app.adapters.SearchMessagesAdapter;
import app.analytics.support.NumberFormatter;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class SearchMessagesActivity extends AppCompatActivity {
    public String[] threadIds;
    public String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_message);

        // get intent and finish if it's not existing
        Intent intent = getIntent();

        if (intent == null) {
            finish();
        }

        // Both extras are needed; the loops below go through every id in the array.
        query = intent.getStringExtra("intent_extra_messages_query");
        threadIds = intent.getStringArrayExtra("intent_extra_thread_id_array");

        // Search and add search results to a list
        ArrayList<String> extraResults = new ArrayList<>();
        ArrayList<String> nameMatches = new ArrayList<>();
        ArrayList<String> numberMatches = new ArrayList<>();

        for (int i = 0; i < threadIds.length; i++) {
            // Each conversation stores its recipients as one comma-separated string.
            String address = MessageStore.getInstance().findConversation(threadIds[i]).recipients;
            String[] addresses = address.split(",");
            String nameResult = "";

            if (addresses != null) {
                ArrayList<Contact> senders = new ArrayList<>();

                for (int k = 0; k < addresses.length; k++) {
                    final Context context = SearchMessagesActivity.this;
                    // Unknown addresses give a null contact, in which case the raw address is used
                    // in the name string.
                    senders.add(ContactStore.getInstance(context).findContact(addresses[k]));

                    if (senders.get(k) != null) {
                        String name = senders.get(k).name;
                        // Names build up with a trailing separator; for example, two recipients
                        // give "Ann, 5551234, ".
                        nameResult = nameResult + name + ", ";
                    } else if (addresses[k] != null) {
                        String number = addresses[k];
                        nameResult = nameResult + number + ", ";
                    }
                }

                // If the contact names match the query, add the thread to the results
                if (nameResult.toLowerCase(Locale.getDefault()).contains(
                        query.toLowerCase(Locale.getDefault()))) {
                    nameMatches.add(threadIds[i]);
                }
            }
        }

        // if the search query is a number
        if (NumberFormatter.isPhoneNumber(query)) {
            // Second pass for number queries; break stops at the first matching address, so each
            // thread is added at most once in this pass.
            for (int i = 0; i < threadIds.length; i++) {
                String address = MessageStore.getInstance().findConversation(threadIds[i]).recipients;
                String[] addresses = address.split(",");

                if (addresses != null) {
                    for (int j = 0; j < addresses.length; j++) {
                        String number = addresses[j];

                        if (number.contains(query)) {
                            numberMatches.add(threadIds[i]);
                            break;
                        }
                    }
                }
            }
        }

        // combine and remove duplicate conversations
        HashSet hashSet = new HashSet();
        ArrayList<Object> total = new ArrayList<>();
        hashSet.addAll(nameMatches);
        hashSet.addAll(numberMatches);
        total.addAll(hashSet);
        // generate total result
        total.addAll(total.size(), extraResults);

        // link to the list
        final ListView list = (ListView) findViewById(R.id.search_message_list_view);
        // generate a listAdapter for the results
        final SearchMessagesAdapter adapter = new SearchMessagesAdapter(
                SearchMessagesActivity.this, android.R.layout.simple_list_item_1, total);
        // The adapter receives plain thread id strings from the search.
        list.setAdapter(adapter);

        // passing the arguments and jump to the thread activity
        list.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position,
                                            long id) {

                        // An EmptyHolder item opens the thread screen with no thread id, so it
                        // starts as a new conversation addressed to the looked-up recipients.
                        if (adapter.getItem(position) instanceof EmptyHolder) {
                            MessageStore store = MessageStore.getInstance();
                            String num = store.findConversation((String) null).recipients;
                            Intent intent = new Intent(getApplicationContext(),
                                    MessageThreadActivity.class);
                            intent.putExtra("incoming_message_thread_id", (String) null);
                            intent.putExtra("incoming_message_from_address", num);
                            intent.putExtra("intent_extra_messages_start_position", 0);
                            startActivity(intent);
                        } else if (adapter.getItem(position) instanceof String) {
                            MessageStore store = MessageStore.getInstance();
                            String targetThreadAddress = store.findConversation(
                                    (String) adapter.getItem(position)).recipients;
                            Intent intent = new Intent(getApplicationContext(),
                                    MessageThreadActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("incoming_message_thread_id",
                                    (String) adapter.getItem(position));
                            intent.putExtra("incoming_message_from_address", targetThreadAddress);
                            startActivity(intent);
                        }
                    }
                });

        // display search message numbers and details in the title text
        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            // For example, three matches for "ann" give the title 3 results for the search "ann".
            supportActionBar.setTitle(
                    String.format(
                            "%s %s \"%s\"",
                            String.valueOf(total.size()),
                            "results for the search",
                            query));
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // A transparent icon keeps the up arrow without showing an app icon.
            supportActionBar.setIcon(android.R.color.transparent);
            supportActionBar.setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(
                            SearchMessagesActivity.this, R.color.primary_bright)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the results and returns to the screen that opened them.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
