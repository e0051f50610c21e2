/*
 * Boards with a working registration, then moves the aircraft through several states and checks
 * what the user sees after each. It checks the SIP identity, VOICE_AND_TEXT with status
 * notification 4 and the three-bar icon, and the labels on the status screen. It then checks that
 * the meter hides on a strength of -1 and that the state is TEXT_ONLY with the banner attached
 * once the bearer reports No Signal. Last, it checks that the account is released after a flight
 * check answer. Every step works on the one SipManager instance, so each check depends on the
 * state that the earlier messages left behind.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.managers.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bearer.SipManager;
import app.sip.AccountHost;
import servers.Servers;
import start.AppStart;
import start.Flight;
import start.Wait;

/** Jobs 3 and 4: the aircraft's devices and the SIP registration give the service state. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStateTest {

    @Test
    public void registeredPhoneAboveServiceAltitudeHasVoiceAndText() throws Exception {
        MainActivity activity = Flight.board(200);
        SipManager manager = SipManager.instance;

        Wait.until(() -> manager.sipAvailable);
        // The user part 0a1b2c3d and the SBC address make up the identity the account registers
        // with after boarding.
        assertEquals("sip:0a1b2c3d@" + AccountHost.SBC_ADDRESS, manager.sipService.sipStack.account.config.getIdUri());

        Flight.atgAboveServiceAltitude(17);

        assertEquals(StatusManager.ServiceType.VOICE_AND_TEXT, manager.statusManager.serviceType);
        assertEquals("N512GG", manager.getAmpDeviceId());
        // statusAttached is false while voice is available; it turns true once the bearer is lost
        // below.
        assertFalse(activity.statusAttached);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification status = shadowOf(notifications).getNotification(4);
        assertEquals(activity.getString(R.string.voiceAndText), shadowOf(status).getContentText());
        // Index 2 of getCompoundDrawables is the right-hand drawable, which is where the signal
        // icon sits.
        assertEquals(R.drawable.ic_device_signal_3_bar, shadowOf(activity.signalView.getCompoundDrawables()[2]).getCreatedFromResId());
        // A signal report without a strength changes nothing.
        Flight.amp(4, "{\"serviceInformation\":{\"tp\":\"SIGNAL_STRENGTH\"},\"serviceData\":{\"SignalStrength\":\"\",\"Type\":\"ATG\"}}");
        // The icon is still the three-bar one, since an empty SignalStrength must leave it as it
        // was.
        assertEquals(R.drawable.ic_device_signal_3_bar, shadowOf(activity.signalView.getCompoundDrawables()[2]).getCreatedFromResId());

        StatusActivity screen = (StatusActivity) AppStart.launch(StatusActivity.class, new Intent(activity, StatusActivity.class));
        assertEquals(activity.getString(R.string.atg_label), text(screen, R.id.status_bearer));
        assertEquals(activity.getString(R.string.connected), text(screen, R.id.status_sip_connected));
        assertEquals(activity.getString(R.string.above_service), text(screen, R.id.status_asa));
        assertEquals(activity.getString(R.string.voice_available), text(screen, R.id.status_voice_service));

        // No signal information hides the meter.
        activity.sendBroadcast(new Intent("com.solretra.texttalk.signalStrengthChange").putExtra("signalStrength", -1));
        // Wait.idle lets the broadcast reach its receiver before the visibility is read.
        Wait.idle();
        assertEquals(View.INVISIBLE, activity.signalView.getVisibility());

        // The aircraft loses its bearer: SIP registers again, texts only, and the banner says so.
        Flight.amp(4, "{\"serviceInformation\":{\"tp\":\"GoGoMobile\"},\"serviceData\":{\"BearerStatus\":\"No Signal\","
                + "\"FlightState\":\"ABOVE_SERVICE_ALTITUDE\",\"ACID\":\"N512GG\"}}");
        // The banner is attached as soon as the message is handled, while the move to TEXT_ONLY is
        // waited for because it follows the new registration.
        assertTrue(activity.statusAttached);
        Wait.until(() -> manager.statusManager.serviceType == StatusManager.ServiceType.TEXT_ONLY);
        assertEquals(activity.getString(R.string.textService), ((TextView) activity.findViewById(R.id.status_text)).getText().toString());

        // The flight check: an answer holding Response releases the services.
        Servers.statusTray = "{\"Response\":\"release\"}";
        manager.runCaFlightCheck();
        // Release shows up as pendingFlag being set together with the pjsip manager's account
        // being cleared, and the wait needs both.
        Wait.until(() -> manager.pendingFlag && manager.sipService.sipStack.pjsipManager.account == null);
    }

    /**
     * Returns a TextView's text from the given activity, found by its id, as a String.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
