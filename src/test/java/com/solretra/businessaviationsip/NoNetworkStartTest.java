/*
 * Starts the main screen with no active network and checks three things in one run. The
 * airplane-mode dialog shows and no SIP service is bound, while the pager still has four tabs. A
 * file log written at the WARNINGS level keeps the warning line and drops the debug one. A
 * PBXExtensionUnavailable broadcast shows the PBX dialog. The preferences are committed before
 * AppStart.prepare so that they are in place when the app starts.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Log;
import android.preference.PreferenceManager;

import com.gogo.netjetsconnects.R;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bearer.SipManager;
import start.AppStart;
import start.Wait;

/** Job 1 without a network: the airplane-mode dialog, no service bound; the PBX dialog; logging to a file (job 16). */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkStartTest {

    @Test
    public void startWithoutNetworkShowsTheAirplaneModeDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the preferences synchronously, so they are stored before the next line
        // runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reg", true)
                .putBoolean("logcatToFile", true).putString("logcatLevel", "WARNINGS").commit();
        AppStart.prepare(app);
        // Both lines are logged after prepare and before the launch; at the WARNINGS level only
        // the Log.w line should reach the file.
        Log.w("Cabin", "door open");
        Log.d("Cabin", "lights dimmed");
        // A null active network info is how the shadow connectivity manager reports that no
        // network is up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MainActivity main = (MainActivity) AppStart.launch(MainActivity.class, new Intent(app, MainActivity.class));

        assertEquals(app.getString(R.string.airplane_mode_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(SipManager.instance.sipService);
        assertEquals(4, main.viewPager.getAdapter().getCount());

        // Logging to a file: the start wrote the log at the chosen level.
        File[] logs = new File(Environment.getExternalStorageDirectory(), "MyFolder").listFiles();
        // The last file in the listing of the MyFolder directory on external storage is read as
        // UTF-8 text.
        String log = new String(Files.readAllBytes(logs[logs.length - 1].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("door open"));
        assertFalse(log.contains("lights dimmed"));

        // The PBX has no extension for this phone.
        main.sendBroadcast(new Intent("PBXExtensionUnavailable"));
        // Wait.idle lets the broadcast be delivered and the dialog be built before the latest
        // dialog is read.
        Wait.idle();
        assertEquals(app.getString(R.string.pbx_unavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
