/*
 * Wraps the app's default shared preferences and, on construction, moves registration data out of
 * a legacy private file named "SharedPrefs". Every write helper opens a new editor, stores one key
 * and commits it synchronously, keeping the last editor in the public field. The put and putString
 * overloads just forward to commitString or commitBoolean.
 */
package app.analytics.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    public SharedPreferences prefs, preferences;
    public SharedPreferences.Editor editor;

    public AppPreferences(Context context) {

        prefs = preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Migration runs only while the default store lacks "reg". Once it copies "reg" over,
        // later constructions skip it; if the legacy file also lacks "reg", the check repeats on
        // every construction.
        if (!prefs.contains("reg")) {

            // one-time migration of user registration info from the legacy preferences file
            String preferenceFileName = "SharedPrefs";
            SharedPreferences legacyPrefs = context.getApplicationContext().
                    getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor oldPrefsEditor = legacyPrefs.edit();
            boolean migrationRequired = legacyPrefs.contains("reg");

            if (migrationRequired) {

                commitBoolean("reg", legacyPrefs.getBoolean("reg", false));
                commitString("msisdn", legacyPrefs.getString("msisdn", null));
                commitString("msisdn", legacyPrefs.getString("msisdn", null));
                commitString("gdid", legacyPrefs.getString("gdid", null));
                commitString("password", legacyPrefs.getString("password", null));

                // store the boost level setting
                float boostLevel = prefs.getFloat("volume_boost_level", 1.0f);

                editor = prefs.edit();
                editor.putFloat("volume_boost_level", boostLevel);
                editor.commit();

                // remove the legacy preferences
                oldPrefsEditor.clear();
                oldPrefsEditor.commit();
            }
        }
    }

    public void commitString(String name, String value) {

        editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }


    public void putString(String name, String value) {
        commitString(name, value);
    }

    public void put(String name, String value) {
        commitString(name, value);
    }

    public void putBoolean(String name, boolean value) {
        commitBoolean(name, value);
    }

    public void put(String name, boolean value) {
        commitBoolean(name, value);
    }

    public void commitBoolean(String name, boolean value) {

        editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }


}
