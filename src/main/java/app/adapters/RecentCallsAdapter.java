/*
 * Shows recent calls grouped by row: each item is a list of call entries, the first entry gives
 * the number and time, and the entries' types choose the arrow icons. Rows are recycled through a
 * holder in the view tag, so getView must reset every view it may have changed. An optional
 * contact lookup replaces the number with the contact's name and photo and makes the image and
 * info area open the contact details. The call button broadcasts a call request, and the shared
 * icons are built once per adapter.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.ContactDetailsActivity;
import com.solretra.gogosiplibrary.classes.Contact;
import com.solretra.gogosiplibrary.managers.StatusManager;

import app.bearer.SipManager;
import app.contacts.ContactPhotoLoader;
import app.data.ContactStore;
import app.sip.model.CallEntry;
import app.analytics.support.NumberFormatter;
import app.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentCallsAdapter
    extends ArrayAdapter<ArrayList<CallEntry>>
{
    /**
     * An entry's type must equal one of these strings exactly to get an icon; any other type hides
     * its slot.
     */
    public final String incomingLabel = "Incoming";
    public final String outgoingLabel = "Outgoing";
    public final String missedLabel = "Missed";
    public final String voicemailLabel = "Voicemail";
    /**
     * Read once from the SIP manager at construction, so an existing adapter does not see a later
     * service change; the manager instance must exist before construction.
     */
    public StatusManager.ServiceType serviceType;

    public List<ArrayList<CallEntry>> calls;
    public Context context;

    /**
     * Both flags default to off and are read on every bind, so a change shows on the next redraw.
     */
    public boolean showContactInfo = false;

    public boolean showCallButton = false;

    /**
     * Built once here and shared by all rows, instead of decoding and tinting bitmaps on every
     * bind.
     */
    public CallIcons icons;

    public RecentCallsAdapter(Context context, int textViewResourceId, List<ArrayList<CallEntry>> calls) {
        super(context, textViewResourceId, calls);
        this.context = context;
        this.calls = calls;
        this.serviceType = SipManager.instance.statusManager.serviceType;
        this.icons = new CallIcons(context);
    }

    @Override
    public int getCount() {
        return this.calls != null ? this.calls.size() : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RecentCallViewHolder holder;

        if (view == null){
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item_recent_calls, parent, false);
            holder = new RecentCallViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.recent_calls_name);
            holder.dateView = (TextView) view.findViewById(R.id.recent_calls_date);
            holder.callButton = (ImageButton) view.findViewById(R.id.recent_calls_call);
            holder.contactImage = (ImageButton) view.findViewById(R.id.recent_calls_image);
            holder.contactInfoLayout = (LinearLayout) view.findViewById(R.id.recent_calls_contact_info);
            holder.callTypeLayout = (LinearLayout) view.findViewById(R.id.call_type_images);
            view.setTag(holder);
            view.setLongClickable(true);
        }
        else {
            holder = (RecentCallViewHolder)view.getTag();
        }

        final ArrayList<CallEntry> historyEntryList = calls.get(position);
        final CallEntry historyEntry = historyEntryList.get(0);
        // The shown text uses the formatted number; the normalized form below is only the key for
        // the contact lookup.
        final String phoneNumber = NumberFormatter.formatNumber(historyEntry.number);
        holder.nameView.setText(phoneNumber);

        final String match = NumberFormatter.normalizeNumber(historyEntry.number);

        String date = NetworkUtils.formatTime(historyEntry.timeMillis);

        holder.dateView.setText(date);

        Drawable dialDrawable = ContextCompat.getDrawable(context, R.drawable.ic_action_call);
        // The dial icon is fetched and tinted black on every bind.
        dialDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        holder.callButton.setImageDrawable(dialDrawable);

        // The button shows only when it is enabled and the service type allows calls; otherwise it
        // is INVISIBLE and still keeps its space in the row.
        if (showCallButton && (serviceType.equals(StatusManager.ServiceType.VOICE_AND_TEXT) ||
            serviceType.equals(StatusManager.ServiceType.CALLING_ONLY))) {
            holder.callButton.setFocusable(true);
            holder.callButton.setClickable(true);
            holder.callButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.callButton.setVisibility(View.INVISIBLE);
        }

        // A new listener is attached on every bind so that it always dials this row's first entry
        // and never a recycled row's number; the raw entry number is sent, not the formatted one.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startCall(RecentCallsAdapter.this, historyEntry.number);
                }
                catch (NullPointerException e) {

                }
            }
        });

        // Each image slot maps to the entry at the same index. For a group of two entries in a
        // layout of three slots, slots 0 and 1 get icons by type, while slot 2 keeps "-1", falls
        // to the default case and is hidden.
        LinearLayout imageLayout = holder.callTypeLayout;
        for (int i=0; i < imageLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView) imageLayout.getChildAt(i);

            imageView.setPadding(10,20,10,0);
            // Visibility is reset first because a recycled row may have hidden this slot earlier.
            imageView.setVisibility(View.VISIBLE);

            String type = "-1";

            if (i < historyEntryList.size()) {
                type = historyEntryList.get(i).type;
            }

            // Switching on a String throws if a type is null; the labels are usable as case
            // values only because they are final fields with constant initializers.
            switch (type) {
                case missedLabel:
                    imageView.setImageDrawable(this.icons.missedIcon);
                    break;
                case incomingLabel:
                    imageView.setImageDrawable(this.icons.incomingIcon);
                    break;
                case outgoingLabel:
                    imageView.setImageDrawable(this.icons.outgoingIcon);
                    break;
                case voicemailLabel:
                    imageView.setImageDrawable(this.icons.outgoingIcon);
                    break;
                default:
                    imageView.setVisibility(View.GONE);
                    break;
            }
        }

        // A recycled row may have shown a contact: with no match it gets the default photo and no
        // contact listeners again.
        if (this.showContactInfo) {
            // The lookup uses the normalized number; a found contact's name replaces the formatted
            // number set above.
            ContactStore contactStore = ContactStore.getInstance(context);
            final Contact contact = contactStore.findContact(match);

            if (contact != null) {
                new ContactPhotoLoader(holder.contactImage, context, false).execute(contact);

                holder.nameView.setText(contact.name);
                // The image and the info area each get a listener bound to this contact, and both
                // open its details by id.
                holder.contactImage.setOnClickListener(new ContactCallListener(this, contact));
                holder.contactInfoLayout.setOnClickListener(new ContactDialListener(this, contact));
            } else {
                holder.contactImage.setImageResource(R.drawable.ic_person_no_image);
                holder.contactImage.setOnClickListener(null);
                holder.contactInfoLayout.setOnClickListener(null);
                holder.contactInfoLayout.setClickable(false);
            }
        }

        return view;
    }

    /**
     * The new-task flag lets this start an activity from a context that is not an Activity, such
     * as the application context.
     */
    public static void startContactDetails(RecentCallsAdapter adapter, long identifier) {
        Intent contactDetailIntent = new Intent(adapter.context, ContactDetailsActivity.class);
        contactDetailIntent.putExtra("contact-detail-id", identifier);
        contactDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.context.startActivity(contactDetailIntent);
    }

    /**
     * Sends a broadcast with action "inCall" carrying the number and an outgoing flag; it is
     * handled by whatever receiver registered for that action.
     */
    public static void startCall(RecentCallsAdapter adapter, String phoneNumber) {
        Intent intent = new Intent();
        intent.setAction("inCall");
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("isIncomingCall", false);
        adapter.context.sendBroadcast(intent);
    }

    public static class RecentCallViewHolder {
        public TextView nameView;
        public TextView dateView;
        public ImageButton callButton;
        public ImageButton contactImage;
        public LinearLayout contactInfoLayout;
        public LinearLayout callTypeLayout;
    }

    public static class CallIcons
    {
        public final Drawable outgoingIcon;
        public final Drawable incomingIcon;
        public final Drawable missedIcon;

        public CallIcons(Context context) {
            final Resources resources = context.getResources();
            // The outgoing arrow is the incoming arrow drawn into a new bitmap of the same size,
            // with the canvas rotated 180 degrees about its centre, so it points the other way.
            final Bitmap arrow = BitmapFactory.decodeResource(resources, R.drawable.ic_call_arrow);
            final Bitmap rotated = Bitmap.createBitmap(arrow.getWidth(), arrow.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(rotated);
            canvas.rotate(180, arrow.getWidth() / 2, arrow.getHeight() / 2);
            canvas.drawBitmap(arrow, 0, 0, null);
            this.outgoingIcon = new BitmapDrawable(resources, rotated);
            this.outgoingIcon.setColorFilter(ContextCompat.getColor(context, R.color.answered_call), PorterDuff.Mode.MULTIPLY);
            // The incoming and outgoing icons share the answered-call tint and differ only in
            // direction.
            this.incomingIcon = ContextCompat.getDrawable(context, R.drawable.ic_call_arrow);
            this.incomingIcon.setColorFilter(ContextCompat.getColor(context, R.color.answered_call), PorterDuff.Mode.MULTIPLY);
            // mutate() gives the missed icon its own drawable state, so its missed-call tint stays
            // apart from other drawables loaded from the same resource.
            this.missedIcon = ContextCompat.getDrawable(context, R.drawable.ic_call_arrow).mutate();
            this.missedIcon.setColorFilter(ContextCompat.getColor(context, R.color.missed_call), PorterDuff.Mode.MULTIPLY);
            ContextCompat.getDrawable(context, R.drawable.ic_action_voicemail);
        }
    }
}
