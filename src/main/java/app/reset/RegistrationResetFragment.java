/*
 * When the dialog closes with yes, clears the stored registration (registered flag, BVT mode,
 * msisdn, gdid, password). It then starts GroundRegistrationActivity in a new task; on no nothing
 * changes.
 */
package app.reset;

import android.content.Intent;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

import com.solretra.pritemex.GroundRegistrationActivity;

import app.analytics.support.AppPreferences;

/**
 * The "disconnect phone" dialog: on yes, the phone's registration is removed and the registration
 * screens open.
 */
public class RegistrationResetFragment extends PreferenceDialogFragmentCompat {

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        AppPreferences preferences = new AppPreferences(getContext());
        preferences.putBoolean("reg", false);
        preferences.putBoolean("bvtModeEnabled", false);
        preferences.putString("msisdn", null);
        preferences.putString("gdid", null);
        preferences.putString("password", null);
        Intent intent = new Intent(getContext(), GroundRegistrationActivity.class);
        // NEW_TASK with CLEAR_TASK removes the current task's activities, so back cannot return to
        // screens built on the removed registration.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
