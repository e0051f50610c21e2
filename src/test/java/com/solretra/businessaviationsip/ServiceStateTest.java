package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.managers.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bearer.SipManager;
import app.sip.AccountHost;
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
        assertEquals("sip:0a1b2c3d@" + AccountHost.SBC_ADDRESS, manager.sipService.sipStack.account.config.getIdUri());

        Flight.atgAboveServiceAltitude(17);

        assertEquals(StatusManager.ServiceType.VOICE_AND_TEXT, manager.statusManager.serviceType);
        assertEquals("N512GG", manager.getAmpDeviceId());
        assertFalse(activity.statusAttached);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification status = shadowOf(notifications).getNotification(4);
        assertEquals(activity.getString(R.string.voiceAndText), shadowOf(status).getContentText());
        assertEquals(R.drawable.ic_device_signal_3_bar, shadowOf(activity.signalView.getCompoundDrawables()[2]).getCreatedFromResId());

        // The aircraft loses its bearer: texts only, and the banner says so.
        Flight.amp(4, "{\"serviceInformation\":{\"tp\":\"GoGoMobile\"},\"serviceData\":{\"BearerStatus\":\"No Signal\","
                + "\"FlightState\":\"ABOVE_SERVICE_ALTITUDE\",\"ACID\":\"N512GG\"}}");
        assertTrue(activity.statusAttached);
        assertEquals(StatusManager.ServiceType.TEXT_ONLY, manager.statusManager.serviceType);
    }
}
