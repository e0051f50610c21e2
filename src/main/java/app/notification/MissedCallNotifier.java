/*
 * Holds the context, the activity to open and the notification manager for missed-call
 * notifications. On API 26 and later it creates the high-importance, vibrating channel that
 * CallEndedReceiver posts to.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class MissedCallNotifier
{
    public Context context;
    public Class<?> activityClass;
    public NotificationManager manager;

    public MissedCallNotifier(Context context, Class<?> activityClass)
    {
        this.context = context;
        this.activityClass = activityClass;
        manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. On older versions the compat builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel statusChannel  = new NotificationChannel("ggtt.missedCall",
                    "Missed Call", NotificationManager.IMPORTANCE_HIGH);
            statusChannel.enableVibration(true);
            manager.createNotificationChannel(statusChannel);
        }
    }


}
