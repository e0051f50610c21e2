/*
 * Click listener that opens settings through GroundRegistrationActivity.openSettings for the
 * activity given at construction; the clicked view is ignored.
 */
package app.pritemex;

import android.view.View;

import com.solretra.pritemex.GroundRegistrationActivity;

public class RetryClickListener implements View.OnClickListener {

    public final GroundRegistrationActivity activity;

    public RetryClickListener(GroundRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        GroundRegistrationActivity.openSettings(activity);
    }
}
