package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the Google Maps SDK's CameraUpdate: a camera move, made by CameraUpdateFactory and
 * applied by GoogleMap.moveCamera / animateCamera.
 */
public final class CameraUpdate {

    interface Movimiento {
        CameraPosition aplicar(GoogleMap mapa);
    }

    final Movimiento movimiento;

    CameraUpdate(Movimiento movimiento) {
        this.movimiento = movimiento;
    }
}
