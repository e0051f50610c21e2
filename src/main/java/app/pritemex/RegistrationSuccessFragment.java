/*
 * Shows the registration success screen: one button opens a notes dialog, the other finishes the
 * hosting activity.
 */
package app.pritemex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gogo.netjetsconnects.R;

public class RegistrationSuccessFragment extends Fragment {

  public RegistrationSuccessFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final ViewGroup views = (ViewGroup) inflater.inflate(R.layout.ground_reg_success, container, false);
    Button notes = (Button) views.findViewById(R.id.more_info);
    notes.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View alertView = inflater.inflate(R.layout.dialog_notes_layout, null);
        alert.setView(alertView);
        alert.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                  // Empty because an AlertDialog dismisses itself after a button press.
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                  }
                });
        alert.create();
        alert.show();
      }
    });

    
    Button ok = (Button) views.findViewById(R.id.ok);
    ok.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        // Ends the whole hosting activity, not only this fragment.
        getActivity().finish();
      }
    });
    return views;
  }


}
