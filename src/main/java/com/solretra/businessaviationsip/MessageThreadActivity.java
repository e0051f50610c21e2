/*
 * Drives one conversation screen, either for an existing thread named by a thread id in the
 * launching intent, or for a new thread where the user builds a recipient list by typing, through
 * smart dial suggestions, or by picking contacts in SelectContactsActivity. Recipients collect in
 * the contacts list, which feeds the toolbar title, the send button and the call menu item.
 * updateTitle must run after that list changes, because updateSendButton decides whether
 * recipients exist by comparing the title to the add-recipient hint. Sending turns recipients into
 * dialable numbers and starts an SmsSendTask, whose showResult callback supplies the thread id of
 * a new thread; refreshLayout then hides the recipient field and the conversation fragment loads
 * the thread. The service type, kept current by a receiver registered between onResume and
 * onPause, decides whether texting and calling are offered.
 */
package com.solretra.businessaviationsip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.data.ContactStore;
import app.bearer.SipManager;
import app.core.GogoApp;
import app.network.task.SmsSendTask;
import app.ui.FinishOnClickListener;
import app.ui.MessageThreadDismissListener;
import app.dialog.AirplaneModeDialog;
import app.ui.fragments.ConversationFragment;
import app.ui.fragments.SmartDialFragment;
import app.analytics.support.NumberFormatter;
import app.analytics.support.PermissionUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;
import com.solretra.gogosiplibrary.managers.StatusManager;
import com.solretra.gogosiplibrary.service.SipService;

import java.util.ArrayList;

/**
 * Single thread of messages for a conversation
 */
