/*
 * Boards a flight through the Flight helpers and waits until the offline help page is stored and
 * SIP is available, then drives the help and about screens. The web view client is called directly
 * to follow tel and mailto links and to report a load error, and the started intents and the last
 * loaded URL show the outcome. Finally, the stored refresh time is set to check that the web cache
 * is skipped after a recent refresh and refilled when that time is zero.
 */
package com.solretra.businessaviationsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.classes.CachedWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import servers.PagesHandler;
import start.AppStart;
import start.Flight;
import start.Wait;

/** Job 17: the help page's call and mail links, the about screen and its legal pages, and the web cache of the pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    @Test
    public void helpCallsCustomerServiceAboutShowsTheAircraftAndPagesAreCached() throws Exception {
        MainActivity main = Flight.board(200);
        Flight.atgAboveServiceAltitude(17);
        // The start refreshed the offline copies of the pages.
        Wait.until(() -> new File(main.getFilesDir(), "help.html").length() > 0);
        Wait.until(() -> app.bearer.SipManager.instance.sipAvailable);

        HelpActivity help = (HelpActivity) AppStart.launch(HelpActivity.class, new Intent(main, HelpActivity.class));
        assertTrue(((TextView) help.findViewById(R.id.help_acid_text)).getText().toString().contains("N512GG"));
        CachedWebView page = (CachedWebView) help.findViewById(R.id.help_web_view);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:" + PagesHandler.helpNumber);
        Intent call = Wait.next(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(PagesHandler.helpNumber, call.getStringExtra("phone_number"));
        // Offline, the help page comes from its stored copy.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", "https://static.example/docs/help.html");
        assertEquals("file://" + new File(main.getFilesDir(), "help.html").getAbsolutePath(), shadowOf(page).getLastLoadedUrl());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:support@provider.example");
        // The mailto link starts an intent that wraps the mail intent under EXTRA_INTENT, and that
        // wrapped intent carries the address and a body containing the aircraft id.
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@provider.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("N512GG"));

        AboutSettingActivity about = (AboutSettingActivity) AppStart.launch(AboutSettingActivity.class,
                new Intent(main, AboutSettingActivity.class));
        ListView rows = (ListView) about.findViewById(R.id.more_options_list_view);
        assertEquals(main.getString(R.string.aircraftId) + " N512GG", rows.getAdapter().getItem(1));
        // Row 2 of the about list is the privacy policy, and clicking it opens a dialog whose web
        // view loads the policy page.
        rows.performItemClick(null, 2, 2);
        AlertDialog legal = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.privacy_policy), shadowOf(legal).getTitle().toString());
        assertEquals("https://assets.example/docs/privacy.html", shadowOf((WebView) shadowOf(legal).getView()).getLastLoadedUrl());

        // Within 30 days of the last refresh the cache is not fetched again.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("webCacheLastUpdate", System.currentTimeMillis()).commit();
        new File(main.getFilesDir(), "terms.html").delete();
        new app.contacts.WebCacheUpdater(main).doInBackground();
        // With a last update of now, doInBackground fetches nothing, so the deleted terms.html
        // stays absent.
        assertTrue(!new File(main.getFilesDir(), "terms.html").exists());

        // A time of zero makes the last refresh look long past, so refreshCache fetches again; the
        // wait ends once a new time is stored and terms.html is back.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("webCacheLastUpdate", 0).commit();
        new CachedWebView(main).refreshCache();
        Wait.until(() -> PreferenceManager.getDefaultSharedPreferences(main).getLong("webCacheLastUpdate", 0) > 0
                && new File(main.getFilesDir(), "terms.html").exists());
    }
}
