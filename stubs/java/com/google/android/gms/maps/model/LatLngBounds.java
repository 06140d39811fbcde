package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's LatLngBounds: a box given by its south-west and north-east
 * corners. Like the SDK, a south-west corner north of the north-east one is refused.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** Middle of the box; a box that crosses the 180th meridian is measured across it. */
    public LatLng getCenter() {
        double este = northeast.longitude;
        if (southwest.longitude > este) este += 360;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + este) / 2);
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** Grows a box around the points given to include. */
    public static final class Builder {
        private double sur = Double.POSITIVE_INFINITY;
        private double norte = Double.NEGATIVE_INFINITY;
        private double oeste = Double.POSITIVE_INFINITY;
        private double este = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng punto) {
            sur = Math.min(sur, punto.latitude);
            norte = Math.max(norte, punto.latitude);
            oeste = Math.min(oeste, punto.longitude);
            este = Math.max(este, punto.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (sur > norte) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(sur, oeste), new LatLng(norte, este));
        }
    }
}
