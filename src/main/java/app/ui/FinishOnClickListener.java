/*
 * Click handler for the message thread screen: any click on its view finishes the activity it was
 * given.
 */
package app.ui;

import android.view.View;

import com.solretra.businessaviationsip.MessageThreadActivity;

public class FinishOnClickListener implements View.OnClickListener {

  public final MessageThreadActivity activity;

  public FinishOnClickListener(MessageThreadActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    this.activity.finish();
  }
}
