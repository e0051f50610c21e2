/*
 * When a page fails to load, looks in the files directory for a file named after the failing URL's
 * last path segment and, if it exists, loads that file into the view instead. The newer error
 * callback is reduced to the older form, for main-frame requests only.
 */
package app.webview;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import com.solretra.businessaviationsip.classes.CachedWebView;

/**
 * Shows the stored copy of a page (files directory, named by the URL's last path segment) when the
 * page cannot be loaded.
 */
public class CachedPageClient extends WebViewClient {

    public final CachedWebView webView;

    public CachedPageClient(CachedWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // A URL ending in /help/terms.html is looked up as the file "terms.html" directly under
        // the files directory.
        File copy = new File(webView.context.getFilesDir(), Uri.parse(failingUrl).getLastPathSegment());
        if (copy.exists()) {
            view.loadUrl("file://" + copy.getAbsolutePath());
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors of subresources such as images are ignored, so one failing image does not replace
        // the whole page. Before API level 23 this callback is not called, so only the older one
        // runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }
}
