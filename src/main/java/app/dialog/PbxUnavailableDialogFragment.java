package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.gogo.netjetsconnects.R;

/**
 * No PBX extension is set up for this phone, or it has expired.
 */
public class PbxUnavailableDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // As a DialogFragment, this dialog is rebuilt through onCreateDialog after a configuration
        // change, unlike the plain AlertDialogs shown elsewhere.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pbx_unavailable)
                .setMessage(R.string.pbx_unavailable_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
