/*
 * Runs the app end to end under Robolectric and prints what it sees, asserting nothing. It starts
 * Firebase, gives the device a random ANDROID_ID, launches MainActivity from a launcher intent and
 * builds MainActivityBrowser from the intent MainActivity started. After ten seconds of
 * main-looper time it reports whether the city panel shows. When the pick property is set, it
 * clicks that view, waits for AsyncTask's pool to drain and prints the saved city.
 */
package ua.fenlavik.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app in its host, as Android would: the launcher MainActivity, then the activity it opens.
 * mvn -B -q test -Dtest=AppStart [-Dpick=kiev]   (pick: a city radio button's id, clicked once the panel shows)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Routes Android log output to standard output, so the app's log lines appear next to the
        // printed results.
        ShadowLog.stream = System.out;
        MainActivityTest.startFirebase();
        // Android gives each device its ANDROID_ID when it is set up.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Reusing the intent MainActivity started gives the browser the same extras it would get
        // on a device.
        Intent next = shadowOf(main).getNextStartedActivity();
        MainActivityBrowser browser = Robolectric.buildActivity(MainActivityBrowser.class, next).setup().get();
        System.out.println("opened: " + shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());

        // Ten seconds of simulated time is enough for the city panel to appear; CityChoiceTest
        // checks that it is still hidden at nine.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View panel = browser.findViewById(R.id.constraintCity);
        System.out.println("city panel shown: " + (panel.getVisibility() == View.VISIBLE));
        String pick = System.getProperty("pick");
        if (pick != null) {
            // The pick name is resolved to a resource id at run time, so any radio button can be
            // chosen without recompiling.
            browser.findViewById(browser.getResources().getIdentifier(pick, "id", browser.getPackageName())).performClick();
            ThreadPoolExecutor posts = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Idling the main looper does not run work queued on AsyncTask's shared pool, so this
            // polls every 50 ms until the completed count catches up with the submitted count.
            while (posts.getCompletedTaskCount() < posts.getTaskCount())
                Thread.sleep(50);
            System.out.println("saved city: " + browser.getSharedPreferences("vchasSettings", 0).getString("nameCity", ""));
        }
    }
}
