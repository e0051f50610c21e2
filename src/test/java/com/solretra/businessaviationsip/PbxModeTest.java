/*
 * Feeds the app a sequence of AMP messages that describe an on-board PBX. It then fires the timer
 * that offers the PBX and accepts the dialog. It checks that the SIP account moves to one of the
 * listed extensions, that the service type becomes CALLING_ONLY and that the handset radio is
 * checked. Then ATG service returns, a second dialog appears, and accepting it goes back to
 * VOICE_AND_TEXT with the TT radio checked. Each step depends on the one before it: the PBX
 * request only shows after the device and extension messages, and the offer timer is read after
 * that.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.managers.StatusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.bearer.SipManager;
import app.sip.SipAccount;
import start.Flight;
import start.Wait;

/** Job 5: the on-board PBX is found, the PBX dialog offers it, and the phone calls through an extension. */
@RunWith(RobolectricTestRunner.class)
public class PbxModeTest {

    @Test
    public void onBoardPbxIsOfferedAndUsedThroughAnExtension() throws Exception {
        MainActivity main = Flight.board(200);
        SipManager manager = SipManager.instance;
        // SIP must be available before the AMP messages are sent.
        Wait.until(() -> manager.sipAvailable);
        Flight.amp(64, "{\"hardwareData\":{\"ShortName\":\"CL650\"}}");
        // Runs 25 seconds of virtual time on the main looper, so that delayed work queued after
        // the hardware message has run before the device report arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        Flight.amp(2, "{\"dev\":{\"id\":\"ST4300\",\"hbi\":\"5\",\"adr\":\"127.0.0.1\","
                + "\"svcs\":[{\"tp\":\"PBX\",\"sts\":\"ONLINE\",\"adr\":\"127.0.0.1\"}]}}");
        // The extension list holds 201 and 202, which is why the id URI is matched against 20[12].
        Flight.amp(4, "{\"serviceInformation\":{\"tp\":\"PBX\"},\"serviceData\":{\"ExtensionList\":\"[201,202]\"}}");
        assertTrue(manager.statusManager.pbxRequested);

        // Timer 4 is read from the main screen's scheduled alarms, and sending its pending intent
        // fires the offer at once instead of waiting for it.
        ShadowAlarmManager.ScheduledAlarm offer = Flight.timer(main, 4);
        offer.operation.send();
        AlertDialog dialog = Wait.next(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Wait.idle lets the positive button's handler run before the service type is checked.
        Wait.idle();

        Wait.until(() -> manager.statusManager.serviceType == StatusManager.ServiceType.CALLING_ONLY);
        SipAccount account = manager.sipService.sipStack.account;
        assertTrue(account.config.getIdUri().matches("sip:20[12]@127\\.0\\.0\\.1"));
        RadioButton handset = (RadioButton) main.findViewById(R.id.handset_mode_radio);
        assertTrue(handset.isChecked());
        assertEquals(main.getString(R.string.pbx_dialog_title), handset.getText());

        // The aircraft's own service comes back: the GGTT dialog offers to leave the PBX.
        Flight.atgAboveServiceAltitude(17);
        // The supplier returns null until a dialog other than the accepted PBX one is showing, so
        // Wait.next only yields the second dialog once it is up.
        AlertDialog back = Wait.next(() -> {
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return latest != dialog && latest != null && latest.isShowing() ? latest : null;
        });
        back.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> manager.statusManager.serviceType == StatusManager.ServiceType.VOICE_AND_TEXT);
        assertTrue(((RadioButton) main.findViewById(R.id.tt_mode_radio)).isChecked());
    }
}
