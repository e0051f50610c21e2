/*
 * Lets the user choose between TT mode and handset mode, stored as the boolean PBXModeEnabled in
 * the default shared preferences. updateRadioState rebuilds both radio buttons from the
 * preferences. It runs once when the view is created and again whenever one of three broadcasts
 * arrives. The receiver is registered on the application object from onCreate until onDestroy.
 * updateRadioState uses the view fields set in onCreateView.
 */
package app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.core.GogoApp;

import com.gogo.netjetsconnects.R;

public class PbxModeFragment extends Fragment {

    // Constants
    public static final String TAG = PbxModeFragment.class.getSimpleName();

    // Data
    public RadioGroup radioGroup;
    public RadioButton ttModeRadio;
    public RadioButton handsetModeRadio;
    public SharedPreferences preferences;

    /**
     * All three actions lead to the same refresh from preferences, and any other action is
     * ignored.
     */
    public BroadcastReceiver pbxStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "com.solretra.texttalk.pbxStateChange":
                    // Intentional fall-through
                case "com.solretra.texttalk.pbxModeChange":
                    // Intentional fall-through
                case "PBXExtensionUnavailable":
                    updateRadioState();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Checking the handset radio stores true, and any other checked id stores false. commit writes
     * the change synchronously.
     */
    public RadioGroup.OnCheckedChangeListener checkedChangeListener = (radioGroup, checkedId) -> {
        SharedPreferences.Editor editor = preferences.edit();
        if (radioGroup.findViewById(checkedId) == handsetModeRadio) {
            editor.putBoolean("PBXModeEnabled", true);
        } else {
            editor.putBoolean("PBXModeEnabled", false);
        }
        editor.commit();
    };

    public final void updateRadioState() {
        // The listener is detached while the buttons are set from code, so those setChecked calls
        // do not write back to preferences. It is attached again at the end.
        radioGroup.setOnCheckedChangeListener(null);
        // Without a PBX address both radio buttons are disabled and TT mode stays selected.
        String address = preferences.getString("pbxAddress", "");
        if (address.isEmpty()) {
            ttModeRadio.setEnabled(false);
            ttModeRadio.setChecked(true);

            handsetModeRadio.setEnabled(false);
        } else {
            // When the flag has never been stored, the default of false selects TT mode.
            boolean isPbxEnabled = preferences.getBoolean("PBXModeEnabled", false);
            ttModeRadio.setEnabled(true);
            ttModeRadio.setChecked(!isPbxEnabled);

            handsetModeRadio.setEnabled(true);
            handsetModeRadio.setChecked(isPbxEnabled);
        }
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IntentFilter intentFilter = new IntentFilter("com.solretra.texttalk.pbxStateChange");
        intentFilter.addAction("PBXExtensionUnavailable");
        intentFilter.addAction("com.solretra.texttalk.pbxModeChange");
        // With the application's broadcast permission given, only senders that hold that
        // permission reach this receiver.
        GogoApp.instance.registerReceiver(pbxStateReceiver, intentFilter, GogoApp.BROADCAST_PERMISSION, null);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_call_mode, container, false);
        radioGroup = v.findViewById(R.id.call_mode_radio_group);
        ttModeRadio = v.findViewById(R.id.tt_mode_radio);
        handsetModeRadio = v.findViewById(R.id.handset_mode_radio);

        // Has to be assigned before updateRadioState, which reads from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        updateRadioState();
        return v;
    }

    @Override
    public void onDestroy() {
        GogoApp.instance.unregisterReceiver(pbxStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
