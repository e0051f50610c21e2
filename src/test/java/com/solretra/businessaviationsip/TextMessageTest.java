/*
 * Drives one boarded session through the whole messaging flow and checks each stage: send and
 * delivery, an incoming reply and a notification, a refused text and its resend, forward and
 * delete, the Messages tab list, a recipient-less send, and search. messageType reads stored
 * message rows through the content resolver. pick drives a message's long-press menu. The single
 * test shares static FarEnd state (deliveryCode, sentMessages) across its steps, so their order
 * matters: later counts such as three sent messages depend on every earlier send.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.contentprovider.SipMessagesContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.bearer.SipManager;
import app.ui.fragments.ConversationFragment;
import app.sip.AccountHost;
import start.AppStart;
import start.Contacts;
import start.Flight;
import start.Wait;

/** Jobs 10, 11 and 12: a text is sent and delivered, a reply arrives, the Messages tab lists and searches them. */
@RunWith(RobolectricTestRunner.class)
public class TextMessageTest {

    /** The newest stored message with this text: its type, -1 without one. */
    private int messageType(Context context, String body) {
        // Only the type column of rows whose body matches exactly is read, newest id first, so
        // when one text is stored more than once the latest row decides.
        try (Cursor cursor = context.getContentResolver().query(SipMessagesContentProvider.MESSAGES_URI,
                new String[] {"type"}, "body = ?", new String[] {body}, "_id DESC")) {
            // An empty result gives -1, which the delete step relies on to prove the row is gone.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /** Long-presses the message at this position of the open thread and picks this item of the menu that the app shows. */
    private void pick(ConversationFragment conversation, int position, int item) throws Exception {
        ListView list = conversation.listView;
        // getChildAt indexes only the rows that are on screen, so the row is scrolled into view
        // first and then found by its offset from the first visible row. For example, position 5
        // with first visible 3 is child 2.
        list.setSelection(position);
        Wait.until(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        // The app shows the menu as the latest AlertDialog, whose list adapter holds MenuItems.
        // Items are matched by id rather than by place, so the menu's order does not affect the
        // test.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Reached when no entry of the shown menu carries the requested id.
        throw new AssertionError("the menu has no such item");
    }

    @Test
    public void textIsSentDeliveredAnsweredListedAndFound() throws Exception {
        MainActivity main = Flight.board(200);
        Flight.atgAboveServiceAltitude(17);
        Wait.until(() -> SipManager.instance.sipAvailable);
        // Every send completes with this code until it is changed for the refusal step and set
        // back afterwards.
        FarEnd.deliveryCode = 200;
        Contacts.add(main, "Ivy", "Chen", "5550142");
        ActivityController<? extends Activity> mainScreen = AppStart.CONTROLLERS.get(main);

        // The Messages tab's New message, also after the Contacts tab was shown.
        main.tabsHeader.getChildAt(3).performClick();
        main.tabsHeader.getChildAt(2).performClick();
        assertTrue(main.menu.performIdentifierAction(R.id.messages_new_message, 0));
        // The main screen is paused as if covered by the thread screen. It is resumed later so the
        // Messages tab reloads its threads.
        mainScreen.pause();
        // The menu action only records the start request, and AppStart.launch then runs that
        // activity as the host would.
        MessageThreadActivity thread = (MessageThreadActivity) AppStart.launch(MessageThreadActivity.class,
                shadowOf(main).getNextStartedActivity());
        ((EditText) thread.findViewById(R.id.recipient_text)).setText("5550142");
        thread.findViewById(R.id.recipient_done).performClick();
        ((EditText) thread.findViewById(R.id.messages_compose_edit_text)).setText("Wheels up at nine");
        thread.findViewById(R.id.send_message).performClick();

        // Sending completes asynchronously. Each sentMessages entry is read as [target URI, body].
        Wait.until(() -> FarEnd.sentMessages.size() == 1);
        assertEquals("sip:5550142@" + AccountHost.SBC_ADDRESS, FarEnd.sentMessages.get(0)[0]);
        assertEquals("Wheels up at nine", FarEnd.sentMessages.get(0)[1]);
        // The stored type for this text turns to 2 once the far end accepts it. After a refusal
        // the test waits for 5 instead.
        Wait.until(() -> messageType(main, "Wheels up at nine") == 2);

        // The reply shows in the open thread; a text of another thread is notified.
        FarEnd.incomingMessage("sip:5550142@" + AccountHost.SBC_ADDRESS, "See you there");
        // The thread's list growing from one to two messages shows that the reply from the same
        // number joins the open thread.
        Wait.until(() -> thread.conversationFragment.messages.size() == 2);
        // A text from a number with no open thread is expected to raise a notification, which
        // Wait.next polls for under id 3.
        FarEnd.incomingMessage("sip:5550199@" + AccountHost.SBC_ADDRESS, "Catering is aboard");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification arrived = Wait.next(() -> shadowOf(notifications).getNotification(3));
        assertEquals("Catering is aboard", shadowOf(arrived).getContentText());

        // A text the far end refuses is marked failed, and resending it sends it again.
        FarEnd.deliveryCode = 488;
        ((EditText) thread.findViewById(R.id.messages_compose_edit_text)).setText("Gate change");
        thread.findViewById(R.id.send_message).performClick();
        // With the refusal code set, the newest stored row for this text reaches type 5.
        Wait.until(() -> messageType(main, "Gate change") == 5);
        FarEnd.deliveryCode = 200;
        ConversationFragment conversation = thread.conversationFragment;
        // The refused text was sent last, so it is the thread's last message (index size - 1).
        pick(conversation, conversation.messages.size() - 1, R.id.resend_message);
        // Three sends in all: the first text, the refused one and the resend. The newest row for
        // the resent text becomes 2 again.
        Wait.until(() -> FarEnd.sentMessages.size() == 3 && messageType(main, "Gate change") == 2);

        // Forward and delete from the thread.
        pick(conversation, 0, R.id.forward_message);
        assertEquals("Wheels up at nine", shadowOf(thread).getNextStartedActivity()
                .getStringExtra("intent_extra_messages_forwarded_message"));
        // Deleting removes the stored row at once, but the in-memory list only shrinks after
        // loadThread reloads it. That is why the size is compared after the reload.
        int before = conversation.messages.size();
        pick(conversation, 0, R.id.delete_message);
        assertEquals(-1, messageType(main, "Wheels up at nine"));
        conversation.loadThread(conversation.threadId);
        assertEquals(before - 1, conversation.messages.size());

        // Back on the Messages tab: the threads, newest first, with the saved contact's name.
        thread.finish();
        mainScreen.resume();
        // Two threads exist, one per number, and the one with the most recent message, "Gate
        // change", comes first.
        assertEquals(2, main.messagesFragment.conversations.size());
        assertEquals("Gate change", main.messagesFragment.conversations.get(0).snippet);
        ListView threads = main.messagesFragment.listView;
        // Row 0's name comes from the address book contact added earlier, matched by its number.
        assertEquals("Ivy Chen", ((TextView) threads.getAdapter().getView(0, null, threads)
                .findViewById(R.id.messages_contact_name)).getText().toString());
        // Clicking row 1, the other thread, must pass that thread's id to the started activity.
        main.messagesFragment.listView.performItemClick(null, 1, 1);
        assertEquals(main.messagesFragment.conversations.get(1).id,
                shadowOf(main).getNextStartedActivity().getStringExtra("incoming_message_thread_id"));

        // A text without a recipient is refused.
        MessageThreadActivity empty = (MessageThreadActivity) AppStart.launch(MessageThreadActivity.class,
                new Intent(main, MessageThreadActivity.class));
        ((EditText) empty.findViewById(R.id.messages_compose_edit_text)).setText("To nobody");
        // No recipient was set on this screen, so the send is refused with a dialog.
        empty.findViewById(R.id.send_message).performClick();
        assertEquals(main.getString(R.string.invalid_recipient),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The count stays at three: the refused send never reached the far end.
        assertEquals(3, FarEnd.sentMessages.size());
        // The one recipient picked from the smart dial results can be called.
        ((EditText) empty.findViewById(R.id.recipient_text)).setText("5550142");
        // Smart dial results fill in after the number is typed, so Wait.next polls until the
        // list's first row exists.
        android.view.View result = Wait.next(() -> empty.smartDialFragment.listView.getChildAt(0));
        empty.smartDialFragment.listView.performItemClick(result, 0, 0);
        assertEquals(1, empty.contacts.size());
        assertTrue(empty.callContactItem.isVisible());

        // The query is part of the saved number, and the search screen that the submit starts
        // lists exactly one entry.
        main.messagesFragment.onQueryTextSubmit("0142");
        Intent search = shadowOf(main).getNextStartedActivity();
        SearchMessagesActivity found = (SearchMessagesActivity) AppStart.launch(SearchMessagesActivity.class, search);
        assertEquals(1, ((android.widget.ListView) found.findViewById(R.id.search_message_list_view)).getAdapter().getCount());
    }
}
