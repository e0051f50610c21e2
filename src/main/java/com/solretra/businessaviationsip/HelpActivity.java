/*
 * Shows a help screen: an embedded web view loads the help page, and text views list the app
 * version, Android API level and aircraft id. A custom WebViewClient intercepts links. A tel link
 * starts a call broadcast when the network and SIP are available. A mailto link opens an email
 * chooser whose body is pre-filled with the same version and id details. FAQ and help links are
 * redirected to a ground or air page depending on the current service status. A failed page load
 * falls back to a file of the same name in the app's files directory.
 */
package com.solretra.businessaviationsip;

import app.network.NetworkUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import app.bearer.SipManager;
import app.sip.util.PrefsEditor;
import app.dialog.AirplaneModeDialog;

import com.gogo.netjetsconnects.R;
import com.solretra.businessaviationsip.classes.CachedWebView;
import com.solretra.gogosiplibrary.managers.StatusManager;

import java.io.File;

/**
 * Activity used for displaying help documentation and version info
 */
public class HelpActivity extends AppCompatActivity {
    public static final String TAG = HelpActivity.class.getSimpleName();

    public CachedWebView webView;
    public Context context;
    public PrefsEditor preferences;

    /**
     * These format strings are shared by the text views and the email body; %s accepts any object,
     * so versionFormat works with both the string and the int passed to it below.
     */
    public String versionFormat = "Version: %s";
    public String buildFormat = "Build: %d";
    public String androidApiFormat = "Android API Version: %d";
    public String aircraftIdFormat = "Aircraft Id: %s";

    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored so the anonymous WebViewClient can reach the activity for dialogs, toasts and the
        // files directory.
        this.context = this;
        setContentView(R.layout.activity_help);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(R.string.menu_help);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Used only for the stored aircraft_id, which is the fallback when SipManager has no
        // device id.
        this.preferences = new PrefsEditor(this);

        this.webView = (CachedWebView) this.findViewById(R.id.help_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing history whenever the main help page finishes loading means the back key
                // cannot return to pages visited before it.
                if(url.contains("https://static.example/docs/help.html")) {
                    webView.clearHistory();
                }
            }

