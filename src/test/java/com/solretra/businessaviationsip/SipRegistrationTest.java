/*
 * Boards with the registrar refusing with 403 and checks that SIP is unavailable. It then sets the
 * registrar to answer 402 and fires the give-up timer by hand, so the retry runs at once. After
 * that one attempt the app must start PurchaseActivity, whose web view is loaded with the upgrade
 * text, while SIP stays unavailable.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.gogo.netjetsconnects.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.bearer.SipManager;
import start.AppStart;
import start.Flight;
import start.Wait;

/** Job 4 (and 18): a refused registration is retried; a refusal for payment opens the purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {

    @Test
    public void refusedRegistrationIsRetriedAndPaymentRefusalOpensPurchase() throws Exception {
        MainActivity activity = Flight.board(403);
        SipManager manager = SipManager.instance;
        // Timer 2 of the main screen is the give-up timer; it is fetched while the registrar still
        // refuses with 403.
        ShadowAlarmManager.ScheduledAlarm giveUp = Flight.timer(activity, 2);
        assertFalse(manager.sipAvailable);

        // The registrar asks for payment on the retry that follows the give-up timer.
        FarEnd.registrarCode = 402;
        giveUp.operation.send();

        // The wait for sipAttempts to reach 1 makes sure the retry has run before the purchase
        // intent is looked for.
        Wait.until(() -> manager.sipAttempts == 1);
        Intent purchase = Wait.next(() -> shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertFalse(manager.sipAvailable);
        PurchaseActivity shown = (PurchaseActivity) AppStart.launch(PurchaseActivity.class, purchase);
        WebView page = (WebView) shown.findViewById(R.id.purchase_webview);
        // The page is loaded from data with a base URL, not from a URL, so its text is read from
        // the shadow's last loadDataWithBaseURL call.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("purchase a software upgrade"));
    }
}
