/*
 * Gathers at construction the services the incoming-message notification needs: the notification
 * manager, the audio manager used to read the ringer mode, and the vibrator. On API 26 and later
 * it also creates a high-importance message channel with vibration on, under the id that
 * NotificationHub's message receiver builds with.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;

/**
 * Holds what the text message notifications need
 */
public class MessageNotifier
{

    public Context context;
    public Class<?> activityClass;
    public NotificationManager manager;
    /**
     * This stays null below API 26, where no channel is created.
     */
    public NotificationChannel channel;
    public Vibrator vibrator;
    public AudioManager audioManager;



    public MessageNotifier(Context context, Class<?> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("ggtt.message",
                    "Messages", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }


}