            // Returns true when a link has been handled natively, which stops the WebView from
            // loading it; false lets the WebView load the URL itself. Scheme checks run before the
            // URL-content check, so a tel or mailto link is never treated as a FAQ link.
            public final boolean handleUrl(Uri uri){
                Activity activity = HelpActivity.this;

                String scheme = uri.getScheme();
                String urlString = uri.toString();

                if (scheme.equals("tel")) {
                    try {

                        // With no connection, the airplane-mode dialog is shown instead of placing
                        // a call.
                        if (!NetworkUtils.isConnected(context)) {
                            AirplaneModeDialog.show(context);
                        }
                        else if(SipManager.instance.sipAvailable){
                            // Strips the four-character "tel:" prefix, so "tel:18005551234"
                            // becomes "18005551234".
                            String phoneNumber = urlString.substring(4,
                                    urlString.length());
                            Intent callIntent = new Intent();
                            // The outgoing call is requested by a broadcast with action "inCall",
                            // carrying the number and isIncomingCall=false; an analytics event is
                            // then recorded.
                            callIntent.setAction("inCall");
                            callIntent.putExtra("phone_number", phoneNumber);
                            callIntent.putExtra("isIncomingCall", false);
                            activity.sendBroadcast(callIntent);
                            GogoApplication.appServices.sendEventWithLabel("Application",
                                    "CallHelp", "Android 3.3.2");
                        }
                        else if(!SipManager.instance.sipAvailable) {
                            Toast toast = Toast.makeText(
                                    context,
                                    HelpActivity.this
                                            .getString(R.string.serviceUnavailable),
                                    Toast.LENGTH_LONG);
                            // Places the toast at the top centre, 130 pixels down.
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0,
                                    130);
                            toast.show();
                        }
                    } catch (NullPointerException e) {
                        // The link still returns true below, so the WebView never tries to load a
                        // tel URL even when placing the call fails.
                        Log.e(TAG, "Unable to parse tel: link");
                    }
                    return true;
                }
                else if(scheme.equals("mailto")) {
                    // MailTo extracts the recipient from the link; EXTRA_EMAIL expects an array,
                    // hence the one-element String[].
                    MailTo mailTo = MailTo.parse(urlString);
                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type steers the chooser toward email apps.
                    mailIntent.setType("message/rfc822");
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() } );
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.customer_service_subject));
                    String version = String.format(versionFormat, 33328);
                    int androidVersion = Build.VERSION.SDK_INT;
                    String android = String.format(androidApiFormat, androidVersion);
                    String acid;
                    // The device id from SipManager is preferred; otherwise the stored aircraft_id
                    // is used, and a missing entry gives "Aircraft Id: " with nothing after it.
                    if(SipManager.instance.getAmpDeviceId() != null) {
                        String ampAcid = SipManager.instance.getAmpDeviceId();
                        acid = String.format(aircraftIdFormat, ampAcid);
                    } else {
                        String configAcid = preferences.preferences.getString("aircraft_id", "");
                        acid = String.format(aircraftIdFormat, configAcid);
                    }

                    // Produces three lines and a blank line, for example "Version: …\nAndroid API
                    // Version: 30\nAircraft Id: X\n\n", leaving space for the user's own text.
                    String email = String.format("%s\n%s\n%s\n\n",
                            version, android, acid);
                    mailIntent.putExtra(Intent.EXTRA_TEXT, email);
                    activity.startActivity(Intent.createChooser(mailIntent, activity.getString(R.string.sending_email)));
                    return true;
                }
                else if(urlString.contains("FAQ") ||
                        urlString.contains("https://static.example/docs/help.html")){
                    try {
                        StatusManager.ServiceType serviceType = SipManager.instance.statusManager.serviceType;
                        // SEARCHING or NO_SERVICE selects the ground page; any other service type
                        // selects the air page.
                        if(serviceType.equals(StatusManager.ServiceType.SEARCHING) || serviceType.equals(StatusManager.ServiceType.NO_SERVICE)){
                            webView.loadUrl("https://static.example/docs/ground.html");
                        }
                        else {
                            webView.loadUrl("https://static.example/docs/air.html");
                        }
                        return true;
                    }
                    catch(NullPointerException ex) {
                        // If the SIP manager, its status manager or the service type is null, the
                        // ground page is the fallback.
                        webView.loadUrl("https://static.example/docs/ground.html");
                        return true;
                    }
                }
                return false;
            }

            // Used on API 24 and above; older versions call the String overload, and both route
            // through handleUrl.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Uri uri = Uri.parse(failingUrl);
                String filename = uri.getLastPathSegment();
                File directory = context.getFilesDir();
                File[] files = directory.listFiles();

                for(File file : files){
                    if (file.getName().equals(filename)){
                        view.loadUrl("file://" + file.getAbsolutePath());
                    }
                }
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

        });

        this.webView.loadUrl("https://static.example/docs/help.html");

        TextView version = (TextView) this.findViewById(R.id.help_version_text);
        version.setText(String.format(versionFormat, "3.3.2"));

        TextView androidVersion = (TextView) this.findViewById(R.id.help_android_version_text);
        TextView acid = (TextView) this.findViewById(R.id.help_acid_text);
        androidVersion.setText(String.format(androidApiFormat, Build.VERSION.SDK_INT));
        if(SipManager.instance.getAmpDeviceId() != null){
            // The device id is shown raw here, without aircraftIdFormat, while the preference
            // fallback is formatted.
            acid.setText(SipManager.instance.getAmpDeviceId());
        } else {
            acid.setText(String.format(aircraftIdFormat, this.preferences.preferences.getString(
                    "aircraft_id", "")));
        }

        TextView build = (TextView) this.findViewById(R.id.build_version_text);
        // The build line is hidden, so only version, API level and aircraft id appear.
        build.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back steps through WebView history only when the current URL lacks "help"; on a help
            // page, or with no history, the activity closes. Other keys return false and are left
            // unhandled.
            if(this.webView.canGoBack() && (!this.webView.getUrl().contains("help"))){
                this.webView.goBack();
                return true;
            }
            finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action-bar up arrow closes the screen directly, without stepping through web
            // history.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
