package app.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.gogo.netjetsconnects.R;

import app.analytics.support.AppPreferences;

/**
 * Shown once: advice to keep the ringer on so that calls in flight are heard.
 */
public class RingtoneDialog {

    public static void show(Context context) {
        // The flag is stored before the dialog shows, so it counts as shown even if the user never
        // presses OK.
        new AppPreferences(context).putBoolean("ringtoneDialogShown", true);
        new AlertDialog.Builder(context)
                .setTitle(R.string.ringtone_title)
                .setMessage(R.string.ringtone_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
