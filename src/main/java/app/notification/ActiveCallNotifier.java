package app.notification;

import android.support.v4.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Owns the active call notification channel and cancels the active call notification
 */
public class ActiveCallNotifier
{
    public Context context;
    public Class<?> activityClass;
    public NotificationManager manager;
    /**
     * builder and label are never assigned here, so they stay null unless set from outside.
     */
    public NotificationCompat.Builder builder;
    public String label;


    public ActiveCallNotifier(Context context, Class<?> activityClass)
    {
        this.context = context;
        manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; IMPORTANCE_MIN keeps this one silent and out of
            // the status bar.
            NotificationChannel statusChannel = new NotificationChannel("ggtt.activeCall",
                    "Active Call", NotificationManager.IMPORTANCE_MIN);
            manager.createNotificationChannel(statusChannel);
        }

        this.activityClass = activityClass;
    }


    /**
     * Notification id 1 is the active call slot; the null check covers a service lookup that
     * returned nothing.
     */
    public void cancel()
    {
        if ( manager != null ) {
            manager.cancel(1);
        }

    }

}
