package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.solretra.amp.client.AmpJNI;
import com.solretra.businessaviationsip.MainActivity;

import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.bearer.SipManager;

/** A registered phone on board: the app's start in flight, and the aircraft's devices speaking AMP. */
public final class Flight {

    private Flight() {
    }

    /** Starts the app in flight; the registrar answers with this code. */
    public static MainActivity board(int registrarCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reset first: it zeroes registrarCode and forgets the accounts and calls of an earlier
        // run.
        FarEnd.reset();
        FarEnd.registrarCode = registrarCode;
        AppStart.registeredInFlight(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("transportType", "UDP").commit();
        MainActivity activity = (MainActivity) AppStart.launch(MainActivity.class, new Intent(app, MainActivity.class));
        // Awaits sipAvailable only for code 200. With other codes, where 0 means the registrar
        // never answers, only the AMP service must be up. Fails after 30 seconds.
        Wait.until(() -> SipManager.instance.ampService != null && SipManager.instance.ampService.amp != null
                && SipManager.instance.ampService.amp.ampInfo != null && (registrarCode != 200 || SipManager.instance.sipAvailable));
        return activity;
    }

    /** The alarm of the app's timer with this id (TimerScheduler), once it is set. */
    public static ShadowAlarmManager.ScheduledAlarm timer(Context context, int id) throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return Wait.next(() -> shadowOf(alarms).getScheduledAlarms().stream()
                .filter(alarm -> ("timer://" + id).equals(String.valueOf(shadowOf(alarm.operation).getSavedIntent().getData())))
                .findFirst().orElse(null));
    }

    /** An AMP message from the aircraft's devices, as libAMP delivers it. */
    public static void amp(int type, String json) {
        AmpJNI.amp_callback_handler(type, json, SipManager.instance.ampService.amp.ampInfo);
        // Runs what is queued on the main looper, so work the callback posted there has run when
        // this returns.
        Wait.idle();
    }

    /** The ATG device: above service altitude, with this signal strength (0 to 20). */
    public static void atgAboveServiceAltitude(int signal) {
        amp(2, "{\"dev\":{\"id\":\"ATG\",\"hbi\":\"10\",\"adr\":\"127.0.0.1\",\"svcs\":[{\"tp\":\"GoGoMobile\",\"sts\":\"ONLINE\"}]}}");
        amp(4, "{\"serviceInformation\":{\"tp\":\"GoGoMobile\"},\"serviceData\":{\"BearerStatus\":\"OK\","
                + "\"FlightState\":\"ABOVE_SERVICE_ALTITUDE\",\"ACID\":\"N512GG\"}}");
        amp(4, "{\"serviceInformation\":{\"tp\":\"SIGNAL_STRENGTH\"},\"serviceData\":{\"SignalStrength\":\"" + signal
                + "\",\"Type\":\"ATG\"}}");
    }
}
