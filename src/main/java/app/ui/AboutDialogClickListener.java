/*
 * Dialog button handler for the about settings screen; it keeps no reference to the activity and
 * ignores every click.
 */
package app.ui;

import android.content.DialogInterface;

import com.solretra.businessaviationsip.AboutSettingActivity;

public class AboutDialogClickListener implements DialogInterface.OnClickListener {

  public AboutDialogClickListener(AboutSettingActivity activity) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
