/*
 * Tracks the device location. The constructor registers the caller's listener with every enabled
 * provider and seeds the current fix from the first provider that already has a last-known
 * location. setLocation replaces that fix, and the coordinate getters and getAddress read whatever
 * fix is held at the time. stopUsingGPS unregisters the same listener that the constructor
 * registered.
 */
package tj.formula55.global.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Follows the device's location for the listener from every enabled provider and keeps the last
 * fix. Built only once the location permission is granted.
 */
public class GPSTrack {
    /**
     * Updates come at most once a minute (60 * 1000 = 60000 ms) and only after a move of at least
     * 100 m.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 100;

    private final Context context;
    private final LocationListener listener;
    private final LocationManager locationManager;
    private final boolean canGetLocation;
    private Location location;

    @SuppressLint("MissingPermission")
    public GPSTrack(Context context, LocationListener listener) {
        this.context = context;
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        // This flag looks only at GPS and network. If the passive provider is the only one
        // enabled, the loop below still registers it, but the flag stays false.
        canGetLocation = providers.contains(LocationManager.GPS_PROVIDER)
                || providers.contains(LocationManager.NETWORK_PROVIDER);
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener);
            // Providers are read in the order getProviders returns them. The first non-null
            // last-known location is kept, and later providers are not consulted.
            if (location == null) {
                location = locationManager.getLastKnownLocation(provider);
            }
        }
    }

    public double getLatitude() {
        // With no fix, both getters return 0.0, which is the same value as a real fix at latitude
        // 0 and longitude 0.
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    // The country of the last fix, or null when there is no fix or no address for it
    public Address getAddress() {
        if (location == null) {
            return null;
        }
        try {
            // Locale.ENGLISH makes country names come back in English whatever the device
            // language. Only one result is asked for, and an IOException from the lookup is
            // treated the same as having no address.
            List<Address> addresses = new Geocoder(context, Locale.ENGLISH)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(listener);
    }
}
