package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.gogo.netjetsconnects.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bearer.SipManager;
import start.AppStart;
import start.Wait;

/** Job 1 without a network: the main screen asks for airplane mode with Wi-Fi and binds no service; PBX dialogs. */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkStartTest {

    @Test
    public void startWithoutNetworkShowsTheAirplaneModeDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reg", true).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MainActivity main = (MainActivity) AppStart.launch(MainActivity.class, new Intent(app, MainActivity.class));

        assertEquals(app.getString(R.string.airplane_mode_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(SipManager.instance.sipService);
        assertEquals(4, main.viewPager.getAdapter().getCount());

        // The PBX has no extension for this phone.
        main.sendBroadcast(new Intent("PBXExtensionUnavailable"));
        Wait.idle();
        assertEquals(app.getString(R.string.pbx_unavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
