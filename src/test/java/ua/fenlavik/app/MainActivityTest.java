package ua.fenlavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startFirebase() {
        // Android runs the manifest's FirebaseInitProvider at process start; Robolectric does not.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @Test
    public void launchCreatesChannelAndOpensBrowserWithTheLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example.com/a/1"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).create().get();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("News notification", manager.getNotificationChannel(
                activity.getString(R.string.default_notification_channel_id)).getName());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityBrowser.class.getName(), started.getComponent().getClassName());
        assertEquals("https://news.example.com/a/1", started.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }
}
