/*
 * Click handler for the legal dialog's OK button; it ignores the fragment and does nothing.
 */
package app.pritemex;

import android.content.DialogInterface;

public class EulaDialogListener implements DialogInterface.OnClickListener {
  public EulaDialogListener(EulaFragment fragment) {

  }

  @Override
  public void onClick(DialogInterface dialog, int which) {

  }

  
}
