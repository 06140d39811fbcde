/*
 * Callbacks for a sync run: start, finish, or error with a message.
 */
package com.quanevel.app.interfaces;

/**
 * Progress of ServiceSincronizar.obtenerDatos.
 */
public interface OnSincronizacionListener {
    void onEmpezoSincronizacion();

    void onFinalizoSincronizacion();

    void onErrorSincronizacion(String mensaje);
}
