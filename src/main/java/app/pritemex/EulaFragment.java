/*
 * Shows the EULA screen: a checkbox whose state lives in the host activity, a text link that opens
 * the legal page in a dialog, and a continue button visible only after acceptance. The host must
 * implement EulaListener, because the checkbox and button handlers call the listener without a
 * null check.
 */
package app.pritemex;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;

import app.webview.LinkWebViewClient;

public class EulaFragment extends Fragment {

  public static final String TAG = EulaFragment.class.getSimpleName();

  public EulaListener listener;
  
  public CheckBox eulaCheckBox;

  public Button continueButton;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The listener is taken only from a host implementing EulaListener; otherwise it stays null
    // and updateContinueVisibility leaves the button as inflated.
    if (context instanceof EulaListener) {
      listener = (EulaListener) context;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup views = (ViewGroup) inflater.inflate(R.layout.ground_reg_start, container, false);
    eulaCheckBox = (CheckBox) views.findViewById(R.id.eula_checkbox);
    TextView readEula = (TextView) views.findViewById(R.id.read_eula);
    continueButton = (Button) views.findViewById(R.id.continue_button);
    // Sets the initial button state from the host's stored acceptance before any user input.
    updateContinueVisibility();
    if (listener != null) {
      // Restored before the change listener is attached, so this does not call setAccepted.
      eulaCheckBox.setChecked(listener.isAccepted());
    }

    readEula.setClickable(true);
    readEula.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showLegalDialog(EulaFragment.this);
      }
    });

    eulaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The host is updated first because updateContinueVisibility reads acceptance back from
        // it. Setting the same checked state again does not fire this listener a second time.
        listener.setAccepted(isChecked);
        updateContinueVisibility();
        eulaCheckBox.setChecked(isChecked);
      }
    });
    
    continueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onContinue();
      }
    });

    return views;
  }

  /**
   * INVISIBLE rather than GONE keeps the button's space in the layout.
   */
  public void updateContinueVisibility() {
    if (listener != null) {
      if (listener.isAccepted()) {
        continueButton.setVisibility(View.VISIBLE);
      } else {
        continueButton.setVisibility(View.INVISIBLE);
      }
    }
  }

  public interface EulaListener {

    /**
     * set whether EULA checkbox is checked
     *
     * @param value
     */
    void setAccepted(boolean value);

    void onContinue();

    /**
     * @return true if EULA checkbox is checked
     */
    boolean isAccepted();

  }


  /**
   * Static and given the fragment explicitly; the fragment must be attached, since its activity
   * supplies the dialog and web view context.
   */
  public static void showLegalDialog(EulaFragment fragment) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
    // The dialog can also be dismissed with back or by touching outside it.
    dialog.setCancelable(true);
    dialog.setTitle(fragment.getString(R.string.legal));

    RelativeLayout layout = new RelativeLayout(fragment.getActivity());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    WebView legalWebView = new WebView(fragment.getActivity());
    legalWebView.loadUrl("https://assets.example/legal.html");

    layout.setBackgroundResource(R.color.white);
    layout.addView(legalWebView, params);

    dialog.setView(layout);
    dialog.setPositiveButton(fragment.getString(R.string.ok), new EulaDialogListener(fragment));
    AlertDialog alertDialog = dialog.create();
    alertDialog.show();
    WebSettings settings = legalWebView.getSettings();
    settings.setAppCacheEnabled(true);
    legalWebView.setWebViewClient(new LinkWebViewClient(fragment.getContext()));
  }

}
