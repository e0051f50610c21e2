/*
 * Runs a foreground service that listens for in-call and call-ended broadcasts while it lives.
 * onCreate posts the notification that startForeground needs, and on Android O and later first
 * creates a channel for it. onStartCommand creates and registers both receivers only on the first
 * start. onDestroy unregisters whichever receivers exist. The service cannot be bound, so clients
 * start it rather than bind to it.
 */
package com.solretra.businessaviationsip.service;

import android.support.v4.app.NotificationCompat;

import com.gogo.netjetsconnects.R;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import app.receiver.CallEndedReceiver;
import app.receiver.InCallReceiver;

public class CallService extends Service {

    /**
     * Both receivers are created together on the first start command and stay null until then;
     * onDestroy depends on that null check.
     */
    public InCallReceiver inCallReceiver;
    public CallEndedReceiver callEndedReceiver;


    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a foreground notification must name a channel, so one is created here under
        // the package name as its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getPackageName();
            NotificationChannel channel = new NotificationChannel(channelId, "My Background Service",
                    NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            // mark the notification as ongoing
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_text_and_talk);
            notificationBuilder.setContentTitle("App is running in background");
            // notification priority
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            Notification notification = notificationBuilder.build();
            // Foreground ids must be nonzero; this branch uses 2 and the pre-O branch uses 1.
            startForeground(2, notification);
        } else {
            // Before O no channel exists, so a bare Notification is passed to startForeground.
            startForeground(1, new Notification());
        }
    }

    @Override
    public void onDestroy() {
        // Receivers exist only if onStartCommand ran; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (inCallReceiver != null) {
            unregisterReceiver(inCallReceiver);
        }
        if (callEndedReceiver != null) {
            unregisterReceiver(callEndedReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start command makes and registers the receivers; later ones keep that pair
        // for onDestroy.
        if (inCallReceiver == null) {
            inCallReceiver = new InCallReceiver();
            callEndedReceiver = new CallEndedReceiver();

            final IntentFilter inCallFilter = new IntentFilter();
            inCallFilter.addAction("inCall");
            registerReceiver(inCallReceiver,inCallFilter);

            final IntentFilter inCallEnd = new IntentFilter();
            inCallEnd.addAction("com.solretra.texttalk.callEnded");
            registerReceiver(callEndedReceiver,inCallEnd);
        }

        // START_STICKY has the system recreate the service after killing it, with a null intent;
        // the intent is unused here, and the fresh instance registers its receivers again.
        return START_STICKY;
    }

    @Override
    @TargetApi(14)
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
