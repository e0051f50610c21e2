/*
 * Keeps a BearerStatusMonitor running inside a started service while it holds Wi-Fi, multicast and
 * partial wake locks. onCreate only builds the locks. Each start command runs acquireLocksAndStart
 * on a new thread, which takes the locks if they are free, replaces the monitor and takes a
 * one-minute wake-up lock. onDestroy and onTaskRemoved release the locks, shut the monitor down
 * and then end the whole process. Bound clients reach the service through AMPBinder and read
 * aircraft ids through getAircraftId, which looks them up in a static map on BearerStatusMonitor.
 */
package com.solretra.gogosiplibrary.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import app.core.BearerConstants.BearerType;
import app.bearer.BearerStatusMonitor;

public class AMPService extends Service {
  public static final String TAG = AMPService.class.getSimpleName();
  public final IBinder binder = new AMPBinder();
  /**
   * Runs on a new "AMP Thread" for every start command, so lock acquisition and monitor
   * construction stay off the thread that delivers onStartCommand.
   */
  public final Runnable startTask = new Runnable() {
    @Override
    public void run() {
      acquireLocksAndStart();
    }
  };
  /**
   * Set in onCreate. acquireLocksAndStart uses it to reach PowerManager, so that method must not
   * run before onCreate.
   */
  public Context context;
  /**
   * Null until the first start command finishes its work. While it is null, getAircraftId returns
   * "none".
   */
  public BearerStatusMonitor amp;
  public WifiManager.WifiLock wifiLock;
  public WifiManager.MulticastLock multicastLock;

  public PowerManager.WakeLock wakeLock;

  public AMPService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @SuppressLint("InvalidWakeLockTag")
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
    final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    // The Wi-Fi and multicast locks are acquired and released as a pair, and only
    // wifiLock.isHeld() is checked for both.
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AmpWifiLock");
    multicastLock = wifiManager.createMulticastLock("AmpMulticastLock");
    final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AmpWakeLock");
    if (wakeLock != null) {
      // Without reference counting, repeated start commands that reach acquire are all undone by
      // the single release in releaseLocks.
      wakeLock.setReferenceCounted(false);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    releaseLocks();
    if (amp != null) {
      amp.shutdown();
    }
    // Killing the process also discards static state such as BearerStatusMonitor.acidByNetwork, so
    // nothing carries over to a later start.
    Process.killProcess(Process.myPid());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    final Thread startThread = new Thread(startTask, "AMP Thread");
    startThread.start();
    // START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
    // command arrives.
    return START_NOT_STICKY;
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    releaseLocks();
    if (amp != null) {
      amp.shutdown();
    }
    Process.killProcess(Process.myPid());
  }

  @SuppressLint("InvalidWakeLockTag")
  public final void acquireLocksAndStart() {
    if (!wifiLock.isHeld()) {
      wifiLock.acquire();
      multicastLock.acquire();
    }

    if (!wakeLock.isHeld()) {
      wakeLock.acquire();
    }

    // Each start command replaces the monitor, shutting down the previous one first.
    if (amp != null) {
      amp.shutdown();
    }
    amp = new BearerStatusMonitor(this);
    // create partial lock without reference counting
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // This lock lives only in a local variable and is never released here, so its 60000 ms timeout
    // is what ends it.
    final PowerManager.WakeLock wakeupLock = pm.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
        "udpWakeLock");
    if (wakeupLock != null) {
      wakeupLock.setReferenceCounted(false);
      // lock for max of 1 min
      wakeupLock.acquire(60000);
    }
  }

  public final void releaseLocks() {
    if (wifiLock.isHeld()) {
      wifiLock.release();
      multicastLock.release();
    }

    if (wakeLock.isHeld()) {
      wakeLock.release();
    }
  }

  /**
   * Example: TM returns the ATG entry. A bearer outside ATG, TM and SBB whose ATG entry is "none"
   * returns the SBB entry.
   */
  public String getAircraftId(BearerType bearer) {
    if (amp != null) {
      final String result;
      // ATG and TM resolve to the ATG id, SBB to the SBB id
      switch (bearer) {
        case ATG:
        case TM:
          result = BearerStatusMonitor.acidByNetwork.get(BearerType.ATG);
          break;
        case SBB:
          result = BearerStatusMonitor.acidByNetwork.get(BearerType.SBB);
          break;
        default:
          // For any other bearer, the ATG id is preferred unless it is "none", and then the SBB
          // id is used; a missing ATG entry would throw here.
          if (!BearerStatusMonitor.acidByNetwork.get(BearerType.ATG).equals("none")) {
            result = BearerStatusMonitor.acidByNetwork.get(BearerType.ATG);
          } else {
            result = BearerStatusMonitor.acidByNetwork.get(BearerType.SBB);
          }
      }

      return result;
    } else {
      return "none";
    }

  }

  /**
   * Service Binder
   */
  public class AMPBinder extends Binder {
    public AMPService getService() {
      return AMPService.this;
    }

  }
}
