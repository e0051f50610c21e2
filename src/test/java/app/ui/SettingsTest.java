package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.SettingsActivity;
import com.solretra.businessaviationsip.customviews.DisconnectPhonePreference;
import com.solretra.pritemex.GroundRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reset.RegistrationResetFragment;
import start.AppStart;
import start.Wait;

/** Job 16: developer options behind the password, the PBX switch, and disconnecting the phone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void passwordOpensDeveloperOptionsAndDisconnectResetsRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("reg", true).putString("gdid", "0a1b2c3d").putBoolean("devModeAllowed", true).commit();
        SettingsActivity settings = (SettingsActivity) AppStart.launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        PreferencesFragment fragment = (PreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content);

        assertTrue(fragment.devModePasswordPref.isVisible());
        assertFalse(fragment.connectionCategory.isVisible());
        prefs.edit().putString(app.getString(R.string.devModePassword), "wrong").commit();
        assertFalse(fragment.connectionCategory.isVisible());
        prefs.edit().putString(app.getString(R.string.devModePassword), app.getString(R.string.gogoPassword)).commit();
        assertTrue(prefs.getBoolean("devMode", false));
        assertTrue(fragment.connectionCategory.isVisible());

        Preference pbx = fragment.findPreference("PBXModeEnabled");
        assertFalse(pbx.isEnabled());
        prefs.edit().putString("pbxAddress", "127.0.0.1").commit();
        assertTrue(pbx.isEnabled());

        DisconnectPhonePreference disconnect = (DisconnectPhonePreference) fragment.findPreference("disconnectPhone");
        fragment.onDisplayPreferenceDialog(disconnect);
        Wait.idle();
        RegistrationResetFragment reset = (RegistrationResetFragment) settings.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RegistrationResetFragment).findFirst().get();
        reset.onDialogClosed(true);

        assertFalse(prefs.getBoolean("reg", true));
        assertEquals(null, prefs.getString("gdid", null));
        assertEquals(GroundRegistrationActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
