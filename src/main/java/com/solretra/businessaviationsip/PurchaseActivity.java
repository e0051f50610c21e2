/*
 * Shows a fixed purchase notice: onCreate loads the HTML string below into the layout's WebView.
 */
package com.solretra.businessaviationsip;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.gogo.netjetsconnects.R;

public class PurchaseActivity extends Activity {
    /**
     * Static HTML with clickable telephone links, kept in the class rather than in resources.
     */
    public final String purchaseMessageHtml = "<html><body >" +
            "<p>In order to use AirChat on this aircraft, it is necessary to purchase " +
            "a software upgrade to activate voice services.  You can do so by contacting our " +
            "sales team at <a href=\"tel:1-555-010-0100\">1-555-010-0100</a> or sales@service.example.  " +
            "If you feel you've received this message in error, please contact our customer service " +
            "team at <a href=\"tel:1-555-010-0199\">1-555-010-0199</a> or support@" +
            "service.example.</p></body></html>";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        WebView purchaseWebView = (WebView) findViewById(R.id.purchase_webview);
        // The content comes from the string as UTF-8 HTML rather than from a network URL.
        purchaseWebView.loadDataWithBaseURL("", purchaseMessageHtml, "text/html", "UTF-8", null);
    }
}
