/*
 * Shows the registration-in-progress screen with the SMS text the user must send and a Cancel
 * button that asks for confirmation before stopping registration. The caller sets smsMessage and
 * showStep4 before the view is built, because onCreateView reads them only once. Confirming the
 * cancel stops the activity's registration controller and then returns to the start screen.
 */
package app.pritemex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.pritemex.GroundRegistrationActivity;

public class InProgressFragment extends Fragment {

    public GroundRegistrationActivity activity;
    public AlertDialog cancelDialog;
    /**
     * Default text until the caller replaces it; it is shown as is in the sms_message view.
     */
    public String smsMessage = "Do not modify contents of this message:{YOUR_APP_ID}";
    public String suffix = "}";
    /**
     * When true, the step label is switched to the step 4 string; otherwise the layout's own text
     * stays.
     */
    public boolean showStep4 = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GroundRegistrationActivity) {
            activity = (GroundRegistrationActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.ground_reg_in_progress, container, false);
        TextView smsMessageView = (TextView) layout.findViewById(R.id.sms_message);
        smsMessageView.setText(smsMessage);
        // Show the step 4 text when requested
        if (showStep4) {
            TextView stepText = (TextView) layout.findViewById(R.id.progress_step);
            stepText.setText(getString(R.string.step4));
        }

        Button cancel = (Button) layout.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getString(R.string.cancel_ground_reg));
                alertDialog.setMessage(getString(R.string.are_you_sure));
                // A cancelable dialog can also be closed with Back or a tap outside, which has the
                // same effect as No.
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Running registration work is cancelled before the start screen is shown,
                        // so nothing from the old attempt keeps running when the user starts over.
                        activity.registrationController.cancelTasks();
                        activity.showRegistrationStart();
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.no_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                // Each click builds a new dialog, so cancelDialog always refers to the most recent
                // one.
                cancelDialog = alertDialog.create();
                cancelDialog.show();
            }
        });

        return layout;
    }
}
