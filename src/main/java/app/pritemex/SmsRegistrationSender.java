/*
 * Drives the SMS step of registration. On a successful hello result it opens the device's SMS app
 * addressed to the returned number with the returned body, listens for the SMS_SENT broadcast and
 * starts a certificate request against the registration host. Progress and errors go to the
 * StatusListener passed in. carrierInfo must be set before a hello result arrives, because the
 * phone number and the 409/410 branch read it. cancelTasks undoes the receiver registration and
 * cancels both background tasks.
 */
package app.pritemex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.gogo.netjetsconnects.R;

import app.analytics.support.AppPreferences;

public class SmsRegistrationSender implements SharedPreferences.OnSharedPreferenceChangeListener, HelloTask.HelloListener, CertificateTask.CertificateListener {

    public static final String TAG = SmsRegistrationSender.class.getSimpleName();

    /**
     * The last successful hello response; the SMS number and body are read from it.
     */
    public RegistrationResponse response;
    public Context context;
    /**
     * Tracks whether sentReceiver is registered, so cancelTasks unregisters it only once;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    public boolean receiverRegistered = false;
    public StatusListener listener;
    public HelloTask helloTask;
    public CertificateTask certificateTask;
    public TelephonyManager telephonyManager;
    public RegistrationInfo carrierInfo;
    public AppPreferences preferences;

    public interface StatusListener {
        void showInfo(String info);

        void showWarning(String info);

        void showError(String reason);

        void onFinished();
    }

    public SmsRegistrationSender(StatusListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        preferences = new AppPreferences(context);
    }

    @Override
    public void onHelloResult(RegistrationResponse response) {
        // A null response is treated as a missing network connection.
        if (response == null) {
            listener.showError("No Network Connection");
            return;
        }

        if (response.success) {
            this.response = response;

            // The receiver is registered before the SMS app is opened, so the SMS_SENT result is
            // not missed.
            context.registerReceiver(sentReceiver, new IntentFilter("SMS_SENT"));
            receiverRegistered = true;

            // Launch SMS Interface
            String phoneNumber = this.response.phoneNumber;
            // A + is added unless carrierInfo is null, its country code is 302, 310, 311, 312, 313
            // or 316, or the number already starts with +. For example, code 234 with 447700 gives
            // +447700, and code 310 leaves the number unchanged.
            if (this.carrierInfo != null && !this.carrierInfo.mobileCountryCode.matches("302|31[01236]") && phoneNumber.charAt(0) != '+') {
                phoneNumber = "+" + phoneNumber;
            }
            Uri uri = Uri.parse("smsto:" + phoneNumber);
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsIntent.putExtra("sms_body", this.response.smsBody);
            smsIntent.putExtra("exit_on_sent", true);
            context.startActivity(smsIntent);

            // The certificate request starts right after the SMS app is opened, without waiting
            // for the SMS_SENT result, and uses the current registration host.
            certificateTask = new CertificateTask(this, getRegistrationHost(context));
            certificateTask.execute(new RegistrationInfo[] {this.carrierInfo});

        } else {
            // A failure with no message is not reported to the listener.
            if (response.message != null) {
                // Status 409 or 410 first reports CarrierNotSupported and stores the country and
                // network codes joined together (310 and 260 give 310260); the general error below
                // is still shown after it.
                if (response.statusCode == 409 || response.statusCode == 410) {
                    listener.showError("CarrierNotSupported");
                    preferences.putBoolean("carrierNotSupported", false);
                    preferences.putString("mccMnc", (this.carrierInfo.mobileCountryCode + this.carrierInfo.mobileNetworkCode));
                }

                listener.showError(response.statusCode + " " + response.message);
            }
        }
    }

    /**
     * Reports the result code of the SMS_SENT broadcast. Any code other than RESULT_OK counts as a
     * failure and also raises SMSNotSent.
     */
    public BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getResultCode() == Activity.RESULT_OK) {
                listener.showInfo(SmsRegistrationSender.this.context.getString(R.string.sms_sent));
            } else {
                listener.showInfo(SmsRegistrationSender.this.context.getString(R.string.sms_failed));
                listener.showError("SMSNotSent");
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only a change to networkEnvironment cancels in-flight work.
        if (key.equals("networkEnvironment")) {
            cancelTasks();
            getRegistrationHost(context);
        }
    }

    /**
     * Chooses the registration server from the default shared preferences. The environment counts
     * only in dev mode: devMode with SIT gives the lab host, and devMode with Production DC2 gives
     * the dc2 host. Anything else, including SIT with devMode false, gives the default host.
     */
    public static String getRegistrationHost(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String environment = settings.getString("networkEnvironment", "Production");
        boolean devMode = settings.getBoolean(context.getString(R.string.devMode), false);

        String registrationServer = "registration.example";

        if (devMode && environment != null && environment.equals("SIT")) {
            registrationServer = "registration-lab.example";
        } else if (devMode && environment != null && environment.equals("Production DC2")) {
            registrationServer = "registration-dc2.example";
        }

        return registrationServer;
    }

    /**
     * Can be called more than once: the flag stops a second unregister, and cancel(true) allows
     * running tasks to be interrupted.
     */
    public void cancelTasks() {
        if (receiverRegistered) {
            context.unregisterReceiver(sentReceiver);
            receiverRegistered = false;
        }

        if (helloTask != null) {
            helloTask.cancel(true);
        }

        if (certificateTask != null) {
            certificateTask.cancel(true);
        }
    }
}
