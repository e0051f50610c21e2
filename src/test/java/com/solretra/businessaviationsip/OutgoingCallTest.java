/*
 * Places a call from the keypad and follows it through dialing, the far end's answer, the hang-up
 * from the end-call button, its row in the Recent tab and the clearing of the call log. Before
 * dialing, the call service gets another start command, to check that it still leads to only one
 * call screen. GogoApp's ready flag is true while the call is up and false after it ends. A last
 * check builds a call screen with no number and confirms that the count of dialed calls is still
 * one.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.incallui.CallCardFragment;
import com.solretra.businessaviationsip.service.CallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.GogoApp;
import app.sip.AccountHost;
import start.AppStart;
import start.Flight;
import start.Wait;

/** Jobs 6 and 13: a call from the keypad, its end, and the call log of the Recent tab. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @Test
    public void keypadCallIsPlacedAnsweredEndedAndLogged() throws Exception {
        MainActivity main = Flight.board(200);
        Flight.atgAboveServiceAltitude(17);

        // The controller is kept so that the main screen can be paused while the call screen runs
        // and resumed after it, as happens when one activity covers another.
        ActivityController<? extends Activity> mainScreen = AppStart.CONTROLLERS.get(main);
        // The call service started again still opens one call screen.
        AppStart.service(CallService.class).startCommand(0, 2);
        main.keypadFragment.dialpadFragment.digits.setText("555-1234");
        main.keypadFragment.dialpadFragment.dialButton.performClick();
        Intent inCall = Wait.next(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        // A second null intent confirms that exactly one call screen was started.
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        mainScreen.pause();
        InCallActivity call = (InCallActivity) AppStart.launch(InCallActivity.class, inCall);

        Wait.until(() -> FarEnd.dialed.size() == 1);
        // Only the digits are dialed, at the SBC address, so "555-1234" becomes sip:5551234@
        // followed by AccountHost.SBC_ADDRESS.
        assertEquals("sip:5551234@" + AccountHost.SBC_ADDRESS, FarEnd.dialed.get(0));
        assertTrue(GogoApp.instance.isReady());

        FarEnd.answer();
        CallCardFragment card = call.callCardFragment;
        Wait.until(() -> main.getString(R.string.call_state_connected).equals(card.callStateView.getText().toString()));

        call.findViewById(R.id.endCallButton).performClick();
        Wait.until(call::isFinishing);
        assertTrue(!GogoApp.instance.isReady());

        // Back on the main screen, the Recent tab lists the call; its menu clears the log.
        mainScreen.resume();
        main.tabsHeader.getChildAt(1).performClick();
        assertEquals(1, main.recentFragment.listView.getAdapter().getCount());
        TextView name = main.recentFragment.listView.getAdapter().getView(0, null, main.recentFragment.listView)
                .findViewById(R.id.recent_calls_name);
        // Every non-digit is stripped before the compare, so any formatting the row applies to the
        // number does not matter.
        assertEquals("5551234", name.getText().toString().replaceAll("[^0-9]", ""));

        assertTrue(main.menu.findItem(R.id.recent_clear_call_log).isVisible());
        // performIdentifierAction returns true when the item was handled, and the list is empty
        // straight after it returns.
        assertTrue(main.menu.performIdentifierAction(R.id.recent_clear_call_log, 0));
        assertEquals(0, main.recentFragment.listView.getAdapter().getCount());

        // A call screen opened without a number closes and dials nothing.
        ActivityController<InCallActivity> noNumber = Robolectric.buildActivity(InCallActivity.class,
                new Intent(main, InCallActivity.class)).create();
        assertTrue(noNumber.get().isFinishing());
        noNumber.destroy();
        // Still one dialed call, so the screen without a number added nothing to FarEnd.dialed.
        assertEquals(1, FarEnd.dialed.size());
    }
}
