package com.solretra.businessaviationsip.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.Calendar;

import app.analytics.support.AppPreferences;
import app.contacts.WebCacheUpdater;
import app.network.NetworkUtils;
import app.webview.CachedPageClient;

/**
 * A WebView for the help and legal pages that shows the stored copy of a page when it cannot be
 * loaded, and refreshes the stored copies.
 */
public class CachedWebView extends WebView {

    /** How old the stored copies may get, in days. */
    public static long maxCacheAgeDays = 30;

    public Context context;
    public AppPreferences preferences;

    public CachedWebView(Context context) {
        super(context);
        init(context);
    }

    public CachedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.preferences = new AppPreferences(context);
        // Set in init so that both constructors get the stored-copy fallback.
        setWebViewClient(new CachedPageClient(this));
    }

    /** Whether the stored copies can be refreshed now: a network is connected. */
    public boolean shouldUseCache() {
        // Only connectivity decides here.
        return NetworkUtils.isNetworkAvailable(context);
    }

    /** Downloads the pages again, then notes the time of the refresh. */
    public void refreshCache() {
        // A new task is made on each call, because an AsyncTask can run only once.
        new WebCacheUpdater(context) {
            @Override
            protected void onPostExecute(Void result) {
                // Recorded on the main thread once the download task is done, as milliseconds
                // since the epoch.
                preferences.prefs.edit()
                        .putLong("webCacheLastUpdate", Calendar.getInstance().getTimeInMillis()).apply();
            }
        }.execute();
    }
}
