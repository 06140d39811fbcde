/*
 * Immutable point in degrees; latitude clamps to -90..90 and longitude wraps, so 190 becomes -170.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's LatLng: a point in degrees, latitude kept within -90..90 and
 * longitude wrapped into -180..180.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude >= -180 && longitude < 180
                ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng)) return false;
        LatLng otro = (LatLng) o;
        return Double.compare(latitude, otro.latitude) == 0 && Double.compare(longitude, otro.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
