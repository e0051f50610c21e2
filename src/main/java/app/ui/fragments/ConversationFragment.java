/*
 * Shows the messages of one conversation thread in a list and keeps that list in step with
 * MessageStore. The first call to loadThread binds the fragment to a thread id, and later calls
 * only reload that same thread. The broadcast receiver registered in onResume calls loadThread
 * whenever a broadcast names the bound thread. onCreateView has to run before loadThread, which
 * uses listView and the adapter. A long press records selectedPosition, and the context menu and
 * its item handler both use it to index into messages, which the adapter shares by reference and
 * which is replaced on every reload.
 */
package app.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.MessagesAdapter;
import app.bearer.MessageStore;
import app.data.ConversationStore;
import app.network.task.ContactLookupTask;
import app.notification.NotificationHub;
import app.sip.model.ContactRecord;
import app.sip.model.MailboxInfo;
import app.analytics.support.PermissionUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.MessageThreadActivity;
import com.solretra.gogosiplibrary.classes.Contact;
import com.solretra.gogosiplibrary.contentprovider.SipMessagesContentProvider;

import java.util.ArrayList;

public class ConversationFragment extends Fragment implements ContactLookupTask.ContactListener {

    public static final String TAG = ConversationFragment.class.getSimpleName();

    // Data
    public ContactRecord thread;
    public ArrayList<Contact> contacts = new ArrayList<Contact>();
    public ArrayList<MailboxInfo> messages = new ArrayList<MailboxInfo>();
    public MessagesAdapter messageAdapter;
    public ListView listView;
    /**
     * Null until the first loadThread call. After that, loadThread with any other id falls through
     * both branches and does nothing.
     */
    public String threadId = null;
    /**
     * Written by the long-click listener before the context menu opens. It indexes messages in
     * onCreateContextMenu and onContextItemSelected.
     */
    public int selectedPosition;
    /**
     * Counted back from the newest message when the list is first scrolled. With 10 messages and
     * offset 0, row 9 is selected; with offset 2, row 7 is selected.
     */
    public int selectionOffset = 0;
    public MessageThreadActivity messageActivity;

