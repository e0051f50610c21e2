/*
 * Lists the phone numbers of one contact, and each row has a call button and a text button whose
 * visibility follows the SIP service type. Every getView call inflates a new row, and the public
 * view fields hold the widgets of the row built last. Each number is normalized once, and that
 * form drives the displayed text, the call broadcast and the conversation lookup. A call tap
 * checks the live service type and the voiceEnabled flag again, while the text button opens the
 * message thread and reuses an existing conversation when one matches the number.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.MessageThreadActivity;
import com.solretra.gogosiplibrary.contentprovider.SipMessagesContentProvider;
import com.solretra.gogosiplibrary.managers.StatusManager;

import app.data.ConversationStore;
import app.bearer.SipManager;
import app.sip.model.ContactRecord;
import app.sip.model.StoredItem;
import app.analytics.support.NumberFormatter;

import java.util.List;

public class ContactNumbersAdapter extends ArrayAdapter<StoredItem> {
    
    public static final String TAG = ContactNumbersAdapter.class.getSimpleName();
    public Context context;
    public List<StoredItem> numbers;
    /**
     * Starts false, and while it is false every call tap only shows the unavailable toast.
     */
    public boolean voiceEnabled = false;
    
    public ImageButton callButton;
    public TextView numberView;
    public TextView typeView;
    public ImageButton textButton;
    public LinearLayout infoLayout;
    public StatusManager.ServiceType serviceType;

    public ContactNumbersAdapter(Context context, int resource, List<StoredItem> objects){
   	super(context, resource, objects);
   	this.context = context; 
   	this.numbers = objects;
   	// Read once here, so button visibility follows the service type in effect when the adapter was
   	// created, while the call listener reads the current value on each tap.
   	this.serviceType = SipManager.getInstance(this.getContext()).statusManager.serviceType;
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
   	    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   	    // convertView is ignored; each call inflates a new row, using the parent's layout params
   	    // without attaching the row to it.
   	    View v = vi.inflate(R.layout.list_item_contact_numbers, parent, false);
   	    this.callButton = (ImageButton) v.findViewById(R.id.call_button_contact);
   	    this.numberView = (TextView) v.findViewById(R.id.dialog_phone_number);
   	    this.typeView = (TextView) v.findViewById(R.id.dialog_phone_type);
   	    this.textButton = (ImageButton) v.findViewById(R.id.text_button_contact);
   	    this.infoLayout = (LinearLayout) v.findViewById(R.id.contact_number_contact_info);
		
   	    StoredItem item = this.numbers.get(position);
   	    // The call broadcast and the conversation query use this normalized number, not the raw
   	    // item value; the display uses a further formatted copy.
   	    final String number = NumberFormatter.normalizeNumber(item.number);
   	    //Provide the number and its type
   	    if(this.numberView != null){
	   	    String formattedNumber = NumberFormatter.formatNumber(number);
	   	    this.numberView.setText(formattedNumber);
    	    }
   	    if( this.typeView != null){
   		this.typeView.setText(NumberFormatter.getNumberTypeLabel(item.type, this.context));
   	    }
   	    //Will call the contact
   	    View.OnClickListener callListener = new View.OnClickListener(){
   		
   		@Override
                public void onClick(View v) {
   		    try{
	   		StatusManager.ServiceType serviceType = SipManager.instance.statusManager.serviceType;
	   		// A call needs both a service type that includes calling and voiceEnabled; TEXT_ONLY
	   		// or a false flag leads to the toast.
	   		if ((serviceType.equals(StatusManager.ServiceType.VOICE_AND_TEXT) || serviceType.equals(StatusManager.ServiceType.CALLING_ONLY)) && voiceEnabled){
	   		    
	   		   ContactNumbersAdapter.this.openCallIntent(number);
	   		}
	   		else{
	   		    Toast.makeText(context.getApplicationContext(), 
	   			    "Voice calling currently unavailable.",
	   			    Toast.LENGTH_LONG).show();
	   		}
   		    }
   		    catch(NullPointerException exception){
   			
   			exception.getMessage();
   		    }
                }
   	    };
   	    this.callButton.setOnClickListener(callListener);
   	    Drawable callContactButton = ContextCompat.getDrawable(this.context, R.drawable.ic_action_call);
   	    callContactButton.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
   	    this.callButton.setImageDrawable(callContactButton);
   	    if(this.infoLayout != null){
   		this.infoLayout.setClickable(true);
   		// The info area shares the call listener and stays clickable whatever the service type, so
   		// it can still start a call where the call button is hidden, for example under
   		// CALLING_ONLY.
   		this.infoLayout.setOnClickListener(callListener);
   	    }
   	    
   	    this.textButton.setVisibility(View.VISIBLE);
   	    Drawable textContactButton = ContextCompat.getDrawable(this.context, R.drawable.ic_ggtt_text_bubble);
   	    textContactButton.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
   	    this.textButton.setImageDrawable(textContactButton);
   	    this.textButton.setOnClickListener(new View.OnClickListener(){
   	
		
		@Override
                public void onClick(View v) {
		    Intent messageIntent = new Intent(context.getApplicationContext(), MessageThreadActivity.class);
		    ContactRecord contactRecord = null;
		    // Look up an existing conversation with this number
		    if(number != null){
			// The argument holds no % wildcard, so LIKE matches only a recipients value equal to
			// the number, and a conversation that lists it among several recipients is not found;
			// the first matching row supplies the thread.
			Cursor cursor = ConversationStore.getInstance().context.getContentResolver()
				.query(SipMessagesContentProvider.CONVERSATIONS_URI, ConversationStore.conversationColumns,
					"recipients LIKE ?", new String[]{number}, null);
			if(cursor.moveToFirst()){
			    contactRecord = ConversationStore.getInstance().parseConversation(cursor);
			}
			cursor.close();
		    }
		    String contactString = number;
		    
		    // An existing thread is opened by its id with its stored recipients; otherwise only
		    // the number is passed.
		    if(contactRecord != null){
			
			contactString = contactRecord.recipients;
			messageIntent.putExtra("incoming_message_thread_id", contactRecord.id);
			messageIntent.putExtra("incoming_message_from_address", contactString);
		    
		    }
		    else{
			
			messageIntent.putExtra("incoming_message_from_address", number);
			
		    }
		    context.startActivity(messageIntent);
                }       	       	    
   	    });
   	    
   	    // VOICE_AND_TEXT shows both buttons, TEXT_ONLY shows only the text button, and any other
   	    // type hides both, which overrides the visibility set above.
   	    if(this.serviceType == StatusManager.ServiceType.VOICE_AND_TEXT){
   		
   		this.showButton(callButton);
   		this.showButton(textButton);
   
   	    }
   	    else if(this.serviceType == StatusManager.ServiceType.TEXT_ONLY){
   		this.showButton(textButton);
   		this.hideButton(callButton);
   	    }
   	    else{
   		this.hideButton(callButton);
   		this.hideButton(textButton);
   	    
   	    }
   	   return v;
    }
    
    
    private void openCallIntent(String number){
	
	Intent callIntentAction = new Intent();
	// The call is requested as an "inCall" broadcast marked as outgoing, not by starting an
	// activity directly.
	callIntentAction.setAction("inCall");
	callIntentAction.putExtra("phone_number", number);
	callIntentAction.putExtra("isIncomingCall", false);
	this.context.sendBroadcast(callIntentAction);	    
    }

    /**
     * GONE also frees the button's space in the row, and turning off clicks keeps a hidden button
     * inert.
     */
    public final void hideButton(ImageButton button){
	
	button.setVisibility(View.GONE);
	button.setClickable(false);
    }
    public final void showButton(ImageButton button){
	
	button.setVisibility(View.VISIBLE);
	button.setClickable(true);
    }
    
    
}
