/*
 * Runs numbered timer actions through AlarmManager broadcasts, using one shared instance that
 * registers itself as the receiver for its own alarms. schedule sets a wakeup alarm for an entry
 * and records its id in scheduledIds. When the alarm broadcast arrives, onReceive wraps the id in
 * a TimerRunnable and posts it to a TimerHandler, and the runnable acts only if the id is still
 * recorded. cancel clears both the alarm and the record, so an alarm already on its way is
 * ignored. Most entries act on sipService, which must be set before they are scheduled.
 */
package app.sip.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import app.core.GogoApp;
import app.bearer.SipManager;

import com.solretra.gogosiplibrary.service.SipService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TimerScheduler extends BroadcastReceiver {

    public AlarmManager alarmManager;
    /**
     * Ids of armed timers. schedule removes an id before adding it, so each id appears at most
     * once, and the runnable removes it when the timer fires.
     */
    public final List<Integer> scheduledIds = new ArrayList();
    public SipService sipService;
    /** The context that registered this receiver, for unregistering it. */
    public Context context;
    public boolean registered = false;
    public TimerHandler handler;

    public static TimerScheduler instance;

    public static TimerScheduler getInstance() {
        if (instance == null) {
            instance = new TimerScheduler();
        }

        return instance;
    }

    /**
     * Registration happens only when the application object exists; otherwise alarmManager stays
     * null, and schedule and cancel depend on it being set here.
     */
    public TimerScheduler() {
        if (GogoApp.instance != null) {
            alarmManager = (AlarmManager)GogoApp.instance.getSystemService(Context.ALARM_SERVICE);
            IntentFilter filter = new IntentFilter("scheduleTimerWrapper");
            filter.addDataScheme("timer");

            GogoApp.instance.registerReceiver(this, filter);
            registered = true;
        }
    }

    public final PendingIntent createPendingIntent(int entry) {
        PendingIntent pendingIntent = null;
        Intent intent = new Intent("scheduleTimerWrapper");

        String uri = "timer://".concat(Integer.toString(entry));
        intent.setData(Uri.parse(uri));
        intent.putExtra("entry_extra", entry);

        if (entry == 5) {
            pendingIntent = PendingIntent.getBroadcast(GogoApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            if (sipService != null) {
                pendingIntent = PendingIntent.getBroadcast(sipService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        return pendingIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action is ignored.
        if (!"scheduleTimerWrapper".equalsIgnoreCase(intent.getAction())) {
            return;
        }

        // Work goes through the shared instance, not this receiver object; if there is no
        // instance, nothing runs.
        if (instance == null) {
            return;
        }

        // The value is -1 when the extra is missing, and no action case matches -1.
        int entry = intent.getIntExtra("entry_extra", -1);
        TimerScheduler scheduler = instance;
        // The handler is created lazily on the thread running onReceive. For a receiver registered
        // without a handler that is the main thread, so the actions run there.
        if (scheduler.handler == null) {
            scheduler.handler = new TimerHandler(scheduler);
        }

        TimerRunnable runnable = scheduler.new TimerRunnable(entry);
        Message.obtain(scheduler.handler, 0, runnable).sendToTarget();
    }

    /**
     * Arms entry to fire after timeout milliseconds and replaces any alarm already set for it.
     * Returns -1 when there is no shared instance, and 1 otherwise.
     */
    public int schedule(int entry, int timeout) {

        int returnCode = 1;

        if (instance == null) {
            return -1;
        }

        // Delay in milliseconds, at least 10
        int minimumDelay = 10;
        // Example: a timeout of 3 becomes 10, and 500 stays 500.
        if (timeout < minimumDelay) {
            timeout = minimumDelay;
        }

        PendingIntent pendingIntent = createPendingIntent(entry);

        // Cancelling and removing first leaves a rescheduled entry with one alarm and one list
        // entry.
        alarmManager.cancel(pendingIntent);
        // Integer.valueOf makes remove drop the value entry, not the element at index entry.
        scheduledIds.remove(Integer.valueOf(entry));

        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // For example, elapsedRealtime 1000000 plus timeout 5000 gives 1005000.
        long pollTime = SystemClock.elapsedRealtime() + timeout;

        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, pollTime, pendingIntent);

        scheduledIds.add(entry);

        return returnCode;
    }


    /**
     * Disarms entry. Removing the id also stops a broadcast already in flight from running the
     * action. Always returns 1.
     */
    public int cancel(int entry) {

        PendingIntent pendingIntent = createPendingIntent(entry);

        alarmManager.cancel(pendingIntent);
        scheduledIds.remove(Integer.valueOf(entry));

        return 1;
    }

    public class TimerRunnable implements Runnable {

        public final int timerId;

        public TimerRunnable(int entry) {
            timerId = entry;
        }
        @Override
        public void run() {

            try {
                boolean valid = false;

                // Only ids that are still recorded run, so cancelled or already fired timers do
                // nothing. Removing the id makes each schedule call fire at most once.
                if (scheduledIds.contains(timerId)) {

                    // Timer ID found
                    scheduledIds.remove((Integer)timerId);
                    valid = true;
                }

                if (valid) {
                    // Run the action for the fired timer
                    switch (timerId) {
                        case 1:
                            sipService.refreshRegistration();
                            break;

                        // Entries 2 and 3 post message codes 4 and 18 to the service's handler and
                        // do not call the service directly.
                        case 2: {
                            Message message = Message.obtain();
                            message.what = 4;
                            sipService.handler.sendMessage(message);
                            break;
                        }

                        case 3: {
                            Message message = Message.obtain();
                            message.what = 18;
                            sipService.handler.sendMessage(message);
                            break;
                        }

                        case 4:
                            SipManager.instance.enablePbxExtensionMode();
                            break;

                        case 5:
                            SipManager.instance.startBroadbandSession(false);
                            break;

                        case 6:
                            // Entry 6 restarts the SIP service only while the status manager is
                            // active; otherwise the timer does nothing.
                            SipManager manager = SipManager.instance;
                            if (manager.statusManager.active) {
                                manager.restartSipService();
                            }
                            break;

                        case 7:
                            sipService.restart();
                            break;
                    }
                }
            } catch (Exception error) {
                // Any exception from an action is logged and swallowed, so one failing timer does
                // not stop later messages.
                Log.e("ScheduleTimerWrapper", "fire error");
                error.printStackTrace();
            }
        }
    }

    /**
     * Runs any Runnable carried in a message's obj and ignores other messages.
     */
    public static class TimerHandler extends Handler {

        public TimerHandler(TimerScheduler object) {
            new WeakReference<>(object);
        }

        @Override
        public void handleMessage(Message msg) {
            Object object = msg.obj;
            if (object instanceof Runnable) {
                Runnable runnable = (Runnable) object;
                runnable.run();
            }
        }
    }
}
