/*
 * Tracks PBX availability and PBX mode from three broadcasts. It keeps the result in a PbxState
 * and in the default shared preferences, and passes changes on to the StatusManager. A non-empty
 * address is taken only while the stored address is empty, so the first PBX reported is kept until
 * an empty address with device "UNKNOWN" clears it. setPbxModeEnabled writes the mode flag, its
 * preference and the calling-only status together.
 */
package app.bearer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.core.GogoApp;
import com.solretra.amp.client.AMPInfo;
import com.solretra.gogosiplibrary.managers.StatusManager;

/**
 * Controller for PBX state.
 */
public class PbxController {

    public PbxState pbxState;

    public StatusManager statusManager;

    public BroadcastReceiver pbxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "com.solretra.texttalk.pbxStateChange":
                    // The PBXIsAvailable extra carries the address string, not a boolean.
                    String pbxAddress = intent.getStringExtra("PBXIsAvailable");
                    String pbxDeviceType = intent.getStringExtra("deviceID");
                    // Both conditions must hold. An empty address with any other device falls
                    // through to the next check, which then fails, so nothing changes.
                    if (pbxAddress.isEmpty() && pbxDeviceType.equals("UNKNOWN")) {
                        // Sets the state back to its defaults and clears the PBX request.
                        pbxState.deviceType = AMPInfo.DeviceType.valueOf(pbxDeviceType);
                        pbxState.deviceAddress = pbxAddress;
                        statusManager.setPbxRequested(false);
                        return;
                    }

                    if (pbxState.deviceAddress.isEmpty() && !pbxAddress.isEmpty()) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GogoApp.instance);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Each commit writes synchronously.
                        editor.putString("pbxAddress", pbxAddress);
                        editor.commit();
                        editor.putString("pbxDevice", pbxDeviceType);
                        editor.commit();

                        // valueOf throws IllegalArgumentException for a name that is not a
                        // DeviceType constant. By that point the preferences are already saved.
                        pbxState.deviceType = AMPInfo.DeviceType.valueOf(pbxDeviceType);
                        pbxState.deviceAddress = pbxAddress;

                        statusManager.setPbxRequested(true);

                        if (PreferenceManager.getDefaultSharedPreferences(GogoApp.instance).
                                getBoolean("bvtModeEnabled", false)) {
                            // This is applied only when the bvtModeEnabled preference is on and
                            // the app is not ready yet. PBX mode then follows whether a compatible
                            // device is present.
                            if (!GogoApp.instance.isReady()) {
                                // Apply BVT mode while the app is not ready.
                                boolean bvtEnabled = statusManager.hasCompatibleDevice();
                                setPbxModeEnabled(bvtEnabled);
                            }
                        }
                    }
                    break;
                case "com.solretra.texttalk.pbxModeChange":
                    // A broadcast without the extra turns PBX mode off.
                    boolean pbxModeEnabled = intent.getBooleanExtra("PBXModeEnabled", false);
                    setPbxModeEnabled(pbxModeEnabled);
                    break;
                // This action has no package prefix. It tears the connection down: it releases
                // services, marks the manager disconnected and drops the PBX request.
                case "PBXExtensionUnavailable":
                    // Closed PBX connection, force disconnect.
                    statusManager.sipHost.releaseServices();
                    statusManager.connected = false;
                    statusManager.updateConnection(false, false);
                    statusManager.setPbxRequested(false);
                    break;
            }
        }
    };

    public PbxController(StatusManager statusManager) {
        IntentFilter intentFilter = new IntentFilter("com.solretra.texttalk.pbxStateChange");
        intentFilter.addAction("PBXExtensionUnavailable");
        intentFilter.addAction("com.solretra.texttalk.pbxModeChange");
        // Only senders that hold GogoApp.BROADCAST_PERMISSION are delivered to this receiver.
        GogoApp.instance.registerReceiver(pbxReceiver, intentFilter, GogoApp.BROADCAST_PERMISSION, null);

        this.statusManager = statusManager;
        pbxState = new PbxState();
    }

    /**
     * A null argument throws when it is unboxed for putBoolean.
     */
    public final void setPbxModeEnabled(Boolean enabled) {
        // Fetch the shared preferences default editor.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GogoApp.instance);
        SharedPreferences.Editor editor = prefs.edit();

        // Store the PBX mode setting.
        editor.putBoolean("PBXModeEnabled", enabled);
        // Save the settings.
        editor.commit();
        this.pbxState.modeEnabled = enabled;
        // Calling-only status always follows PBX mode.
        statusManager.setCallingOnly(enabled);
    }

    /**
     * PBX controller listener.
     */
    public interface PbxListener {
    }

    /**
     * The defaults match the cleared state written on an empty "UNKNOWN" report.
     */
    public static class PbxState {
        public AMPInfo.DeviceType deviceType = AMPInfo.DeviceType.UNKNOWN;
        public String deviceAddress = "";
        public boolean modeEnabled = false;
    }
}
