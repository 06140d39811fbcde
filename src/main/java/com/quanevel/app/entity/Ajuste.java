/*
 * Plain holder for one settings record: an id and six integer options, each with a getter and
 * setter that store the value exactly as given, with no range checks.
 */
package com.quanevel.app.entity;

public class Ajuste {
    private long id;
    /**
     * The map, notification and synchronisation options are plain ints rather than booleans or
     * enums. Callers must agree on what each number means, because this class defines no codes.
     */
    private int aju_mapa_tipo;
    private int aju_mapa_efecto;
    private int aju_notificacion_vibrar;
    private int aju_notificacion_sonido;
    /**
     * Stored as a bare int, with no unit recorded in this class.
     */
    private int aju_tiempo_sincronizacion;
    private int aju_imagenes_sentinel;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getAju_mapa_tipo() {
        return aju_mapa_tipo;
    }

    public void setAju_mapa_tipo(int aju_mapa_tipo) {
        this.aju_mapa_tipo = aju_mapa_tipo;
    }

    public int getAju_mapa_efecto() {
        return aju_mapa_efecto;
    }

    public void setAju_mapa_efecto(int aju_mapa_efecto) {
        this.aju_mapa_efecto = aju_mapa_efecto;
    }

    public int getAju_notificacion_vibrar() {
        return aju_notificacion_vibrar;
    }

    public void setAju_notificacion_vibrar(int aju_notificacion_vibrar) {
        this.aju_notificacion_vibrar = aju_notificacion_vibrar;
    }

    public int getAju_notificacion_sonido() {
        return aju_notificacion_sonido;
    }

    public void setAju_notificacion_sonido(int aju_notificacion_sonido) {
        this.aju_notificacion_sonido = aju_notificacion_sonido;
    }

    public int getAju_tiempo_sincronizacion() {
        return aju_tiempo_sincronizacion;
    }

    public void setAju_tiempo_sincronizacion(int aju_tiempo_sincronizacion) {
        this.aju_tiempo_sincronizacion = aju_tiempo_sincronizacion;
    }

    public int getAju_imagenes_sentinel() {
        return aju_imagenes_sentinel;
    }

    public void setAju_imagenes_sentinel(int aju_imagenes_sentinel) {
        this.aju_imagenes_sentinel = aju_imagenes_sentinel;
    }
}