public class MessageThreadActivity extends AppCompatActivity implements
        Toolbar.OnMenuItemClickListener,
        TextWatcher,
        SmartDialFragment.SmartDialListener,
        SmsSendTask.SmsCallback {

    /**
     * Set to this activity in onCreate and used for store lookups, network checks and
     * unregistering the receiver.
     */
    public Context context;

    public Toolbar toolbar;
    public Menu menu;
    public EditText recipientInput;
    public ImageView recipientDoneButton;
    /**
     * Request code for SelectContactsActivity, matched again in onActivityResult.
     */
    public static final int PICK_CONTACTS = 40;
    /**
     * Recipients of the message being composed. contains checks keep duplicates out, so equality
     * follows Contact.equals. A size of exactly one enables calling and the thread menu.
     */
    public ArrayList<Contact> contacts = new ArrayList<>();

    /**
     * Null for a new conversation until showResult adopts the id returned by the send task.
     */
    public String threadId;
    public Intent intent;
    public EditText messageInput;
    public FrameLayout smartDialContainer;
    public String addRecipientHint;
    public ConversationFragment conversationFragment;
    public ImageButton sendButton;
    public ImageView watermarkView;
    public TextView charCountView;

    /**
     * Initialised with the field, so the same manager serves the conversation and smart dial
     * fragments.
     */
    public FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Last recipient text handled by afterTextChanged, so an unchanged value does not repeat the
     * search.
     */
    public String lastRecipientText;
    public SmartDialFragment smartDialFragment;

    public String invalidRecipientMessage;
    /**
     * Set by sendMessage when no thread exists yet; the next showResult clears it and takes its
     * result as the thread id.
     */
    public boolean newThreadPending = false;
    /**
     * Tells refreshLayout to apply the forwarded message from the intent once.
     */
    public boolean forwardedPending = false;
    /**
     * Both permission flags start false and onResume flips them when the real grant state differs.
     * Recipients from the launching intent are added in onCreate while this is still false, so at
     * that point only text that is a phone number becomes a contact.
     */
    public boolean hasContactsPermission = false;
    public boolean hasRecordAudioPermission = false;
    public MenuItem callContactItem;

    /**
     * Stays null until onResume or a broadcast sets it; updateSendButton and updateCallButton fill
     * it from the status manager when they find it null.
     */
    public StatusManager.ServiceType serviceType;

    /**
     * Receiver for sip service state change
     */
    public BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than the service state change are ignored.
            if (intent.getAction().equals("com.solretra.texttalk.serviceStateChange")) {
                String extra = intent.getStringExtra("currentState");
                // valueOf throws IllegalArgumentException for a name that is not a ServiceType
                // constant, and NullPointerException if the extra is missing: such a broadcast is
                // ignored.
                try {
                    serviceType = StatusManager.ServiceType.valueOf(extra);
                } catch (IllegalArgumentException | NullPointerException e) {
                    return;
                }
                // The send button is refreshed before the call item, and both use the service type
                // just stored.
                updateSendButton();
                updateCallButton();
            }
        }
    };

    /**
     * Show or hide the smart dial results depending on whether the search found any
     */
    @Override
    public void onSmartDialResult(Boolean hasResult) {
        // Called back by SmartDialFragment, so the suggestion area only shows when the search
        // found matches.
        setSmartDialVisible(hasResult);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    /**
     * Watches only the recipient field, because onCreate registers this activity on recipientInput
     * alone. Non-empty text shows the done button and searches smart dial if that fragment exists,
     * while empty text hides the suggestions and the done button.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (!editable.toString().equals(lastRecipientText)) {
            // Reads the field itself, which here is the same text as the editable being reported.
            lastRecipientText = recipientInput.getText().toString();
            if (!TextUtils.isEmpty(editable)) {
                recipientDoneButton.setVisibility(View.VISIBLE);
                if (smartDialFragment != null) {
                    smartDialContainer.setVisibility(View.VISIBLE);
                    smartDialFragment.search(lastRecipientText);
                }
            } else {
                setSmartDialVisible(false);
                recipientDoneButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Add the selected contact as a recipient
     */
    @Override
    public void onContactSelected(Contact contact) {
        // A contact already in the list is not added twice, but the input is still cleared below.
        if (!contacts.contains(contact)) {
            contacts.add(contact);
            updateTitle();
            updateSendButton();
            updateCallButton();
        }

        // clear the recipient input
        recipientInput.setText("");
        setSmartDialVisible(false);
        messageInput.requestFocus();
    }

    /**
     * Show or hide the smart dial fragment
     *
     * @param visible indicating whether smartdial fragment should be displayed
     */
    public final void setSmartDialVisible(boolean visible) {
        if (visible) {
            // The tag lookup stops a second smart dial fragment from being added when this is
            // called again; an existing instance is reused.
            boolean exists = fragmentManager.findFragmentByTag("smartdial") != null;
            if (!exists) {
                if (smartDialFragment == null) {
                    smartDialFragment = new SmartDialFragment();
                }
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(
                        R.id.smartDialContainer,
                        smartDialFragment,
                        "smartdial");
                ft.commit();
            }
            // The container is shown even when the fragment was already added.
            smartDialContainer.setVisibility(View.VISIBLE);
        } else {
            smartDialContainer.setVisibility(View.GONE);
            // Hiding suggestions also hides the watermark.
            setWatermarkVisible(false);
        }
    }

    /**
     * Whether to show watermark
     *
     * @param visible boolean indicating if watermark should be shown
     */
    public final void setWatermarkVisible(boolean visible) {
        if (visible) {
            watermarkView.setVisibility(View.VISIBLE);
        } else {
            watermarkView.setVisibility(View.GONE);
        }
    }

    /**
     * Set up the views and the conversation fragment for this thread
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_thread);

        addRecipientHint = getResources().getString(R.string.add_recipient);
        context = this;

        // The support action bar is hidden; the layout's Toolbar carries the menu and its clicks
        // come to onMenuItemClick.
        getSupportActionBar().hide();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_back);
        // The navigation arrow closes the screen through FinishOnClickListener.
        toolbar.setNavigationOnClickListener(new FinishOnClickListener(this));

        recipientInput = (EditText) findViewById(R.id.recipient_text);
        recipientInput.addTextChangedListener(this);

        recipientDoneButton = (ImageView) findViewById(R.id.recipient_done);
        // The done button stays hidden until recipient text is typed.
        recipientDoneButton.setVisibility(View.GONE);

        messageInput = (EditText) findViewById(R.id.messages_compose_edit_text);
        // The message field has its own watcher, which keeps the character count and the send
        // button current.
        messageInput.addTextChangedListener(charCountWatcher);

        smartDialContainer = (FrameLayout) findViewById(R.id.smartDialContainer);

        // The conversation fragment is always added; it is filled later by loadThread in onResume
        // or showResult.
        conversationFragment = new ConversationFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(
                R.id.conversationContainer,
                conversationFragment,
                "conversation");
        ft.commit();

        sendButton = (ImageButton) findViewById(R.id.send_message);
        watermarkView = (ImageView) findViewById(R.id.watermark);
        charCountView = (TextView) findViewById(R.id.messages_character_count);
        // Starts at 140 remaining and 0 parts, and stays hidden until text is typed.
        charCountView.setText(String.valueOf(140) + " / " + "0");
        charCountView.setVisibility(View.INVISIBLE);

        invalidRecipientMessage = getResources().getString(R.string.invalid_recipient);
        intent = getIntent();

        if (intent != null) {
            // A missing extra leaves threadId null, which means a new conversation.
            threadId = intent.getStringExtra("incoming_message_thread_id");

            String recipient = intent.getStringExtra("incoming_message_from_address");

            if (recipient != null) {
                // The sender address may hold several comma-separated numbers; addRecipients
                // resolves each one.
                addRecipients(recipient);
            }

            intent.getIntExtra("intent_extra_messages_start_position", 0);

            String message = intent.getStringExtra("intent_extra_messages_forwarded_message");

            if (message != null) {
                // Marked so that refreshLayout applies the forwarded text again and, for a new
                // thread, moves focus to the recipient field.
                forwardedPending = true;
                messageInput.setText(message);
            }
        }

        // refreshLayout chooses between the new-thread and existing-thread layouts; updateTitle
        // then sets the title and send button from the recipients.
        refreshLayout();
        updateTitle();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter serviceStateChangeFilter = new IntentFilter();
        serviceStateChangeFilter.addAction("com.solretra.texttalk.serviceStateChange");
        // Because a broadcast permission is given, only senders holding that permission reach this
        // receiver.
        registerReceiver(serviceStateReceiver, serviceStateChangeFilter, GogoApp.BROADCAST_PERMISSION, null);

        // The service type is read again on each resume, because broadcasts are not received while
        // paused.
        serviceType = SipManager.instance.statusManager.serviceType;

        // redraw buttons
        updateSendButton();

        // hasThreadId is also true when only the intent carries an id, so threadId is checked
        // separately before loading.
        if (hasThreadId() && threadId != null) {
            conversationFragment.loadThread(threadId);
        }

        // refresh permissions
        if (hasContactsPermission != PermissionUtils.hasPermission(
                this, Manifest.permission.READ_CONTACTS)) {

            // Flipping is enough, because the flag and the real grant state are known to differ at
            // this point.
            hasContactsPermission = !hasContactsPermission;
            updateTitle();
        }

        if (hasRecordAudioPermission != PermissionUtils.hasPermission(
                this, Manifest.permission.RECORD_AUDIO)) {

            // A change in audio permission can show or hide the call item.
            hasRecordAudioPermission = !hasRecordAudioPermission;
            updateCallButton();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume, so the receiver is only registered while the
        // screen is in front.
        context.unregisterReceiver(serviceStateReceiver);
    }

    @Override
    public SipService getSipService() {
        // Hands out the SIP service held by the application object.
        return GogoApplication.instance.getSipService();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; the field below is updated as well,
        // because hasThreadId reads the field.
        setIntent(intent);
        // The thread id comes with the new intent; recipients from the earlier intent stay until
        // something reloads them.
        this.intent = intent;
        threadId = intent.getStringExtra("incoming_message_thread_id");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // with exactly one recipient, add the thread menu
        if (contacts.size() == 1) {
            // The thread menu is inflated only when there is exactly one recipient; otherwise the
            // menu stays empty.
            menuInflater.inflate(R.menu.menu_message_thread, menu);
        }

        // Returning true shows the menu, even when nothing was inflated.
        return true;
    }

    /**
     * Add all recipients and try to find contact if a name
     *
     * @param recipientText text input to add as a recipient
     */
    public final void addRecipients(String recipientText) {
        // Comma-separated entries are handled one by one; for example, "5551234,Ann" gives one
        // number entry and one name entry.
        String[] split = recipientText.split(",");

        for (String text : split) {
            Contact contact = null;

            // Without contacts permission no lookup is made and only text that is a phone number
            // can become a recipient.
            if (hasContactsPermission) {
                if (NumberFormatter.isPhoneNumber(text)) {
                    contact = ContactStore.getInstance(context).findContactByNumber(text);
                } else {
                    // contacts with a phone number whose name contains the text
                    String selection = "display_name LIKE ? AND has_phone_number = ?";
                    // Matches names containing the trimmed text, for example "ann" becomes
                    // "%ann%", and the "1" limits results to contacts that have a phone number.
                    String[] selectionArgs = {"%" + text.trim() + "%", "1"};
                    ArrayList<Contact> matchedContacts = ContactStore.getInstance(
                            context).queryContacts(ContactStore.phoneUri, selection, selectionArgs);

                    // Only a single match is accepted; no match or several matches leave the entry
                    // unresolved.
                    if (matchedContacts.size() == 1) {
                        contact = matchedContacts.get(0);
                        // The query returns contacts without their numbers, so those are loaded
                        // separately; sendMessage and the call item read the first one.
                        contact.phoneNumbers.addAll(ContactStore.getInstance(context).getPhoneNumbers(contact.id));
                    }
                }
            }

            if (contact == null && NumberFormatter.isPhoneNumber(text)) {
                // Create a contact on the fly
                contact = new Contact(text, 0L);
                contact.addPhoneNumber(text, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, 0L);
            }

            if (contact == null) {
                // Each unresolved entry gets its own toast, shown near the top of the screen; the
                // other entries are still added.
                Toast toast = Toast.makeText(
                        this, invalidRecipientMessage + " " + text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 130);
                toast.show();
            } else if (!contacts.contains(contact)) {
                contacts.add(contact);
            }
        }

        // refresh the call button for the new recipients
        updateCallButton();
    }

    /** The contacts picked in SelectContactsActivity become recipients. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with another request code, or cancelled picks, are ignored.
        if (requestCode == PICK_CONTACTS && resultCode == RESULT_OK) {
            // SelectContactsActivity returns its picks as one comma-separated string, which
            // addRecipients splits again.
            addRecipients(data.getStringExtra("comma_separated_numbers"));
            updateTitle();
        }
    }

    /**
     * On click, can send a message or add a new recipient
     *
     * @param view view that triggered this action
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_message:
                try {
                    // With no network the airplane mode dialog is shown; when SIP is unavailable
                    // nothing happens. A NullPointerException from these checks or from sending is
                    // logged.
                    if (!app.network.NetworkUtils.isNetworkAvailable(context)) {
                        AirplaneModeDialog.show(this);
                    } else if (SipManager.instance.sipAvailable) {
                        sendMessage();
                    }
                } catch (NullPointerException e) {
                    Log.e("MessageThreadActivity", e.getMessage());
                }

                break;
            case R.id.pick_contacts:
                // The picked numbers come back through onActivityResult.
                startActivityForResult(new Intent(this, SelectContactsActivity.class), PICK_CONTACTS);
                break;
            case R.id.recipient_done:
                // The typed text may hold several comma-separated entries.
                String recipient = recipientInput.getText().toString();
                addRecipients(recipient);
                updateTitle();

                recipientInput.setText("");
                messageInput.requestFocus();
                break;
            default:
                break;
        }
    }

    /**
     * Private helper to take text from UI and send the message
     */
    public final void sendMessage() {
        String[] phoneNumbers;

        // Each contact gives its first phone number; for example, two recipients give an array of
        // two numbers.
        if (contacts.size() > 0) {
            // if contacts were set, do not try to parse the number field
            phoneNumbers = new String[contacts.size()];

            for (int i = 0; i < contacts.size(); i++) {
                phoneNumbers[i] = contacts.get(i).phoneNumbers.get(0).number;
            }
        } else {
            // With no contacts, the raw recipient text is split on commas instead.
            String recipientText = recipientInput.getText().toString();
            phoneNumbers = recipientText.split(",");
        }

        String message = messageInput.getText().toString();

        ArrayList<String> listOfNumbers = new ArrayList<>();
        String[] validPhoneNumbers = null;
        boolean allValid = true;
        // Converts each entry to dialable form and stops at the first empty or invalid one, after
        // which nothing is sent.
        for (int i = 0; i < phoneNumbers.length; i++) {
            listOfNumbers.add(NumberFormatter.toDialable(phoneNumbers[i]));
            if (listOfNumbers.get(i).length() == 0) {
                allValid = false;
                break;
            } else {
                String dialable = listOfNumbers.get(i);
                // An entry is rejected if it contains a dot, starts with a minus sign, or fails
                // the phone number check; for example, "555.1234" is rejected.
                if (dialable.contains(".") || dialable.charAt(0) == '-' ||
                    !NumberFormatter.isPhoneNumber(dialable)) {
                    allValid = false;
                    break;
                }
            }
        }

        if (allValid) {
            if (listOfNumbers.get(listOfNumbers.size() - 1).trim().equals("")) {
                listOfNumbers.remove(listOfNumbers.size() - 1);
            }

            // Only reached when every entry passed, so a null array below means at least one entry
            // was invalid.
            validPhoneNumbers = new String[listOfNumbers.size()];
            listOfNumbers.toArray(validPhoneNumbers);
        }

        if (validPhoneNumbers != null) {
            // For a new thread, the send result will supply the thread id.
            if (!hasThreadId()) {
                newThreadPending = true;
            }

            sendText(validPhoneNumbers, message);
            // Clearing the field runs charCountWatcher, which hides the count and disables the
            // send button.
            messageInput.setText("");
        } else {
            // Dismissing the dialog is handled by MessageThreadDismissListener.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.invalid_recipient))
                    .setMessage(getString(R.string.invalid_recipient_message))
                    .setCancelable(false)
                    .setNeutralButton(
                            getString(R.string.ok),
                            new MessageThreadDismissListener(MessageThreadActivity.this))
                    .show();
        }
    }

    /**
     * True when threadId is set or the current intent carries a thread id extra.
     */
    public final boolean hasThreadId() {
        if (threadId == null) {
            if (intent == null || intent.getStringExtra("incoming_message_thread_id") == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Refresh layout to display either new thread or existing thread
     */
    public final void refreshLayout() {
        // An existing thread hides the recipient entry, the suggestions and the watermark.
        if (hasThreadId()) {
            setSmartDialVisible(false);
            if (recipientInput.getVisibility() != View.GONE) {
                recipientInput.setVisibility(View.GONE);
                setWatermarkVisible(false);
            }
        } else {
            // A new thread shows the suggestion area, adding the smart dial fragment if needed,
            // and shows the watermark when the recipient field was hidden before.
            setSmartDialVisible(true);
            if (recipientInput.getVisibility() != View.VISIBLE) {
                setWatermarkVisible(true);
                recipientInput.setVisibility(View.VISIBLE);
            }
            // Applies the forwarded text once and then moves focus to the recipient field so a
            // recipient can be entered.
            if (forwardedPending) {
                String message = intent.getStringExtra(
                        "intent_extra_messages_forwarded_message");
                messageInput.setText(message);
                forwardedPending = false;
                recipientInput.requestFocus();
            }
        }
    }

    public final void updateCallButton() {
        boolean canCallContact = false;
        // Calling needs exactly one recipient, a service type that allows calls, and audio
        // permission.
        if (contacts.size() == 1) {
            if (serviceType == null) {
                serviceType = SipManager.instance.statusManager.serviceType;
            }

            boolean canPlaceCall = serviceType.equals(StatusManager.ServiceType.VOICE_AND_TEXT) ||
                    serviceType.equals(StatusManager.ServiceType.CALLING_ONLY);

            canCallContact = canPlaceCall && hasRecordAudioPermission;
        }

        // On the first call, the thread menu is inflated into the toolbar; later calls reuse that
        // menu.
        if (menu == null) {
            toolbar.inflateMenu(R.menu.menu_message_thread);
            menu = toolbar.getMenu();
        }

        // The call item's visibility and enabled state follow the same flag.
        callContactItem = menu.findItem(R.id.messages_call_contact);
        callContactItem.setVisible(canCallContact);
        callContactItem.setEnabled(canCallContact);
        callContactItem.setVisible(canCallContact);
    }

    /**
     * Enable or disable send button based on the message input and service state of the phone
     */
    public final void updateSendButton() {
        int messageLength = messageInput.getText().length();

        // Recipients count as present when the title differs from the add-recipient hint;
        // updateTitle sets the title to the hint exactly when no contact names are shown.
        boolean hasRecipients = addRecipientHint != null;

        if (toolbar != null && toolbar.getTitle() != null) {
            hasRecipients = !toolbar.getTitle().equals(addRecipientHint);
        }

        // Falls back to the status manager's current type when none was stored yet.
        if (serviceType == null) {
            serviceType = SipManager.getInstance(this).statusManager.serviceType;
        }

        boolean canText = serviceType.equals(StatusManager.ServiceType.VOICE_AND_TEXT) ||
                serviceType.equals(StatusManager.ServiceType.TEXT_ONLY);

        // Sending needs a service type that allows text, a non-empty message and recipients;
        // otherwise the button is disabled and hidden.
        if (canText && messageLength > 0 && hasRecipients) {
            sendButton.setEnabled(true);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setEnabled(false);
            sendButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Update the title display for the add recipient field
     */
    public final void updateTitle() {
        // An empty name list shows the add-recipient hint instead, which updateSendButton then
        // reads as having no recipients.
        String title = NumberFormatter.formatContactNames(contacts);

        if (title.equals("")) {
            title = addRecipientHint;
        }

        toolbar.setTitle(title);
        // The send button depends on the title just set.
        updateSendButton();
    }

    /**
     * Close this activity when back button is pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen. Other keys return false without calling super, so this
        // activity does not handle them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * On click, can go back or call the contact of this thread
     *
     * @param menuItem menu item that was clicked
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Home finishes the screen; the call item starts a call to the single recipient.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.messages_call_contact) {
            try {
                if (!app.network.NetworkUtils.isNetworkAvailable(context)) {
                    AirplaneModeDialog.show(this);
                } else if (SipManager.instance.sipAvailable) {
                    // Uses the first number of the first contact, and broadcasts an outgoing call
                    // request with the action "inCall".
                    String phone = contacts.get(0).phoneNumbers.get(0).number;
                    Intent callIntent = new Intent();
                    callIntent.setAction("inCall");
                    callIntent.putExtra("phone_number", phone);
                    callIntent.putExtra("isIncomingCall", false);
                    sendBroadcast(callIntent);
                }
            } catch (NullPointerException e) {
                Log.e("MessageThreadActivity", e.getMessage());
            }
        }

        // Every item click is reported as handled.
        return true;
    }

    /**
     * Updates the character counter and the send button on each change to the message text.
     */
    public TextWatcher charCountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // If there's text then update the char count.
            if (s.length() > 0) {
                charCountView.setVisibility(View.VISIBLE);
                // Shows the characters left in the current 140-character part and the number of
                // full parts; for example, 150 characters gives 130 / 1, and 140 gives 140 / 1.
                int charCount = 140 -
                        s.length() % 140;
                int messagePartCount =
                        s.length() / 140;
                charCountView.setText(String.valueOf(charCount) + " / " +
                        String.valueOf(messagePartCount));
            } else {
                charCountView.setVisibility(View.INVISIBLE);
            }

            // The send button follows the message length on each edit.
            updateSendButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The message is sent in the background by SmsSendTask, which reports back through showResult;
     * a send event is also recorded for analytics.
     */
    public void sendText(String[] phoneNumbers, String message) {
        new SmsSendTask(
                phoneNumbers, MessageThreadActivity.this).execute(message);
        GogoApplication.appServices.sendEvent(
                "Text",
                "SendAMessage");
    }

    @Override
    public void showResult(String result) {
        // The first result after a new-thread send becomes the thread id, which switches the
        // screen to the existing-thread layout.
        if (newThreadPending) {
            // The first send result is taken as the new thread id; surrounding whitespace is
            // trimmed off.
            newThreadPending = false;
            threadId = result.trim();
            // With threadId now set, refreshLayout hides the recipient entry.
            refreshLayout();

            try {
                conversationFragment.loadThread(threadId);
            } catch (NullPointerException e) {
                Log.e("MessageThreadActivity", e.getMessage());
            }

            updateTitle();
        }

        // Reloads the conversation after each send so the new message appears; after a new thread
        // this repeats the load above.
        if (threadId != null && !threadId.isEmpty()) {
            conversationFragment.loadThread(threadId);
        }

        // Records a send event labelled with the device id from SipManager.
        GogoApplication
                .appServices
                .sendEventWithLabel(
                        "Text",
                        getString(R.string.send_text),
                        SipManager.instance.getAmpDeviceId());
    }
}
