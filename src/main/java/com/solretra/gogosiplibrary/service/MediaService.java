/*
 * Gives bound clients control over call audio routing: microphone mute, speakerphone, and
 * Bluetooth SCO through the shared BluetoothHelper instance. Each start command fetches the
 * AudioManager, sets up the helper once, and then reapplies the helper's current scoConnected
 * state through setBluetooth. setBluetooth compares the requested state with the helper's
 * scoConnected flag and the AudioManager's SCO flag before it starts or stops SCO. releaseLocks is
 * simply setBluetooth(false).
 */
package com.solretra.gogosiplibrary.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.sip.util.BluetoothHelper;

public class MediaService extends Service {

  public static final String TAG = MediaService.class.getSimpleName();
  public int focusState = AudioManager.AUDIOFOCUS_NONE;
  public final IBinder binder = new MediaBinder();
  public BluetoothHelper bluetoothHelper;
  public AudioManager audioManager;
  public AudioFocusRequest focusRequest;
  /**
   * Focus changes reach this listener but are ignored.
   */
  public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

  };

  public MediaService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (audioManager == null) {
      Log.e(TAG, "audioManager is null");
    }
    // The SCO receiver is registered on the helper's context, this service, by the first start
    // command only; onDestroy unregisters it.
    if (bluetoothHelper == null) {
      bluetoothHelper = BluetoothHelper.getInstance();
      bluetoothHelper.initialize(this);
      final IntentFilter scoFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
      bluetoothHelper.context.registerReceiver(bluetoothHelper.scoReceiver, scoFilter);
    }
    setBluetooth(bluetoothHelper.scoConnected);
    // START_STICKY lets the system restart the service with a null intent. onStartCommand never
    // reads the intent, so that case works the same way.
    return START_STICKY;
  }

  public void setMicrophoneMuted(boolean on) {
    // The AudioManager is fetched again on every call, so this works for a client that bound
    // without ever sending a start command.
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    audioManager.setMicrophoneMute(on);
  }

  public void setSpeakerphoneOn(boolean on) {
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    audioManager.setSpeakerphoneOn(on);
  }

  /**
   * Traces: on=true with SCO available and not connected calls startBluetoothSco. on=true while
   * connected but isBluetoothScoOn() is false only sets the SCO flag. on=false while connected
   * clears the flag and then stops SCO. Turning SCO off never checks availability.
   */
  public void setBluetooth(boolean on) {
    // Repeats the lazy setup from onStartCommand so a bound-only client gets an initialized
    // helper, and the null check prevents a second registration.
    if (bluetoothHelper == null) {
      bluetoothHelper = BluetoothHelper.getInstance();
      bluetoothHelper.initialize(this);
      final IntentFilter scoFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
      bluetoothHelper.context.registerReceiver(bluetoothHelper.scoReceiver, scoFilter);
    }
    // if the bluetooth headset isn't available and we're turning it on return immediately
    if (!on || (on && bluetoothHelper.isScoAvailable())) {
      // if the state needs to be changed
      if (on != bluetoothHelper.scoConnected) {
        if (on) {
          bluetoothHelper.audioManager.startBluetoothSco();
        } else {
          bluetoothHelper.audioManager.setBluetoothScoOn(false);
          bluetoothHelper.audioManager.stopBluetoothSco();
        }
      } else if (on != bluetoothHelper.audioManager.isBluetoothScoOn()) {
        bluetoothHelper.audioManager.setBluetoothScoOn(on);
      }
    }
  }

  @Override
  public void onDestroy() {
    if (bluetoothHelper != null) {
      // Guarded by the same null check used at registration, since unregistering a receiver that
      // was never registered throws IllegalArgumentException.
      unregisterReceiver(bluetoothHelper.scoReceiver);
    }
    super.onDestroy();
  }

  /** The call's audio is over: the Bluetooth audio route is let go. */
  public void releaseLocks() {
    setBluetooth(false);
  }

  public class MediaBinder extends Binder {
    public MediaService getService() {
      return MediaService.this;
    }
  }

}
