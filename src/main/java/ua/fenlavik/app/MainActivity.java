/*
 * Acts as a launch trampoline. onCreate subscribes the device to the "news" topic, makes sure the
 * notification channel exists, forwards any launch data URI to MainActivityBrowser as its "url"
 * extra, and finishes itself. getLocation and getGeo turn the device's last known position into a
 * locality name stored in the static geoCity. onRequestPermissionsResult runs that lookup when the
 * permission request with code 111 is granted, then opens the browser.
 */
package ua.fenlavik.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActyv";
    /**
     * Last position read by getLocation; the listener below has empty callbacks, so any fresh
     * update it receives is discarded and only the last known location is used.
     */
    Location location;
    private static String geoCity = "";
    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseMessaging.getInstance().subscribeToTopic("news")
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void voidResult) {
                        Log.d(TAG, "sucsess");
                    }
                });

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = getString(R.string.default_notification_channel_id);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "News notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }


        Intent intent = new Intent(this, MainActivityBrowser.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // getDataString is null for a plain launcher start, so MainActivityBrowser sees no url
        // extra and falls back to its saved or default address; it also drops a link outside the
        // site's domain.
        intent.putExtra("url", getIntent().getDataString());
        startActivity(intent);

        setContentView(R.layout.activity_main);
        // Finishing right after starting the browser keeps this activity out of the back stack.
        super.finish();
    }

    public void getGeo(Location location) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Only the first match is requested. An empty result list, a null location or a
            // geocoder failure each throw inside the try and are only logged, leaving geoCity
            // unchanged.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(),
                    1);
            Address address = addresses.get(0);
            geoCity = address.getLocality();
            Log.d(TAG, "city: " + geoCity);
        } catch (Exception e) {
            Log.d(TAG, "city: " + e.getMessage());
        }
    }

    private void getLocation() {
        // Both fine and coarse permissions must be granted; otherwise nothing happens.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, null);
            // Uses the GPS provider's cached fix, falling back to the network provider's; if both
            // are null, getGeo logs the failure.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            getGeo(location);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, and the browser is opened whatever the request
        // code or outcome.
        if (requestCode == 111) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation();
            }
        }
        startActivity(new Intent(this, MainActivityBrowser.class));

    }
}
