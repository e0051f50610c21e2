/*
 * Acts as a single shared hub whose context and four notifiers are assigned from outside. Two
 * broadcast receivers turn service broadcasts into notifications through those notifiers. The
 * message receiver posts a new-message notification; it looks up the sender's name when contacts
 * can be read and picks vibration or sound from the ringer mode. The status receiver maps the
 * reported service state to a title and text, posts an ongoing notification, and clears the active
 * call notification. destroy unregisters both receivers and cancels every notification id the hub
 * uses.
 */
package app.notification;

import android.support.v4.app.NotificationCompat;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import app.data.ContactStore;
import app.analytics.support.PermissionUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;
import com.solretra.gogosiplibrary.managers.StatusManager;

/**
 * Manages all the notifications used by the app
 */
public class NotificationHub
{

    public static NotificationHub instance;

    /**
     * Returns the one shared hub, creating an empty one on the first call. Its context and
     * notifier fields stay null until assigned from outside, and both receivers and destroy
     * dereference them.
     */
    public static NotificationHub getInstance()
    {
        if( instance == null )
        {
            instance = new NotificationHub();
        }

        return instance;
    }

    public Context context;
    public StatusNotifier statusNotifier;
    public MessageNotifier messageNotifier;
    public MissedCallNotifier missedCallNotifier;
    public ActiveCallNotifier activeCallNotifier;

    public void destroy()
    {
        try
        {
            // Both receivers must be registered on this same context. Unregistering one that is
            // not registered throws IllegalArgumentException, which is logged below, and every
            // cancel after that point is skipped.
            context.unregisterReceiver(messageReceiver);
            context.unregisterReceiver(statusReceiver);

            statusNotifier.cancel();
            // The message (3) and missed-call (5) ids are cancelled through their notifiers'
            // managers. Status (4) and active call (1) are cancelled through each notifier's own
            // cancel method.
            NotificationManager messageManager = messageNotifier.manager;
            if ( messageManager != null ) {
                messageManager.cancel(3);
            }
            NotificationManager missedCallManager = missedCallNotifier.manager;
            if ( missedCallManager != null ) {
                missedCallManager.cancel(5);
            }
            activeCallNotifier.cancel();
        }
        catch( IllegalArgumentException ex )
        {
            Log.e("AcmeNotificationManager", ex.getMessage());
        }
        catch( Exception ex )
        {
            // Any other failure, such as a notifier field that is still null, is logged without
            // its message.
            Log.e("AcmeNotificationManager", "Error destroying Notifications");
        }
    }

