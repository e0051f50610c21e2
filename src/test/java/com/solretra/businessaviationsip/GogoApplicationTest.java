/*
 * Checks that Robolectric's application is the manifest's GogoApplication, registered as the
 * static instance in both classes. It also checks that one logEvent call reaches both analytics
 * recorders: the event name with a "Ground" Mode parameter in one, and the first argument under
 * the tracker's &ec key in the other.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.analytics.support.Analytics;
import app.core.GogoApp;

@RunWith(RobolectricTestRunner.class)
public class GogoApplicationTest {

    @Test
    public void theManifestsApplicationStartsWithItsAnalytics() {
        GogoApplication app = (GogoApplication) RuntimeEnvironment.getApplication();
        assertSame(app, GogoApp.instance);
        assertSame(app, GogoApplication.instance);

        GogoApplication.appServices.logEvent("Talk", "MakeACall");

        assertEquals("MakeACall", Analytics.firebaseAnalytics.loggedEvents.get(0).first);
        assertEquals("Ground", Analytics.firebaseAnalytics.loggedEvents.get(0).second.getString("Mode"));
        assertEquals("Talk", Analytics.tracker.sentHits.get(0).get("&ec"));
    }
}
