/*
 * Tests MainActivityBrowser's city panel against a local HTTP server bound to the host, port and
 * path of R.string.post_url. Before each test, setup resets the activity's static questionWas and
 * city and fixes ANDROID_ID, so the panel acts as in a new process. The server queues each posted
 * form body for the test to poll. The tests cover a radio-button pick, a suggestion pick, the
 * close button, and showing the panel once per process but never once a city is saved.
 */
package ua.fenlavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CityChoiceTest {

    /**
     * The server's handler thread fills this queue and the test thread reads it with a timeout, so
     * it has to be a thread-safe queue.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer server;
    private SharedPreferences prefs;

    @Before
    public void newProcessAndServer() throws Exception {
        // Clears the static state the panel reads, so each test starts as a fresh process would.
        ReflectionHelpers.setStaticField(MainActivityBrowser.class, "questionWas", 0);
        ReflectionHelpers.setStaticField(MainActivityBrowser.class, "city", "");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("vchasSettings", 0);
        Uri postUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.post_url));
        // Binding to post_url's own address lets the app post here unchanged; if the port is
        // taken, create throws and every test fails in setup.
        server = HttpServer.create(new InetSocketAddress(postUrl.getHost(), postUrl.getPort()), 0);
        server.createContext(postUrl.getPath(), exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 sends no response body. The form is queued only after the exchange is
            // closed, so the app's request has ended before the test sees it.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            posts.add(form);
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private MainActivityBrowser openAndWait() {
        MainActivityBrowser activity = MainActivityBrowserTest.open(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return activity;
    }

    @Test
    public void pickingARadioButtonSavesAndRegistersIt() throws Exception {
        MainActivityBrowser activity = MainActivityBrowserTest.open(null);
        View panel = activity.findViewById(R.id.constraintCity);
        // Hidden after 9 s and visible after 10 s pins the panel's delay within that last second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.kharkov).performClick();
        assertEquals("m1", prefs.getString("nameCity", ""));
        // Choosing a city detaches the panel from the layout rather than only hiding it.
        assertNull(panel.getParent());
        // The body is compared as one exact string, so field order, the app version and the
        // ANDROID_ID from setup all matter.
        assertEquals("city=m1&version=1.2.4&id=a1b2c3&token=placeholder-token", posts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void focusingTheFieldDropsTheButtonsAndASuggestionSavesItsIndex() throws Exception {
        MainActivityBrowser activity = openAndWait();
        AutoCompleteTextView field = activity.findViewById(R.id.autoCompleteTextView);
        field.requestFocus();
        // Focusing the field is expected to empty the radio group, leaving only the field's
        // suggestions.
        assertEquals(0, ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildCount());
        field.showDropDown();
        // Lets the dropdown build its list before a row is selected.
        shadowOf(Looper.getMainLooper()).idle();
        field.setListSelection(5);
        field.performCompletion();
        // Row 5 saves m5, so the stored value follows the suggestion's position.
        assertEquals("m5", prefs.getString("nameCity", ""));
        assertEquals("city=m5&version=1.2.4&id=a1b2c3&token=placeholder-token", posts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void closeButtonClosesThePanelWithNothingSaved() {
        MainActivityBrowser activity = openAndWait();
        View panel = activity.findViewById(R.id.constraintCity);
        activity.findViewById(R.id.close).performClick();
        assertNull(panel.getParent());
        assertEquals("", prefs.getString("nameCity", ""));
    }

    @Test
    public void panelIsAskedOncePerProcessAndNeverOnceSaved() {
        openAndWait();
        assertEquals(View.GONE, openAndWait().findViewById(R.id.constraintCity).getVisibility());
        // After this reset the process counts as fresh, so the hidden panel below is due only to
        // the saved city.
        ReflectionHelpers.setStaticField(MainActivityBrowser.class, "questionWas", 0);
        prefs.edit().putString("nameCity", "m2").apply();
        assertEquals(View.GONE, openAndWait().findViewById(R.id.constraintCity).getVisibility());
    }
}
