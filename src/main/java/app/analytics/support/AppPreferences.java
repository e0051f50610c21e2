package app.analytics.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    public SharedPreferences prefs, preferences;
    public SharedPreferences.Editor editor;

    public AppPreferences(Context context) {

        prefs = preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The presence of "reg" in the default preferences marks migration as done. If the legacy
        // file also lacks "reg", nothing is copied and this check repeats on the next
        // construction.
        if (!prefs.contains("reg")) {

            // one-time migration of user registration info from the legacy preferences file
            String preferenceFileName = "SharedPrefs";
            SharedPreferences legacyPrefs = context.getApplicationContext().
                    getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor oldPrefsEditor = legacyPrefs.edit();
            boolean migrationRequired = legacyPrefs.contains("reg");

            if (migrationRequired) {

                putBoolean2("reg", legacyPrefs.getBoolean("reg", false));
                putString2("msisdn", legacyPrefs.getString("msisdn", null));
                putString2("msisdn", legacyPrefs.getString("msisdn", null));
                putString2("gdid", legacyPrefs.getString("gdid", null));
                // A legacy key that is missing yields null, and putting null removes that key from
                // the default preferences.
                putString2("password", legacyPrefs.getString("password", null));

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

    /**
     * Each call commits synchronously on the calling thread.
     */
    public void putString2(String name, String value) {

        editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }


    public void putString(String name, String value) {
        putString2(name, value);
    }

    public void put(String name, String value) {
        putString2(name, value);
    }

    public void putBoolean(String name, boolean value) {
        putBoolean2(name, value);
    }

    public void put(String name, boolean value) {
        putBoolean2(name, value);
    }

    public void putBoolean2(String name, boolean value) {

        editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }


}
