/*
 * Tests the launcher MainActivity. onCreate must create the notification channel, pass the launch
 * intent's data URI to MainActivityBrowser as a url extra, and finish. Its permission callback
 * must log a city only when location is granted, yet open the browser either way.
 * CoordinatesGeocoder replaces geocoding, so the logged city is just the coordinates.
 */
package ua.fenlavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void newProcess() {
        startFirebase();
    }

    /**
     * Other tests call this too. Clearing first keeps a repeated setup in the same JVM from
     * meeting an existing default FirebaseApp.
     */
    static void startFirebase() {
        // Android runs the manifest's FirebaseInitProvider at process start; Robolectric does not.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @Test
    public void launchCreatesChannelAndOpensBrowserWithTheLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example.com/a/1"));
        // Only create() runs, so the checks see what onCreate alone does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).create().get();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("News notification", manager.getNotificationChannel(
                activity.getString(R.string.default_notification_channel_id)).getName());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityBrowser.class.getName(), started.getComponent().getClassName());
        assertEquals("https://news.example.com/a/1", started.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Answers every reverse lookup with one address whose locality is latitude/longitude, e.g.
     * 49.5/24.25.
     */
    @Implements(Geocoder.class)
    public static class CoordinatesGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLocality(latitude + "/" + longitude);
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = CoordinatesGeocoder.class)
    public void grantedLocationLogsTheCityThenOpensBrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Drops the browser start from onCreate, so later checks see only starts caused by the
        // permission result.
        shadowOf(activity).getNextStartedActivity();
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(49.5);
        network.setLongitude(24.25);
        // Gives the network provider a known fix, so a granted lookup has coordinates to geocode.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(network);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // When denied, no city line is logged but the browser still opens.
        activity.onRequestPermissionsResult(111, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowLog.getLogsForTag("MainActyv").stream().noneMatch(log -> log.msg.startsWith("city: ")));
        assertEquals(MainActivityBrowser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The grant is also set on the application, so a permission check inside the activity
        // passes as well as the result array.
        shadowOf(activity.getApplication()).grantPermissions(location);
        activity.onRequestPermissionsResult(111, location, new int[]{PackageManager.PERMISSION_GRANTED});
        // 49.5 and 24.25 print exactly as doubles, giving this locality string.
        assertTrue(ShadowLog.getLogsForTag("MainActyv").stream().anyMatch(log -> log.msg.equals("city: 49.5/24.25")));
        assertEquals(MainActivityBrowser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
