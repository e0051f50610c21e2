package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.solretra.amp.client.AMPInfoImpl;
import com.solretra.gogosiplibrary.managers.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bearer.SipManager;
import app.sip.AccountHost;
import start.Flight;
import start.Wait;

/**
 * Job 4 for a phone in BVT mode (job 2's unsupported carrier): SIP asks the registrar with the BVT identity.
 * While it is not registered and no aircraft device answers AMP within 60 s, AMP stops: searching becomes no service.
 */
@RunWith(RobolectricTestRunner.class)
public class BvtModeTest {

    @Test
    public void bvtPhoneRegistersWithItsIdentityAndSilentAircraftMeansNoService() throws Exception {
        // Set before boarding so that startup reads BVT mode and the identity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("bvtModeEnabled", true).putString("bvtUuid", "7d5c0e2a-bvt").commit();
        MainActivity activity = Flight.board(403);
        SipManager manager = SipManager.instance;
        Flight.timer(activity, 2);

        // The BVT uuid is the user part of the SIP identity at the SBC address.
        assertEquals("sip:7d5c0e2a-bvt@" + AccountHost.SBC_ADDRESS, manager.sipService.sipStack.account.config.getIdUri());
        // Still searching before the AMP timeout.
        assertEquals(StatusManager.ServiceType.SEARCHING, manager.statusManager.serviceType);

        // What AMP's announce timer runs after 60 s without a message from the aircraft.
        ((AMPInfoImpl) manager.ampService.amp.ampInfo).announceTimer.new ShutdownTask().run();
        Wait.idle();
        assertEquals(StatusManager.ServiceType.NO_SERVICE, manager.statusManager.serviceType);
    }
}