    /**
     * Builds and posts a message notification only when the sender address, body and thread id
     * extras are all present. Other actions and incomplete intents are ignored.
     */
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("com.solretra.texttalk.incomingMessage"))
            {
                String fromAddress = intent.getStringExtra("incoming_message_from_address");
                String messageBody = intent.getStringExtra("message_body");
                String threadId = intent.getStringExtra("incoming_message_thread_id");

                if (fromAddress != null && messageBody != null && threadId != null)
                {
                    MessageNotifier notifier = messageNotifier;

                    //look up the sender, if contacts may be read
                    Contact contact;
                    // The permission helper takes an activity, so with a non-activity context the
                    // lookup is skipped and the raw address becomes the title.
                    if (notifier.context instanceof Activity
                            && PermissionUtils.hasPermission((Activity) notifier.context, Manifest.permission.READ_CONTACTS))
                    {
                        contact = ContactStore.getInstance(notifier.context).findContact(fromAddress);
                    }
                    else
                    {
                        contact = null;
                    }

                    String title = fromAddress;
                    if (contact != null && contact.name != null)
                    {
                        title = contact.name;
                    }

                    // The channel id matches the one MessageNotifier creates on API 26 and later.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(notifier.context, "ggtt.message");
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_text);
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setContentText(messageBody);

                    Intent messageIntent = new Intent(notifier.context, notifier.activityClass);
                    messageIntent.putExtra("incoming_message_thread_id", threadId);
                    messageIntent.putExtra("incoming_message_from_address", fromAddress);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
                    // overwrites its extras. A tap therefore carries the thread id and sender of
                    // the latest message.
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(notifier.context, 0, messageIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));

                    //vibrate or play the notification sound depending on the ringer mode
                    int ringerMode = notifier.audioManager.getRingerMode();
                    // Silent mode gets neither vibration nor sound. Vibrate mode buzzes the device
                    // directly for 500 ms instead of through the notification.
                    if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                    {
                        notifier.vibrator.vibrate(500L);
                    }
                    else if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
                    {
                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        notificationBuilder.setSound(soundUri);
                    }

                    Notification notification = notificationBuilder.build();
                    // Auto-cancel removes the notification once tapped. It is OR-ed in so the
                    // flags the builder set are kept.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // The ticker reads "name: body" when a named contact was found and "address:
                    // body" otherwise. For example, an unknown sender writing hi gives the address
                    // followed by ": hi".
                    if (contact != null && contact.name != null)
                    {
                        notification.tickerText = contact.name + ": " + messageBody;
                    }
                    else
                    {
                        notification.tickerText = fromAddress + ": " + messageBody;
                    }
                    // The fixed id 3 means each new message replaces the previous message
                    // notification rather than adding another.
                    notifier.manager.notify(3, notification);
                }
            }
        }
    };


    /**
     * Rebuilds the status notification on every service-state broadcast.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if( intent.getAction().equals("com.solretra.texttalk.serviceStateChange") )
            {
                String state = intent.getStringExtra("currentState");
                // valueOf throws on a name it does not know and on a null extra; both fall back to
                // NO_SERVICE below.
                StatusManager.ServiceType currentState = null;
                try {
                    currentState = StatusManager.ServiceType.valueOf(state);
                } catch (IllegalArgumentException | NullPointerException e) {
                    // Left null for the fallback.
                }
                if(currentState == null)
                {
                    currentState = StatusManager.ServiceType.NO_SERVICE;
                }

                StatusNotifier notifier = statusNotifier;
                // The old status notification is cancelled first, then reposted below under the
                // same id 4.
                notifier.cancel();

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(notifier.context, "ggtt.status");
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_text_and_talk);
                // Each known state picks its title and text. Any other state value falls through
                // to the generic unavailable pair.
                if (currentState == StatusManager.ServiceType.VOICE_AND_TEXT)
                {
                    notificationBuilder.setContentTitle(notifier.context.getString(R.string.success));
                    notificationBuilder.setContentText(notifier.context.getString(R.string.voiceAndText));
                }
                else if (currentState == StatusManager.ServiceType.TEXT_ONLY)
                {
                    notificationBuilder.setContentTitle(notifier.context.getString(R.string.success));
                    notificationBuilder.setContentText(notifier.context.getString(R.string.textService));
                }
                else if (currentState == StatusManager.ServiceType.CALLING_ONLY)
                {
                    notificationBuilder.setContentTitle(notifier.context.getString(R.string.outgoingCallsOnly));
                    notificationBuilder.setContentText(notifier.context.getString(R.string.outgoingInfo));
                }
                else if (currentState == StatusManager.ServiceType.PBX_UNAVAILABLE)
                {
                    notificationBuilder.setContentTitle(notifier.context.getString(R.string.noService));
                    notificationBuilder.setContentText(notifier.context.getString(R.string.pbx_unavailable));
                }
                else if (currentState == StatusManager.ServiceType.NO_SERVICE)
                {
                    notificationBuilder.setContentTitle(notifier.context.getString(R.string.noService));
                    notificationBuilder.setContentText(notifier.context.getString(R.string.networkUnavailable));
                }
                else if (currentState == StatusManager.ServiceType.SEARCHING)
                {
                    notificationBuilder.setContentTitle(notifier.context.getString(R.string.searching));
                    notificationBuilder.setContentText(notifier.context.getString(R.string.searchingForService));
                }
                else
                {
                    notificationBuilder.setContentTitle(notifier.context.getString(R.string.serviceUnavailable));
                    notificationBuilder.setContentText(notifier.context.getString(R.string.serviceUnavailable));
                }

                // Without an activity class the notification has no tap action. REORDER_TO_FRONT
                // brings a running instance of the activity forward instead of starting another.
                if (notifier.activityClass != null)
                {
                    Intent launchIntent = new Intent(notifier.context, notifier.activityClass);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(notifier.context, 0, launchIntent, 0));
                }

                Notification notification = notificationBuilder.build();
                // Plain assignment replaces the builder's flags with the ongoing flag, so the user
                // cannot swipe the notification away.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notifier.manager.notify(4, notification);

                // A status change also clears the active call notification, id 1.
                activeCallNotifier.cancel();
            }
        }
    };

}
