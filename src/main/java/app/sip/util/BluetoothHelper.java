/*
 * Tells whether Bluetooth SCO audio can be used and tracks whether a SCO link is up. Callers share
 * one instance from getInstance and must call initialize with a Context before isScoAvailable,
 * which needs the AudioManager fetched there. isScoAvailable needs an enabled adapter, a bonded
 * device whose class points to audio output, and the audio manager reporting that SCO is available
 * off call. scoReceiver updates scoConnected from SCO state broadcasts once a caller registers it.
 */
package app.sip.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import java.util.Set;

public class BluetoothHelper {

    public BluetoothAdapter adapter;
    public AudioManager audioManager;
    public Context context;
    public static BluetoothHelper instance;
    public boolean scoConnected = false;

    /**
     * Lazy and unsynchronized; every caller shares this one instance and its state.
     */
    public static BluetoothHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothHelper();
        }

        return instance;
    }

    public void initialize(Context context) {
        this.context = context;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The adapter is looked up only once. A RuntimeException is logged and leaves adapter
        // null, so isScoAvailable then returns false.
        if (adapter == null) {
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } catch (RuntimeException error) {
                Log.e("BluetoothUtils", error.getMessage());
            }
        }
    }

    public boolean isScoAvailable() {
        boolean bluetoothAvailable = false;

        if (adapter == null) {
            return false;
        }

        if (adapter.isEnabled()) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();

            for (BluetoothDevice bondedDevice : bondedDevices) {
                BluetoothClass btClass = bondedDevice.getBluetoothClass();
                // A bonded device with no Bluetooth class is skipped.
                if (btClass != null) {
                    int deviceClass = btClass.getDeviceClass();
                    // Rendering service, wearable headset, car audio or hands-free device
                    if (btClass.hasService(BluetoothClass.Service.RENDER) || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                        bluetoothAvailable = true;
                        break;
                    }
                }
            }
        }

        // Both tests must hold: a bonded car kit gives false when the audio manager reports SCO as
        // unavailable off call.
        return bluetoothAvailable && audioManager.isBluetoothScoAvailableOffCall();
    }

    public BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // The value is -1 when the extra is missing. That value and any other state
                // besides connected or disconnected, such as connecting, leave scoConnected
                // unchanged.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    scoConnected = true;
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    scoConnected = false;
                }
            }
        }
    };
}
