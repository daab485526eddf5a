/*
 * Tests MainActivityBrowser's WebView: which URL it starts on and how its WebViewClient routes
 * links. It also covers the copy, share and reload buttons, hiding the toolbar on vertical swipes,
 * the long-press link menu, and the back key. The static open helper builds the activity from an
 * intent with an optional url extra, and CityChoiceTest uses it too. SimpleWebViewClientImpl's
 * static link is cleared before each test, because the last site link followed carries over to
 * later opens.
 */
package ua.fenlavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBrowserTest {

    /**
     * The site's default address, expected whenever no usable url is given.
     */
    private static final String DEF_URL = "https://example.com/";

    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(SimpleWebViewClientImpl.class, "link", "");
    }

    static MainActivityBrowser open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityBrowser.class);
        // A null url leaves the extra out, as a launch with no link would.
        if (url != null)
            intent.putExtra("url", url);
        return Robolectric.buildActivity(MainActivityBrowser.class, intent).setup().get();
    }

    static WebView webView(MainActivityBrowser activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void opensSiteLinksAndFallsBackToDefUrl() {
        MainActivityBrowser activity = open("https://news.example.com/item/7");
        WebView page = webView(activity);
        assertEquals("https://news.example.com/item/7", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertSame(activity, shadowOf(page).getJavascriptInterface("HTMLOUT"));
        // A look-alike host, a javascript: URL and a missing url are all expected to load DEF_URL
        // instead.
        assertEquals(DEF_URL, shadowOf(webView(open("https://example.com.evil.org/"))).getLastLoadedUrl());
        assertEquals(DEF_URL, shadowOf(webView(open("javascript:alert(1)"))).getLastLoadedUrl());
        assertEquals(DEF_URL, shadowOf(webView(open(null))).getLastLoadedUrl());
    }

    @Test
    public void siteLinksStayAndAreRememberedOthersOpenElsewhere() {
        MainActivityBrowser activity = open(null);
        WebView page = webView(activity);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Returning false lets the WebView load site links itself, with no outside activity
        // started.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://example.com/news/2"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A later open with no url reloads the link just followed, since it is kept in static
        // state.
        assertEquals("https://example.com/news/2", shadowOf(webView(open(null))).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(page, "https://maps.example.org/"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://maps.example.org/", view.getDataString());
        // Mentioning example.com in the query does not make a link a site link.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://other.org/?from=example.com"));
        assertEquals("https://other.org/?from=example.com", shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checks on, an intent nothing can handle makes startActivity throw. The
        // test still expects true for mailto and no started activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:desk@example.org"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void toolbarCopiesSharesReloadsAndHidesOnSwipe() {
        MainActivityBrowser activity = open("https://example.com/a");
        WebView page = webView(activity);
        // The shown page now differs from the one loaded, so copy, share and reload must act on
        // the current URL.
        shadowOf(page).pushEntryToHistory("https://example.com/b");

        activity.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/b", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/b", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.reload).performClick();
        assertEquals("https://example.com/b", shadowOf(page).getLastLoadedUrl());

        View bar = activity.findViewById(R.id.buttons);
        // Moving the finger up, from y 500 to 300, hides the bar; moving it back down shows it
        // again.
        swipe(page, 500, 300);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        swipe(page, 300, 500);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /**
     * Sends down, move and up at x 100 and times 0, 10 and 20 ms; only y changes, so the gesture
     * is purely vertical.
     */
    private static void swipe(View view, float fromY, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void longPressMenuActsOnTheLinkUnderTheFinger() {
        MainActivityBrowser activity = open(null);
        WebView page = webView(activity);
        // Over an anchor, the menu acts on the link's own URL.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/c"));
        longPressAndPick(page, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/c", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // With no link under the finger, the shared text is DEF_URL, which is also the page
        // open(null) loaded.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        longPressAndPick(page, 1);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(DEF_URL, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // A long press on the page ends in showContextMenu, which Robolectric's WebView does not reach by itself.
    private static void longPressAndPick(WebView page, int item) {
        // Fails if no menu appears; the latest dialog must then list Copy link at 0 and Share at
        // 1.
        assertTrue(page.showContextMenu());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Copy link", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("Share", menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(item);
    }

    @Test
    public void backKeyGoesBackInHistoryElseLeaves() {
        MainActivityBrowser activity = open(null);
        WebView page = webView(activity);
        // With two entries there is one step back: the first back press goes back and keeps the
        // activity, the second finishes it.
        shadowOf(page).pushEntryToHistory("https://example.com/");
        shadowOf(page).pushEntryToHistory("https://example.com/d");
        back(activity);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    private static void back(MainActivityBrowser activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
