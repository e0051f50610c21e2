/*
 * Holds the default shared preferences and one editor created up front for callers to stage
 * changes on. Nothing is saved until a caller commits or applies through editor.
 */
package app.sip.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressLint("CommitPrefEdits")
public class PrefsEditor {

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    public PrefsEditor(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }
}
