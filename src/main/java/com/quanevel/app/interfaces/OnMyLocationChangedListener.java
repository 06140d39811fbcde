package com.quanevel.app.interfaces;

import android.location.Location;

/**
 * Each GPS fix that GPSTracker receives.
 */
public interface OnMyLocationChangedListener {
    void onMyLocationChangedListener(Location location);
}
