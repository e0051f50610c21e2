/*
 * Tests how the app follows Wi-Fi changes and handles the back key. The wifi helper broadcasts a
 * network state change and lets the main looper run. The single test first registers, then loses
 * Wi-Fi, which drops the SIP account, stops the AMP service and hides the ATG on the Status
 * screen, then regains it and re-registers. It then checks the back dialog's Background and Quit
 * buttons, and finally that destroying the SIP service and the main screen releases the wake lock,
 * the media binding and the PBX receivers.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;

import com.gogo.netjetsconnects.R;
import com.solretra.gogosiplibrary.service.SipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import app.bearer.SipManager;
import app.ui.fragments.PbxModeFragment;
import app.sip.SipAccount;
import start.AppStart;
import start.Flight;
import start.Wait;

/** Jobs 20 and 19: Wi-Fi changes restart or release the services; back offers quit or background. */
@RunWith(RobolectricTestRunner.class)
public class WifiAndQuitTest {

    /**
     * Only the State argument varies between calls; the detailed state is always CONNECTED.
     * Wait.idle lets the receiver and any work it posts run before the caller asserts.
     */
    private void wifi(Context context, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, state);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        Wait.idle();
    }

    @Test
    public void newWifiRestartsServicesLosingItReleasesThemAndBackQuits() throws Exception {
        MainActivity main = Flight.board(200);
        SipManager manager = SipManager.instance;
        SipService sip = manager.sipService;
        // Registration must complete first, so the later release and re-registration can be
        // observed.
        Wait.until(() -> sip.sipStack.account != null && sip.sipStack.account.registrationState == SipAccount.REGISTERED);
        WifiInfo aircraft = ShadowWifiInfo.newInstance();
        shadowOf(aircraft).setSSID("AircraftWiFi");
        // The SSID is placed on the connection info before any broadcast, so it is present when
        // the CONNECTED change is handled.
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(aircraft);

        wifi(main, NetworkInfo.State.CONNECTED);
        // The expected value wraps the name set above in double quotes.
        assertEquals("\"AircraftWiFi\"", manager.wifiSsid);
        Flight.atgAboveServiceAltitude(17);
        StatusActivity status = (StatusActivity) AppStart.launch(StatusActivity.class, new Intent(main, StatusActivity.class));
        assertEquals(View.VISIBLE, status.findViewById(R.id.atg_layout).getVisibility());
        // Losing Wi-Fi is expected to drop the SIP account asynchronously, hence the wait.
        wifi(main, NetworkInfo.State.DISCONNECTED);
        Wait.until(() -> sip.sipStack.pjsipManager.account == null);
        // The Status screen shown again no longer lists the ATG.
        AppStart.CONTROLLERS.get(status).pause().resume();
        assertEquals(View.GONE, status.findViewById(R.id.atg_layout).getVisibility());
        assertNull(manager.wifiSsid);
        assertTrue(shadowOf(manager.ampService).isStoppedBySelf());

        // Reconnecting must create a new account and register it again.
        wifi(main, NetworkInfo.State.CONNECTED);
        Wait.until(() -> sip.sipStack.pjsipManager.account != null
                && sip.sipStack.pjsipManager.account.registrationState == SipAccount.REGISTERED);

        // Background asks for the home screen and keeps the main screen; Quit ends it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog background = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.quit_background), background.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // The neutral button is Background: it asks for the home screen but must leave the main
        // screen running.
        background.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Wait.idle();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is Quit, which finishes the main screen.
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle();
        assertTrue(main.isFinishing());

        // Started once more, then destroyed: the service lets its locks and the media service go.
        ServiceController<? extends Service> sipService = AppStart.service(SipService.class);
        // Start id 2 follows the start with id 1 that AppStart.runStartedServices delivers, and
        // the start is expected to take the wake lock again.
        sipService.startCommand(0, 2);
        Wait.idle();
        assertTrue(sip.wakeLock.isHeld());
        sipService.destroy();
        assertFalse(sip.wakeLock.isHeld());
        // Destroying the service must release the wake lock and unbind the media service
        // connection.
        assertTrue(shadowOf(main.getApplication()).getUnboundServiceConnections().contains(sip.mediaConnection));

        // The closed screen's call-mode selector no longer takes the PBX broadcasts.
        AppStart.CONTROLLERS.get(main).pause().stop().destroy();
        assertTrue(shadowOf(main.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver.getClass().getName().startsWith(PbxModeFragment.class.getName())));
    }
}
