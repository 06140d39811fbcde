package com.quanevel.app.interfaces;

/**
 * Told by ServiceNotificaciones after it posts a notification.
 */
public interface OnNotificacionEmitidaListener {
    void onSeEmitioNotificacion();
}