    /**
     * Every action registered in onResume is handled the same way. Only a broadcast whose thread
     * extra equals the bound threadId triggers a reload, and one without the extra is ignored.
     */
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String thread = intent.getStringExtra("incoming_message_thread_id");
            if (thread != null && thread.equals(threadId)) {
                loadThread(thread);
            }
        }
    };

    public void loadThread(String threadId) {
        // Reload path for the thread that is already bound. It refreshes the shared list in place
        // on the existing adapter, marks the thread read, and cancels notification id 3 even when
        // the thread is no longer found.
        if (threadId.equals(this.threadId)) {
            thread = MessageStore.getInstance().findConversation(this.threadId);
            if (thread != null) {
                messages = MessageStore.getInstance().getMessages(thread);
                messageAdapter.messages = messages;
                messageAdapter.notifyDataSetChanged();
                MessageStore.getInstance().markConversationRead(thread);
            }

            NotificationManager manager = NotificationHub.getInstance().messageNotifier.manager;
            if (manager != null) {
                manager.cancel(3);
            }
            return;
        }

        // First bind. A later call with a different id reaches neither branch.
        if (this.threadId == null) {
            this.threadId = threadId;
            // Load the new thread
            thread = MessageStore.getInstance().findConversation(this.threadId);
            if (thread != null) {
                messages = MessageStore.getInstance().getMessages(thread);
                // thread.recipients holds the participant numbers, comma separated. The first number is
                // handed to the adapter, and each number gets its own contact lookup.
                String[] numbers = thread.recipients.split(",");
                messageAdapter = new MessagesAdapter(messageActivity, R.id.smart_dial_list_view, messages, numbers[0]);
                // Lookups run only when READ_CONTACTS is granted, one task per recipient number.
                // Their results come back through the ContactListener interface.
                if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    for (String number : numbers) {
                        new ContactLookupTask(this).execute(number);
                    }
                }
                listView.setAdapter(messageAdapter);
                // Jumps near the newest message. For example, 5 messages with selectionOffset 0
                // select row 4.
                listView.setSelection(messages.size() - selectionOffset - 1);
                MessageStore.getInstance().markConversationRead(thread);
            } else {
                // If the thread is not found, the list shows empty. threadId stays set, so later
                // calls for the same id take the reload path.
                messages = new ArrayList<MailboxInfo>();
                messageAdapter = new MessagesAdapter(messageActivity, R.id.smart_dial_list_view, messages);
                listView.setAdapter(messageAdapter);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // messageActivity stays null when the host is any other activity.
        if (context instanceof MessageThreadActivity) {
            messageActivity = (MessageThreadActivity) context;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.forward_message: {
                // Opens a new thread screen and passes only the message body as an extra.
                MailboxInfo forwardMessage = messages.get(selectedPosition);

                Intent intent = new Intent(
                        messageActivity.getApplicationContext(), MessageThreadActivity.class);
                intent.putExtra("intent_extra_messages_forwarded_message", forwardMessage.body);

                startActivity(intent);
                break;
            }
            case R.id.resend_message: {
                // The message leaves the local list before it is sent again, so the list shows one
                // entry fewer until the next reload. The body goes to every comma-separated
                // recipient of the thread.
                MailboxInfo resendMessage = messages.remove(selectedPosition);
                messageAdapter.messages = messages;
                messageAdapter.notifyDataSetChanged();

                String[] numbers = thread.recipients.split(",");
                messageActivity.sendText(numbers, resendMessage.body);
                break;
            }
            case R.id.delete_message: {
                // Removes the message from the list first. The stored row is then found by
                // conversation id and timestamp and deleted by its _id.
                MailboxInfo deleteMessage = messages.remove(selectedPosition);
                ConversationStore store = ConversationStore.getInstance();
                if (deleteMessage != null) {
                    String[] projection = {"_id", "conversation_Id"};
                    String selection = "conversation_Id = " + deleteMessage.conversationId + " AND " + "date" + " = "
                            + deleteMessage.timeMillis;
                    Cursor cursor = store.context.getContentResolver()
                            .query(SipMessagesContentProvider.MESSAGES_URI, projection, selection, null, null);
                    if (cursor != null) {
                        try {
                            cursor.moveToFirst();
                            String conversationId = cursor.getString(cursor.getColumnIndex("conversation_Id"));
                            String where = "_id = " + cursor.getInt(cursor.getColumnIndex("_id"));
                            store.context.getContentResolver().delete(SipMessagesContentProvider.MESSAGES_URI, where, null);
                            // Remove the conversation once its last message is gone
                            if (store.countMessages("conversation_Id = " + conversationId) == 0) {
                                store.deleteConversation(conversationId);
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        cursor.close();
                    }
                }
                // The adapter is refreshed from the local list whether or not the stored row was
                // found and deleted.
                messageAdapter.messages = messages;
                messageAdapter.notifyDataSetChanged();
                break;
            }
        }

        // Runs after any menu item. If the stored thread now reports zero messages, the activity
        // result is flagged so the caller learns the thread is empty.
        if (threadId != null) {
            ContactRecord record = MessageStore.getInstance().findConversation(threadId);
            if (record != null && record.messageCount == 0) {
                Intent intent = getActivity().getIntent();
                intent.putExtra("no_more_messages_in_thread", true);
                messageActivity.setResult(Activity.RESULT_OK, intent);
            }
        }
        // Reports the item as handled for every id, including ones not matched above.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // selectedPosition comes from the long-click listener, which returns false so that the
        // press goes on to open this menu.
        MailboxInfo message = messages.get(selectedPosition);
        // Messages with a value of 5 offer the resend option
        if (message.type == 5) {
            inflater.inflate(R.menu.context_menu_individual_message_resend, menu);
        } else {
            inflater.inflate(R.menu.context_menu_individual_message, menu);
        }
        menu.setHeaderTitle(R.string.message_options);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.conversation_fragment, container, false);

        // Built on the initial empty list. loadThread replaces this adapter when it first binds a
        // thread.
        messageAdapter = new MessagesAdapter(getActivity(), R.id.messages_conversation_list, messages);
        listView = root.findViewById(R.id.messages_conversation_list);
        listView.setAdapter(messageAdapter);

        registerForContextMenu(listView);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                // Returning false leaves the long press unconsumed, so the context menu registered
                // above still opens.
                return false;
            }
        });

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts reach the fragment only while it
        // is resumed.
        getActivity().unregisterReceiver(messageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solretra.texttalk.incomingMessage");
        intentFilter.addAction("com.solretra.texttalk.messageSentSuccessful");
        intentFilter.addAction("com.solretra.texttalk.messageFailure");
        getActivity().registerReceiver(messageReceiver, intentFilter);

        // Refreshes only after a thread has been bound and found, picking up messages that arrived
        // while the fragment was paused. Contact images are loaded only while READ_CONTACTS is
        // granted.
        if (thread != null && messageAdapter != null && threadId != null) {
            thread = MessageStore.getInstance().findConversation(threadId);
            messages = MessageStore.getInstance().getMessages(thread);
            messageAdapter.messages = messages;
            messageAdapter.notifyDataSetChanged();

            messageAdapter.loadImages = PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        }
    }
}
