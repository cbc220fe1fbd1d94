/*
 * Registers one listener for location updates from every provider the LocationManager knows,
 * removes it again on request, and reads the last known fix, preferring GPS over the network
 * provider.
 */
package lannotro.tagmanager.sdk.util.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;

public class LocationProvider {

    /**
     * Updates are requested at most every 300000 ms (five minutes) and only after moving 1000
     * metres.
     */
    private static final int MIN_TIME = 1000 * 60 * 5;
    private static final float MIN_DISTANCE = 1000;

    private LocationManager locationManager;
    private LocationListener listener;

    public LocationProvider(Context context, LocationListener listener) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    public void requestLocationUpdate() {
        List<String> providers = locationManager.getAllProviders();
        for (final String provider : providers) {
            locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, listener);
        }
    }

    public void removeLocationUpdate() {
        locationManager.removeUpdates(listener);
    }

    /**
     * Falls back to the network provider when GPS is disabled or has no cached fix, and returns
     * null when neither yields one.
     */
    public Location getLastKnownLocation() {
        Location location = getLocationBy(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = getLocationBy(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    private Location getLocationBy(final String provider) {
        // A disabled provider is not queried, giving null for it.
        if (locationManager.isProviderEnabled(provider)) {
            return locationManager.getLastKnownLocation(provider);
        }
        return null;
    }
}
