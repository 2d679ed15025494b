// Stand-in for Google Play services' FusedLocationProviderApi, which needs the Play services host
// app. Hands the request on to android.location.LocationManager (the network provider for balanced
// power, GPS otherwise; min time = interval, min distance = smallest displacement) and sends the
// PendingIntent for each fix with the Location under "com.google.android.location.LOCATION", as
// Play services does.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private final Map<PendingIntent, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing, where Play services returns a PendingResult of Status;
     * removeLocationUpdates differs the same way.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final PendingIntent callbackIntent) {
        final Context context = client.getContext();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Intent fix = new Intent().putExtra(KEY_LOCATION_CHANGED, location);
                try {
                    callbackIntent.send(context, 0, fix);
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(client, callbackIntent);
                }
            }
        };
        listeners.put(callbackIntent, listener);
        // Only balanced power picks the network provider; every other priority, low and no power
        // included, asks for GPS, which the fused provider does not.
        String provider = request.priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY ?
                LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        locationManager(client).requestLocationUpdates(provider, request.interval,
                request.smallestDisplacement, listener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        LocationListener listener = listeners.remove(callbackIntent);
        if (listener != null) {
            locationManager(client).removeUpdates(listener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
