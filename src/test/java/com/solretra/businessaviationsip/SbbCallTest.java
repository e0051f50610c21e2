/*
 * Sets up the SBB bearer with two AMP messages, then makes three outgoing calls through the call
 * helper. The first call turns the terminal's streaming on and dials. The second is made while
 * SbbTerminal.streaming is still true from the first call, and it ends on the negative button of
 * the dialog it shows. The third runs with the terminal server stopped and ends the same way.
 * SbbTerminal.streaming is static, so it is reset to false before boarding, and FarEnd.dialed
 * staying at one shows that the two later calls never dialed.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.solretra.gogosiplibrary.managers.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bearer.SipManager;
import app.core.BearerConstants;
import servers.SbbTerminal;
import servers.Servers;
import start.AppStart;
import start.Flight;
import start.Wait;

/** Job 9: a call on the SBB bearer first turns the terminal's streaming on, then dials. */
@RunWith(RobolectricTestRunner.class)
public class SbbCallTest {

    /**
     * Broadcasts the same "inCall" intent used for an outgoing call, then launches the call screen
     * from the activity intent that the app queues in response. The method returns once the screen
     * is launched, not once the number is dialed.
     */
    private InCallActivity call(MainActivity main, String number) throws Exception {
        main.sendBroadcast(new Intent("inCall").putExtra("phone_number", number).putExtra("isIncomingCall", false));
        return (InCallActivity) AppStart.launch(InCallActivity.class,
                Wait.next(() -> shadowOf(main.getApplication()).getNextStartedActivity()));
    }

    @Test
    public void streamIsRequestedBeforeDialingAndAStreamOfOthersCannotBeControlled() throws Exception {
        SbbTerminal.streaming = false;
        MainActivity main = Flight.board(200);
        SipManager manager = SipManager.instance;
        // The 8192 message gives the terminal's address and an Available bearer status, and the
        // test waits for voiceEnabled before it sends the SwiftBroadband service information.
        Flight.amp(8192, "{\"acid\":\"N512GG\",\"adr\":\"" + Servers.TERMINAL_ADDRESS + "\",\"bearer_status\":\"Available\"}");
        Wait.until(() -> manager.ampService.amp.voiceEnabled);
        Flight.amp(4, "{\"serviceInformation\":{\"tp\":\"SwiftBroadband\"},\"serviceData\":{\"SignalStrength\":\"15\",\"Type\":\"SBB\"}}");
        Wait.until(() -> manager.statusManager.serviceType == StatusManager.ServiceType.VOICE_AND_TEXT);
        assertEquals(BearerConstants.BearerType.SBB, manager.statusManager.bearer);

        InCallActivity first = call(main, "5551234");
        Wait.until(() -> FarEnd.dialed.size() == 1);
        assertTrue(SbbTerminal.streaming);
        FarEnd.hangUp();
        Wait.until(first::isFinishing);

        // The terminal streams for somebody else now: this app cannot control it.
        InCallActivity second = call(main, "5554321");
        AlertDialog notControllable = Wait.next(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // The dialog can be the latest one before it has a negative button or is showing, so the
        // test waits for both before it clicks.
        Wait.until(() -> notControllable.getButton(DialogInterface.BUTTON_NEGATIVE) != null && notControllable.isShowing());
        notControllable.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Wait.until(second::isFinishing);
        assertEquals(1, FarEnd.dialed.size());

        // A terminal that does not answer: the stream cannot be had, and the call ends the same way.
        Servers.terminal.stop();
        InCallActivity third = call(main, "5550000");
        // The supplier skips the earlier dialog, and any dialog that is not yet showing with a
        // visible negative button, returning null until the new dialog is ready.
        AlertDialog unreachable = Wait.next(() -> {
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return latest != notControllable && latest.isShowing() && latest.getButton(DialogInterface.BUTTON_NEGATIVE) != null
                    && latest.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE ? latest : null;
        });
        unreachable.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Wait.until(third::isFinishing);
        // Still one dialed call, from the first call only.
        assertEquals(1, FarEnd.dialed.size());
    }
}
