package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import app.analytics.support.AppPreferences;

import com.gogo.netjetsconnects.R;

/**
 * A dialog that offers a call mode; yes sets the PBX mode preference, which MainActivity passes on as
 * a pbxModeChange broadcast.
 */
public abstract class PbxModeDialogFragment extends DialogFragment {

    /** The title and message strings, and the PBX mode that yes chooses. */
    public abstract int titleId();

    public abstract int messageId();

    public abstract boolean pbxMode();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() inside the listener is read when Yes is pressed, not when the dialog is
        // built. No only dismisses, leaving the preference as it was.
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleId())
                .setMessage(messageId())
                .setPositiveButton(R.string.yes,
                        (dialog, which) -> new AppPreferences(getActivity()).putBoolean("PBXModeEnabled", pbxMode()))
                .setNegativeButton(R.string.no_continue, null)
                .create();
    }
}
