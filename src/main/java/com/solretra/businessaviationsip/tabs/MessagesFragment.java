/*
 * Lists the conversations from the messages content provider and opens a thread or a message
 * search from them. onResume reloads the list each time the tab returns and re-reads the contacts
 * permission for the adapter. The adapter shares the conversations list, so loadConversations
 * refills that list in place and then notifies the adapter. Submitting a search sends the query
 * together with the ids of every loaded conversation.
 */
package com.solretra.businessaviationsip.tabs;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.MessageThreadActivity;
import com.solretra.businessaviationsip.SearchMessagesActivity;
import com.solretra.gogosiplibrary.contentprovider.SipMessagesContentProvider;
import com.solretra.gogosiplibrary.managers.StatusManager;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ConversationAdapter;
import app.analytics.support.PermissionUtils;
import app.data.ConversationStore;
import app.sip.model.ContactRecord;

/**
 * The Messages tab: the conversations, newest first; a tap opens the thread, and the search box
 * searches the messages.
 */
public class MessagesFragment extends TabFragment implements SearchView.OnQueryTextListener {

    public ListView listView;
    public ConversationAdapter adapter;
    /**
     * Shared with the adapter, so it is cleared and refilled rather than replaced; a new list
     * would leave the adapter showing the old one.
     */
    public final List<ContactRecord> conversations = new ArrayList<>();
    public StatusManager.ServiceType state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        listView = (ListView) view.findViewById(R.id.messages_list_view);
        listView.setEmptyView(view.findViewById(R.id.messages_empty));
        adapter = new ConversationAdapter(getActivity(), R.layout.list_item_messages, conversations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, row, position, id) -> {
            Intent thread = new Intent(getActivity(), MessageThreadActivity.class);
            // position indexes the same list the adapter shows, so the tapped row maps to its
            // conversation's id.
            thread.putExtra("incoming_message_thread_id", conversations.get(position).id);
            startActivity(thread);
        });
        ((SearchView) view.findViewById(R.id.messages_search)).setOnQueryTextListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume because the permission can be granted or revoked while the tab is
        // away.
        adapter.loadContacts = PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        loadConversations();
    }

    public void loadConversations() {
        conversations.clear();
        Cursor cursor = getActivity().getContentResolver().query(SipMessagesContentProvider.CONVERSATIONS_URI,
                ConversationStore.conversationColumns, null, null, "date DESC");
        // A null cursor leaves the list empty, so the empty view shows.
        while (cursor != null && cursor.moveToNext()) {
            conversations.add(ConversationStore.getInstance().parseConversation(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        adapter.notifyDataSetChanged();
    }

    public void updateState(StatusManager.ServiceType state) {
        this.state = state;
    }

    @Override
    public void setMenuItems(Menu menu) {
        // Shows and enables only the messages group and hides the groups of the other tabs.
        menu.setGroupVisible(R.id.group_recent, false);
        menu.setGroupVisible(R.id.group_messages, true);
        menu.setGroupEnabled(R.id.group_messages, true);
        menu.setGroupVisible(R.id.group_contacts, false);
    }

    /** Searches all conversations for the text. */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Ids are taken in list order, newest first; with no conversations loaded, an empty array
        // is sent.
        String[] threadIds = new String[conversations.size()];
        for (int i = 0; i < threadIds.length; i++) {
            threadIds[i] = conversations.get(i).id;
        }
        Intent search = new Intent(getActivity(), SearchMessagesActivity.class);
        search.putExtra("intent_extra_messages_query", query);
        search.putExtra("intent_extra_thread_id_array", threadIds);
        startActivity(search);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; only a submit starts
        // a search.
        return false;
    }
}
