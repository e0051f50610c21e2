/*
 * Builds an about screen whose list shows the app version and build number, the aircraft id and
 * three document rows that open a web page in a dialog. The aircraft id comes from the AMP service
 * held by the shared SipManager instance, or reads "none" when that service is null. The click
 * listener maps a row to its page by comparing the row text with the resource strings. The action
 * bar's up arrow finishes the activity.
 */
package com.solretra.businessaviationsip;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.ui.AboutDialogClickListener;
import app.analytics.support.AppPreferences;
import app.core.BearerConstants;
import app.bearer.SipManager;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.classes.CachedWebView;
import com.solretra.gogosiplibrary.service.AMPService;

import java.util.ArrayList;

public class AboutSettingActivity extends AppCompatActivity {
    /**
     * Row labels in display order; the adapter shows them and the click listener reads them back
     * by position, so both see the same list.
     */
    public ArrayList<String> listItems;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_setting);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.about_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        final String version = getResources().getString(R.string.version);
        final String aircraftId = getResources().getString(R.string.aircraftId);
        new AppPreferences(this);
        ListView listView = (ListView) findViewById(R.id.more_options_list_view);
        listItems = new ArrayList<>();
        try {
            // Joins the package's versionName and versionCode, so version 2.1 with code 57 gives
            // "2.1 - b.57", placed after the version label and a space; if the lookup throws, only
            // the stack trace is printed and the version row is not added.
            String versionForDisplay = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " - b." +
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            listItems.add(version + " " + versionForDisplay);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String aircraft = "none";
        // The aircraft row keeps the text "none" whenever the shared SipManager has no AMP
        // service.
        AMPService ampService = SipManager.instance.ampService;
        if (ampService != null)
            aircraft = ampService.getAircraftId(BearerConstants.BearerType.UNKNOWN);

        listItems.add(aircraftId + " " + aircraft);
        listItems.add(getString(R.string.privacy_policy));
        listItems.add(getString(R.string.terms_and_conditions));
        listItems.add(getString(R.string.eula));
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems) {

            // The version and aircraft id rows are not clickable
            @Override
            public boolean areAllItemsEnabled() {
                return false; }
                @Override public boolean isEnabled(int position) {
                    if (position == 0 || position == 1)
                        return false; else
                        return true; }
        };
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tapped row does something only when its text equals one of the three document
                // strings; any other text falls through every branch.
                String option = listItems.get(position);
                if (option.equals(getString(R.string.privacy_policy))) {
                    showWebPage(AboutSettingActivity.this, "https://assets.example/docs/privacy.html", getString(R.string.privacy_policy));
                } else if (option.equals(getString(R.string.terms_and_conditions))) {
                    showWebPage(AboutSettingActivity.this, "https://assets.example/docs/terms.html", getString(R.string.terms_and_conditions));
                } else if (option.equals(getString(R.string.eula))) {
                    showWebPage(AboutSettingActivity.this, "https://assets.example/docs/eula.html", getString(R.string.eula));
                }
            }
        });
    }
    // Shows the page at the given url in a dialog with a web view
    public static void showWebPage(AboutSettingActivity activity, String url, String title) {
        // Each call makes a new CachedWebView for the activity and starts loading the url before
        // the dialog is shown; the close button's behaviour is handled by
        // AboutDialogClickListener.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        WebView webView = new CachedWebView(activity);
        webView.loadUrl(url);
        alertDialog.setView(webView);
        alertDialog.setNegativeButton(activity.getString(R.string.quit_close), new AboutDialogClickListener(activity));
        alertDialog.show();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar up arrow simply finishes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
