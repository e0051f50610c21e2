/*
 * Downloads a fixed list of web pages into the app's private files when more than 30 full days
 * have passed since a time stored in app preferences. Each URL is fetched in turn with HTTP GET,
 * and its text is read line by line and saved under the URL's last path segment. A failed download
 * skips only that page, and the remaining URLs are still tried.
 */
package app.contacts;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import app.analytics.support.AppPreferences;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class WebCacheUpdater extends AsyncTask<String, Void, Void> {

    public static final String TAG = WebCacheUpdater.class.getSimpleName();
    public Context context = null;
    /**
     * Each page is saved under its last path segment, so these names must stay distinct.
     */
    public List<String> urls = Arrays.asList(
            "https://content.example/pages/help.html",
            "https://content.example/pages/air.html",
            "https://content.example/pages/ground.html",
            "https://content.example/pages/eula.html",
            "https://content.example/pages/terms.html",
            "https://content.example/pages/privacy.html",
            "https://content.example/pages/legal.html"
    );

    public WebCacheUpdater(Context context) {
        this.context = context;
    }

    @Override
    public Void doInBackground(String... strings) {

        Calendar rightNow = Calendar.getInstance();
        long currentTime = rightNow.getTimeInMillis();
        // Defaults to 0 when never stored, which makes the elapsed time large enough to force a
        // download.
        long lastCacheUpdateTime = new AppPreferences(context).preferences.getLong("webCacheLastUpdate", 0L);
        // Calculate number of days since last update if there was an update.
        long daysSinceLastUpdate = (currentTime - lastCacheUpdateTime)/1000/60/60/24;
        // Integer division truncates: 30 days and 23 hours gives 30, which is not above 30, so 31
        // full days are needed.
        if (daysSinceLastUpdate > 30) {
            // Once per 30 days force an update of the cached pages.
            for (String url : urls) {

                HttpURLConnection urlConnection = null;
                String page = null;
                try {
                    URL u = new URL(url);
                    urlConnection = (HttpURLConnection) u.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Limits each blocking read to 5 seconds; a timeout is caught by the
                    // SocketTimeoutException handler and that page is skipped.
                    urlConnection.setReadTimeout(5000); // milleseconds

                    InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

                    BufferedReader reader = new BufferedReader(in);
                    StringBuilder stringBuilder = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line terminators, so each line is rejoined with a
                        // newline, including one after the last.
                        stringBuilder.append(line).append("\n");
                    }

                    page = stringBuilder.toString();

                } catch (MalformedURLException ex) {
                    Log.e(TAG, "MalformedUrlException: " + ex.getMessage());
                } catch (SocketTimeoutException ex) {
                } catch (IOException ex2) {
                } catch (Exception ex3) {
                    Log.e(TAG, "Error getting Status Tray");
                } finally {
                    // Runs after success and after every caught failure, so the connection is
                    // released before the next URL.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                if (page != null) {
                    Uri uri;
                    uri = Uri.parse(url);
                    // For example, .../pages/help.html is stored as help.html.
                    String filename = uri.getLastPathSegment();
                    FileOutputStream fos;
                    // Store the downloaded page in the app's private files
                    try {
                        // MODE_PRIVATE replaces any earlier file of the same name in the app's
                        // files directory.
                        fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                        fos.write(page.getBytes());
                        fos.close();
                    } catch (IOException e) {

                    }

                }
            }
        }
        return null;
    }
}
