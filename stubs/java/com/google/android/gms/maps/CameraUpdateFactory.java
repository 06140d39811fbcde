/*
 * Each method returns an update holding a function of the map; GoogleMap.moveCamera runs it when
 * the update is applied and clamps the resulting zoom there.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps SDK's CameraUpdateFactory.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(mapa -> new CameraPosition(latLng, zoom));
    }

    /** Centres on the bounds at the largest zoom that fits them in width x height less padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(mapa -> {
            double ancho = bounds.northeast.longitude - bounds.southwest.longitude;
            if (ancho < 0) ancho += 360;
            double fraccionX = ancho / 360;
            double fraccionY = GoogleMap.mercatorY(bounds.southwest.latitude) - GoogleMap.mercatorY(bounds.northeast.latitude);
            double mundo = GoogleMap.TAMANO_MUNDO * mapa.densidad();
            double zoomX = Math.log((width - 2.0 * padding) / (fraccionX * mundo)) / Math.log(2);
            double zoomY = Math.log((height - 2.0 * padding) / (fraccionY * mundo)) / Math.log(2);
            return new CameraPosition(bounds.getCenter(), (float) Math.min(zoomX, zoomY));
        });
    }
}
