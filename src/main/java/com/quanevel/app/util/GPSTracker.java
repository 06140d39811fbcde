/*
 * Wraps GPS updates. The constructor starts them at once and stopUsingGPS ends them; between the
 * two, each fix is stored and then passed to the listener.
 */
package com.quanevel.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.quanevel.app.interfaces.OnMyLocationChangedListener;

/**
 * GPS updates from the LocationManager, handed to the listener on each fix. The callers check
 * the location permission before creating it.
 */
public class GPSTracker implements LocationListener {

    private final LocationManager locationManager;
    private final OnMyLocationChangedListener onMyLocationChangedListener;
    private Location location;

    @SuppressLint("MissingPermission")
    public GPSTracker(Context context, OnMyLocationChangedListener onMyLocationChangedListener) {
        this.onMyLocationChangedListener = onMyLocationChangedListener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Seeds the field so getLocation can return a value before the first new fix arrives. It
        // stays null when the GPS provider has no last fix.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // At least 1000 ms between fixes and no minimum distance. Updates arrive on the looper of
        // the thread that constructed the tracker.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    /** The last fix, or null. */
    public Location getLocation() {
        return location;
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the listener runs, so a listener that calls getLocation sees this fix.
        this.location = location;
        onMyLocationChangedListener.onMyLocationChangedListener(location);
    }
}
