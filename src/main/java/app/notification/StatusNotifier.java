/*
 * Holds the context, the activity to open and the notification manager for the ongoing
 * service-status notification. On API 26 and later it creates the low-importance channel that the
 * status notification is built with.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class StatusNotifier
{

    public Context context;
    public Class<?> activityClass;
    public NotificationManager manager;


    public StatusNotifier(Context context, Class<?> activityClass)
    {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel statusChannel  = new NotificationChannel("ggtt.status",
                    "Messages", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(statusChannel);
        }

        this.activityClass = activityClass;
    }


    /**
     * Removes the status notification by id 4, the same id NotificationHub's status receiver posts
     * with. It does nothing if no manager was obtained.
     */
    public void cancel()
    {
        if ( manager != null ) {
            manager.cancel(4);
        }
    }

}
