/*
 * Waits five seconds on a background thread, then passes the stored registration response to the
 * hello listener on the UI thread.
 */
package app.contacts;

import android.os.AsyncTask;

import app.pritemex.HelloTask;
import app.pritemex.RegistrationResponse;

/**
 * Calls the "hello" listener with the registration response after a 5 second delay.
 */
public class DelayedCallbackTask extends AsyncTask<Void, Void, Boolean> {

    public HelloTask.HelloListener callback;
    public static final String TAG = DelayedCallbackTask.class.getSimpleName();
    public RegistrationResponse payload;

    public DelayedCallbackTask(HelloTask.HelloListener callback, RegistrationResponse response) {
        this.callback = callback;
        this.payload = response;
    }

    @Override
    public Boolean doInBackground(Void... arg0) {
        try {
            // An interrupted sleep is ignored, so the listener is still called, only sooner.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean bool) {
        // The Boolean result is not read; the stored response is passed on regardless.
        callback.onHelloResult(payload);
    }
}
