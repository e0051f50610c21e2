/*
 * Walks the developer settings end to end: the hidden button on the registration screen, the
 * password dialog that reveals the connection settings, the PBX switch that depends on a stored
 * address, and the disconnect action that clears registration and returns to that screen. Rows are
 * tapped through the preference RecyclerView, and dialogs are read back as Robolectric's latest
 * shown dialog. Values are checked directly in the default SharedPreferences.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.MainActivity;
import com.solretra.businessaviationsip.SettingsActivity;
import com.solretra.pritemex.GroundRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import start.AppStart;
import start.Wait;

/** Job 16: developer options behind the password, the PBX switch, and disconnecting the phone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the row of this setting in the settings list; the dialog that it opens, if any, is returned. */
    private AlertDialog tap(PreferencesFragment fragment, String key) throws Exception {
        RecyclerView list = fragment.getListView();
        // The adapter of a preference list implements PreferencePositionCallback, which turns a
        // preference key into its row index.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // Scrolling comes first because the RecyclerView binds view holders only for rows it lays
        // out, and findViewHolderForAdapterPosition returns null for the rest.
        list.scrollToPosition(position);
        Wait.next(() -> list.findViewHolderForAdapterPosition(position)).itemView.performClick();
        Wait.idle();
        // A tap that opens no dialog still returns whatever dialog was shown last, so the result
        // is only meaningful after a tap that opens one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void enterPassword(PreferencesFragment fragment, String password) throws Exception {
        AlertDialog dialog = tap(fragment, fragment.getString(R.string.devModePassword));
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle();
    }

    @Test
    public void passwordOpensDeveloperOptionsAndDisconnectResetsRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A new phone's registration screen: five taps on the watermark show its settings button.
        GroundRegistrationActivity registration = (GroundRegistrationActivity) AppStart.launch(MainActivity.class,
                new Intent(app, MainActivity.class));
        for (int i = 0; i < 5; i++) {
            registration.findViewById(R.id.watermark).performClick();
        }
        registration.findViewById(R.id.debug_settings).performClick();
        SettingsActivity settings = (SettingsActivity) AppStart.launch(SettingsActivity.class,
                shadowOf(registration).getNextStartedActivity());
        PreferencesFragment fragment = (PreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content);

        // Turning the phone keeps one settings list.
        AppStart.CONTROLLERS.get(settings).recreate();
        settings = (SettingsActivity) AppStart.CONTROLLERS.get(settings).get();
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
        // The fragment is looked up again because the earlier instance belonged to the activity
        // that was destroyed.
        fragment = (PreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content);

        assertTrue(fragment.devModePasswordPref.isVisible());
        assertFalse(fragment.connectionCategory.isVisible());
        enterPassword(fragment, "wrong");
        assertFalse(fragment.connectionCategory.isVisible());
        enterPassword(fragment, app.getString(R.string.gogoPassword));
        // The correct password is stored as the devMode flag in preferences, as well as revealing
        // the connection category.
        assertTrue(prefs.getBoolean("devMode", false));
        assertTrue(fragment.connectionCategory.isVisible());

        Preference pbx = fragment.findPreference("PBXModeEnabled");
        // The switch stays disabled while no pbxAddress is stored and becomes enabled as soon as
        // one is committed, with no tap or reload in between.
        assertFalse(pbx.isEnabled());
        prefs.edit().putString("pbxAddress", "127.0.0.1").commit();
        assertTrue(pbx.isEnabled());

        // The phone registers meanwhile; disconnecting it removes the registration.
        prefs.edit().putBoolean("reg", true).putString("gdid", "0a1b2c3d").commit();
        // The tap only opens the confirmation; its positive button does the disconnect.
        tap(fragment, "disconnectPhone").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle();

        // The read uses true as its default, so the test passes only if reg was written as false,
        // not merely removed; the null default for gdid passes when that key is removed.
        assertFalse(prefs.getBoolean("reg", true));
        assertEquals(null, prefs.getString("gdid", null));
        assertEquals(GroundRegistrationActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
