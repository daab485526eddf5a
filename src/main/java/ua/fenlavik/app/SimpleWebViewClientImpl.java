/*
 * Keeps navigation within the site inside the WebView and hands other links to an outside app. For
 * a host equal to the domain resource, or ending in "." plus it, the URL is stored in the static
 * link, which MainActivityBrowser reads to reopen the last page, and loading continues in the
 * WebView. Any other URL goes to an ACTION_VIEW intent.
 */
package ua.fenlavik.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SimpleWebViewClientImpl extends WebViewClient {

    private static final String TAG = "SimpleWeb";
    private Activity activity = null;
    private static String link = "";

    public static String getLink() {
        return link;
    }

    public SimpleWebViewClientImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Unlike isSiteUrl, this compares against the domain resource as it is, without parsing a
        // host out of it. Opaque URLs such as "mailto:" have no host and go outside.
        String host = Uri.parse(url).getHost();
        String domain = activity.getString(R.string.domain).toLowerCase();
        if (host != null && (host.toLowerCase().equals(domain) || host.toLowerCase().endsWith("." + domain))) {
            link = url;
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }

        // Returning true stops the WebView from loading the URL; if no app can handle it, the tap
        // does nothing.
        return true;
    }
}
