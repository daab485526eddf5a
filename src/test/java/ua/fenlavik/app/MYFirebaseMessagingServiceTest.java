/*
 * Tests MYFirebaseMessagingService by handing it data messages as RECEIVE intents and counting the
 * notifications it posts. One test checks the channel, title and big text, and that tapping the
 * notification opens MainActivityBrowser with the message's url. The other checks that a message
 * is dropped when its body is empty or when its city, lang or version list leaves out the saved
 * city, the default language or the app version.
 */
package ua.fenlavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MYFirebaseMessagingServiceTest {

    private NotificationManager notifications;

    @Before
    public void startFirebase() {
        MainActivityTest.startFirebase();
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Delivers a data message the way Google Play services hand it to the app.
    private boolean posts(String... data) {
        // The varargs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < data.length; i += 2)
            message.putExtra(data[i], data[i + 1]);
        // Clearing first means the size check counts only this message's notification.
        notifications.cancelAll();
        Robolectric.setupService(MYFirebaseMessagingService.class).handleIntent(message);
        // A message counts as shown only when exactly one notification results.
        return shadowOf(notifications).getAllNotifications().size() == 1;
    }

    @Test
    public void messagePostsANotificationThatOpensItsUrl() throws Exception {
        assertTrue(posts("title", "Morning news", "body", "Read all about it", "url", "https://example.com/n/1"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Morning news", shadowOf(notification).getContentTitle());
        assertEquals("Read all about it", shadowOf(notification).getBigText());
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivityBrowser.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.com/n/1", opened.getStringExtra("url"));
    }

    @Test
    public void filterDropsMessagesForOtherCitiesLanguagesAndVersions() {
        assertFalse(posts("title", "T", "body", ""));
        // With no city saved yet, a message limited to m1 is still dropped.
        assertFalse(posts("title", "T", "body", "B", "city", "m1"));
        RuntimeEnvironment.getApplication().getSharedPreferences("vchasSettings", 0).edit().putString("nameCity", "m3").apply();
        assertFalse(posts("title", "T", "body", "B", "city", "m1,m2"));
        assertFalse(posts("title", "T", "body", "B", "lang", "uk"));
        assertFalse(posts("title", "T", "body", "B", "version", "1.2.3,1.3.0"));
        // Passes only when each list holds the device's value: m3 saved above, the locale's
        // language, and 1.2.4.
        assertTrue(posts("title", "T", "body", "B", "city", "m1,m3", "lang", Locale.getDefault().getLanguage(), "version", "1.2.3,1.2.4"));
    }
}
