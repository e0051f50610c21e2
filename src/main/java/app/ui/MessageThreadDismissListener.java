/*
 * Dialog button handler for the message thread screen; it stores nothing and ignores every click.
 */
package app.ui;

import android.content.DialogInterface;

import com.solretra.businessaviationsip.MessageThreadActivity;

public class MessageThreadDismissListener implements DialogInterface.OnClickListener {

  public MessageThreadDismissListener(MessageThreadActivity activity) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
