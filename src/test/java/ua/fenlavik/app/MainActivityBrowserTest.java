package ua.fenlavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBrowserTest {

    private static final String DEF_URL = "https://example.com/";

    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(SimpleWebViewClientImpl.class, "link", "");
    }

    static MainActivityBrowser open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityBrowser.class);
        if (url != null)
            intent.putExtra("url", url);
        return Robolectric.buildActivity(MainActivityBrowser.class, intent).setup().get();
    }

    static WebView webView(MainActivityBrowser activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void opensSiteLinksAndFallsBackToDefUrl() {
        WebView page = webView(open("https://news.example.com/item/7"));
        assertEquals("https://news.example.com/item/7", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals(DEF_URL, shadowOf(webView(open("https://example.org/item/7"))).getLastLoadedUrl());
        assertEquals(DEF_URL, shadowOf(webView(open("https://example.com.evil.org/"))).getLastLoadedUrl());
        assertEquals(DEF_URL, shadowOf(webView(open("javascript:alert(1)"))).getLastLoadedUrl());
        assertEquals(DEF_URL, shadowOf(webView(open(null))).getLastLoadedUrl());
    }
}
