/*
 * Shows the BVT option screen of the ground registration flow and acts on the user's choice.
 * Continue turns on BVT mode in the activity's settings, gives the user a stored UUID, opens
 * MainActivity and closes registration. No thanks only closes registration. More info opens a
 * dialog whose Try again button returns to the registration start. Every handler goes through the
 * activity captured in onAttach, so the fragment expects a GroundRegistrationActivity host.
 */
package app.pritemex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.MainActivity;
import com.solretra.pritemex.GroundRegistrationActivity;

import app.pritemex.net.ServerClient;

public class BvtInfoFragment extends Fragment {

    public GroundRegistrationActivity activity;
    public Button continueButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is set only when the host is a GroundRegistrationActivity, and the click
        // handlers below use it without a null check.
        if (context instanceof GroundRegistrationActivity) {
            activity = (GroundRegistrationActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.ground_reg_bvt_info, container, false);

        Button moreInfo = (Button) layout.findViewById(R.id.more_info);
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_bvt_info, null);

                TextView infoText = (TextView) dialogView.findViewById(R.id.reg_info_body);
                Resources res = getResources();
                // The body string is a format with one placeholder, which is filled with the app
                // name.
                String textFormat = res.getString(R.string.reg_info_body);
                String text = String.format(textFormat, res.getString(R.string.app_name));
                infoText.setText(text);
                alertDialog.setView(dialogView);
                alertDialog.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Try again sends the activity back to the first registration screen.
                        activity.showRegistrationStart();
                    }
                });
                // OK has an empty handler because AlertDialog buttons dismiss the dialog on click.
                alertDialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alertDialog.create();
                alertDialog.show();
            }
        });

        continueButton = (Button) layout.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.settingsStore.putBoolean("bvtModeEnabled", true);

                // Generate a UUID for the BVT user
                if (activity.settingsStore.preferences.getString("bvtUuid", null) == null) {
                    String bvtUuid = ServerClient.generateUuid();
                    activity.settingsStore.putString("bvtUuid", bvtUuid);
                }

                Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                startActivity(intent);
                // Finishing the registration activity removes it from the back stack, so Back from
                // MainActivity does not return here.
                activity.finish();
            }
        });

        Button noThanks = (Button) layout.findViewById(R.id.no_thanks);
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        return layout;
    }
}
