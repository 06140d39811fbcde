package com.quanevel.app.interfaces;

import com.quanevel.app.entity.SentinelCapturaLote;

import java.util.List;

/**
 * Progress of ServiceSentinel: the captures of a period and the download of one image.
 */
public interface OnSincronizacionSentinelListener {
    void onEmpezoObtenerCapturas();

    void onFinalizoObtenerCapturas(List<SentinelCapturaLote> capturas);

    void onErrorObtenerCapturas(String mensaje);

    void onEmpezoDescargaImagen();

    void onFinalizoDescargaImagen();

    void onErrorDescargaImagen(String mensaje);
}
