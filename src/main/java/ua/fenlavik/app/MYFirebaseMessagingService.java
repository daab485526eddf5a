/*
 * Turns incoming push data messages into a single tappable notification that opens
 * MainActivityBrowser. onMessageReceived reads title and body from the data map, along with the
 * optional filters city, lang and version, and drops the message when a filter does not match.
 * Messages that pass go to sendNotification, which reads the title and url fields set just before.
 * The url and message fields are instance state shared by the two methods, so url is reset on each
 * message before it is refilled.
 */
package ua.fenlavik.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class MYFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MYFirebaseMessagingServ";
    /**
     * Set by onMessageReceived and read by sendNotification; an empty value means the notification
     * opens the browser with no link.
     */
    private String url = "";
    private String messageCities = "";
    private String title = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Cleared first so that a message which is filtered out or has no url cannot leave a link
        // from an earlier message behind.
        url = "";
        messageCities = "";

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String,String> params = remoteMessage.getData();
            title=params.get("title");
            String body=params.get("body");

            // Only messages with both a non-empty title and a non-empty body produce anything; a
            // message whose data map is empty is ignored here.
            if (title != null && body != null && title.length() > 0 && body.length() > 0) {
                messageCities = params.get("city");
                if (messageCities != null && messageCities.length() > 0) {
                    SharedPreferences sharedPref = getSharedPreferences("vchasSettings", MODE_PRIVATE);
                    String city = sharedPref.getString("nameCity", "");
                    // The city list is split on runs of characters other than letters, digits,
                    // underscore and dot, so "m0, m3" gives ["m0","m3"]. A device with no saved
                    // city never gets city-targeted messages. The saved code is the one written by
                    // MainActivityBrowser.saveCity.
                    if (city.length() == 0 || !Arrays.asList(messageCities.split("[^\\w.]+")).contains(city)) {
                        Log.d(TAG, messageCities);
                        Log.d(TAG, city);
                        return;
                    }
                }
                String lang = params.get("lang");
                if (lang != null && lang.length() > 0) {
                    // lang must equal the device language code exactly, e.g. "uk" passes only when
                    // the default locale's language is "uk".
                    if (!Locale.getDefault().getLanguage().equals(lang))
                        return;
                }
                String version = params.get("version");
                if (version != null && version.length() > 0) {
                    // Split the same way as the city list, so "1.2.3;1.2.4" reaches only builds
                    // whose VERSION_NAME is one of those two entries.
                    if (!Arrays.asList(version.split("[^\\w.]+")).contains(BuildConfig.VERSION_NAME))
                        return;
                }
                url = params.get("url");
                if (url==null)
                    url = "";
                sendNotification(body);
            }
        }

    }

    private void sendNotification(String messageBody) {
        Log.d(TAG, "Message Notification Body: " + messageBody);
        Intent intent = new Intent(this, MainActivityBrowser.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Log.d(TAG, "check url: " + url);
        if (url.length() > 0) {
            intent.putExtra("url", url);
        }

        // Request code 0 with FLAG_CANCEL_CURRENT means each notification cancels the previous
        // pending intent, so only the newest url extra is delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(messageBody));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is harmless, so doing it on every
            // notification keeps the channel present even if MainActivity never ran.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "News notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }


        // The fixed id 0 makes each new notification replace the previous one rather than stack.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
