/*
 * On a call-ended broadcast, removes the active call notification and, when the call type extra is
 * 3, posts a missed-call notification. The title is the caller's contact name when contacts can be
 * read and a match is found, and the raw phone number otherwise. Everything goes through the
 * shared NotificationHub's notifiers, so the hub's fields must be assigned before such a broadcast
 * arrives.
 */
package app.receiver;

import android.support.v4.app.NotificationCompat;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.notification.MissedCallNotifier;
import app.notification.NotificationHub;
import app.data.ContactStore;
import app.analytics.support.PermissionUtils;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.classes.Contact;

/**
 * Fired every time a call has ended.
 */

public class CallEndedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if( action != null && action.equals("com.solretra.texttalk.callEnded") )
        {
            //cancel the active call notification
            NotificationHub.getInstance().activeCallNotifier.cancel();

            // These defaults keep the missed-call branch off when the intent has no extras, since
            // -1 never equals 3.
            int callType = -1;
            String phoneNumber = "";
            Bundle extras = intent.getExtras();
            if( extras != null )
            {
                // getString returns null when the key is absent, replacing the empty default. The
                // null check before the contact lookup covers that case.
                phoneNumber = extras.getString("phone_number");
                // getInt gives 0 for a missing key, so a bundle without a call type is not treated
                // as a missed call.
                callType = extras.getInt("call_type");
                extras.getInt("call_duration", 0);
            }

            if( callType == 3 )
            {//missed call

                //get the contact
                NotificationHub hub = NotificationHub.getInstance();
                MissedCallNotifier notifier = hub.missedCallNotifier;
                Contact callContact = null;
                // The lookup runs only when the notifier's context is an activity, because the
                // permission helper takes an activity. In every other case the number stays as the
                // title.
                if (notifier.context instanceof Activity)
                {
                    Activity activity = (Activity) notifier.context;
                    if (phoneNumber != null)
                    {
                        if(PermissionUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS))
                        {
                            ContactStore contactStore = ContactStore.getInstance(notifier.context);
                            callContact = contactStore.findContact(phoneNumber);
                        }
                    }
                }

                String title = phoneNumber;
                if (callContact != null && callContact.name != null)
                {
                    title = callContact.name;
                }

                //create the notification
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(notifier.context, "ggtt.missedCall");
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification_phone_missed);
                notificationBuilder.setContentTitle(notifier.context.getString(R.string.missedCall));
                notificationBuilder.setContentText(notifier.context.getString(R.string.from) + title);
                // The group key ties missed-call notifications together. With the summary flag set
                // below, this notification acts as the group's summary.
                notificationBuilder.setGroup("group_missed_calls");

                if ( notifier.activityClass != null )
                {
                    Intent callIntent = new Intent(notifier.context, notifier.activityClass);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    callIntent.putExtra("go-to-section", 1);
                    PendingIntent pendingIntent = PendingIntent.getActivity(notifier.context, 0, callIntent, 0);
                    notificationBuilder.setContentIntent(pendingIntent);
                }
                Notification notification = notificationBuilder.build();
                // Assignment replaces every flag the builder set; the auto-cancel bit is then
                // added on top.
                notification.flags = Notification.FLAG_GROUP_SUMMARY;
                notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                // The fixed id 5 means each new missed call replaces the previous notification.
                // NotificationHub.destroy cancels the same id.
                notifier.manager.notify(5, notification);


            }
        }
    }
}
