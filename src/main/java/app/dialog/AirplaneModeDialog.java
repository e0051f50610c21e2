package app.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.gogo.netjetsconnects.R;

/**
 * Tells the user that no usable network is connected: the app needs airplane mode with the
 * aircraft's Wi-Fi on.
 */
public class AirplaneModeDialog {

    /**
     * The null positive listener only dismisses the dialog. The context must be able to show
     * windows, such as an activity.
     */
    public static void show(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.airplane_mode_title)
                .setMessage(R.string.airplane_mode_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
