/*
 * Settings screen built from two preference XML resources, with a developer section hidden behind
 * a password. onCreatePreferences looks up the preferences and categories it toggles, clears the
 * stored password and developer flag, and sets whether the PBX switch is enabled. While the screen
 * is resumed, DevModeListener watches shared preferences. A matching password sets the developer
 * flag, changing the flag clears the password, and any other change rechecks the PBX switch; each
 * path ends in updateDevModeVisibility or updatePbxEnabled. Disconnect-phone preferences open a
 * reset dialog instead of the default one.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import app.reset.RegistrationResetFragment;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.customviews.DisconnectPhonePreference;

public class PreferencesFragment extends PreferenceFragmentCompat {
  public static final String TAG                 = PreferencesFragment.class.getSimpleName();

  public PreferenceCategory registrationCategory;
  public PreferenceCategory connectionCategory;
  public SharedPreferences  preferences;
  public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
  public CheckBoxPreference devModePref;
  public PreferenceCategory otherCategory;
  public EditTextPreference devModePasswordPref;

  /**
   * Shows only the password entry and hides the developer checkbox and all three categories. The
   * fields it uses are set in onCreatePreferences, so it must not run before that.
   */
  public final void showBasicSettings() {
    this.devModePasswordPref.setVisible(true);
    this.devModePref.setVisible(false);
    this.registrationCategory.setVisible(false);
    this.connectionCategory.setVisible(false);
    this.otherCategory.setVisible(false);
  }

  /**
   * Three outcomes from the stored flags. If developer mode is not allowed, everything is hidden,
   * including the password field. If it is allowed but devMode is off, only the password field
   * shows. If it is allowed and on, the checkbox and all categories show and the password field is
   * hidden.
   */
  public final void updateDevModeVisibility() {
    boolean devModeAllowed = preferences.getBoolean("devModeAllowed", false);
    if (!devModeAllowed) {
      showBasicSettings();
      this.devModePasswordPref.setVisible(false);
    } else {
      boolean devModeChecked = preferences.getBoolean("devMode", false);
      // The checkbox is synced to the stored flag before visibility is chosen.
      this.devModePref.setChecked(devModeChecked);
      if (devModeChecked) {
        this.devModePasswordPref.setVisible(false);
        this.devModePref.setVisible(true);
        this.registrationCategory.setVisible(true);
        this.connectionCategory.setVisible(true);
        this.otherCategory.setVisible(true);
      } else {
        showBasicSettings();
      }
    }
  }

  public final void updatePbxEnabled() {
    Preference pbxModePref = this.findPreference("PBXModeEnabled");
    if (pbxModePref != null) {
      // PBX mode can only be switched on once a PBX address is set.
      if (preferences.getString("pbxAddress", "").isEmpty()) {
        pbxModePref.setEnabled(false);
      } else {
        pbxModePref.setEnabled(true);
      }
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    this.addPreferencesFromResource(R.xml.preferences);
    this.addPreferencesFromResource(R.xml.debug_preferences);
    // This field must be set before updatePbxEnabled runs at the end of this method, and before
    // the listener and updateDevModeVisibility read it.
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
    this.getPreferenceScreen();
    this.devModePasswordPref = (EditTextPreference) this.findPreference(this.getString(R.string.devModePassword));
    this.devModePref = (CheckBoxPreference) this.findPreference(this.getString(R.string.devMode));
    this.registrationCategory = (PreferenceCategory) this.findPreference("registration");
    this.connectionCategory = (PreferenceCategory) this.findPreference("connectionSettings");
    this.otherCategory = (PreferenceCategory) this.findPreference("otherSettings");
    // Created here but registered only in onResume and removed in onPause, so changes made while
    // the fragment is paused are not observed.
    this.preferenceListener = new DevModeListener();
    // Developer mode is reset every time the settings are opened.
    SharedPreferences.Editor editor = this.preferences.edit();
    // The stored password and devMode are cleared, but devModeAllowed is left as it is.
    editor.putString(this.getString(R.string.devModePassword), "");
    editor.putBoolean("devMode", false);
    editor.apply();
    this.updatePbxEnabled();
  }

  @Override
  public void onDisplayPreferenceDialog(Preference pref) {
    // Disconnect-phone preferences get a RegistrationResetFragment with the preference key under
    // "key" and this fragment set as its target. Every other type falls through to the default
    // dialog.
    if (pref instanceof DisconnectPhonePreference) {
      String key = pref.getKey();
      RegistrationResetFragment fragment = new RegistrationResetFragment();
      Bundle args = new Bundle(1);
      args.putString("key", key);
      fragment.setArguments(args);
      fragment.setTargetFragment(this, 0);
      fragment.show(this.getFragmentManager(), null);
    } else {
      super.onDisplayPreferenceDialog(pref);
    }
  }

  @Override public void onPause() {
    super.onPause();
    this.preferences.unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
  }

  @Override public void onResume() {
    super.onResume();
    this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
    // Visibility is refreshed on each resume because preferences may have changed while the
    // listener was unregistered.
    this.updateDevModeVisibility();
  }

  /**
   * Inner, non-static class, so it can reach the fragment's getString and update methods.
   */
  public class DevModeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if (key.equals(PreferencesFragment.this.getString(R.string.devModePassword))) {
        // On a match devMode is stored as true; a mismatch leaves it unchanged, and visibility is
        // refreshed either way.
        boolean passwordMatches = sharedPreferences.getString(key, "").equals(PreferencesFragment.this.getString(R.string.gogoPassword));
        if (passwordMatches) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putBoolean("devMode", true);
          editor.apply();
        }
        updateDevModeVisibility();
      } else {
        // Toggling the developer checkbox clears the stored password before visibility is
        // refreshed.
        if (key.equals(PreferencesFragment.this.getString(R.string.devMode))) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          editor.putString(PreferencesFragment.this.getString(R.string.devModePassword), "");
          editor.apply();
          updateDevModeVisibility();
        } else {
          // Every other key, including pbxAddress, re-evaluates whether PBX mode can be enabled.
          PreferencesFragment.this.updatePbxEnabled();
        }
      }
    }
  }
}
