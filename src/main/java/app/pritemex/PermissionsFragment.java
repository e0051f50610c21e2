/*
 * Shows the permissions screen. Its Continue button asks for the READ_PHONE_STATE permission
 * through PermissionUtils, using the GroundRegistrationActivity captured in onAttach.
 */
package app.pritemex;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gogo.netjetsconnects.R;
import com.solretra.pritemex.GroundRegistrationActivity;

import app.analytics.support.PermissionUtils;

public class PermissionsFragment extends Fragment {

    public GroundRegistrationActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is set only when the host is a GroundRegistrationActivity, and it is passed to
        // PermissionUtils without a check.
        if (context instanceof GroundRegistrationActivity) {
            activity = (GroundRegistrationActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.ground_reg_permissions, container, false);
        Button continueButton = (Button) layout.findViewById(R.id.continue_button);

        // Set click handler for Continue button
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // READ_PHONE_STATE is a runtime permission on newer Android versions, so it must
                // be requested while the app runs and not only declared in the manifest.
                String[] requiredPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                PermissionUtils.requestPermissions(activity, requiredPermissions);
            }
        });
        return layout;
    }
}
