/*
 * Holds one notification: its own id, references to a plot, a not_cam_id and an incident, dates
 * kept as strings, a comment, an int state, two int flags and an optional Incidencia object.
 * toJSONObject flattens part of these fields into a map for sending elsewhere.
 */
package com.quanevel.app.entity;

import java.util.HashMap;
import java.util.Map;

public class Notificacion {

    private long id;
    private long not_lot_id;
    private long not_cam_id;
    private long not_inc_id;
    private String not_fecha_ejecucion;
    private String not_comentario;
    private int not_estado;
    private String not_fecha_alta;
    /**
     * Kept separately from not_inc_id; setting one does not update the other.
     */
    private Incidencia incidencia;
    /**
     * Both flags are ints rather than booleans, stored as given.
     */
    private int not_notificada;
    private int not_de_sentinel;

    /**
     * Puts six entries in the map: id, not_inc_id, not_comentario, not_fecha_ejecucion,
     * not_fecha_alta and not_estado. Longs and ints are boxed, and null strings go in as null
     * values. not_lot_id, not_cam_id, both flags and the incidencia object are left out.
     */
    public Map<String, Object> toJSONObject() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("not_inc_id", not_inc_id);
        map.put("not_comentario", not_comentario);
        map.put("not_fecha_ejecucion", not_fecha_ejecucion);
        map.put("not_fecha_alta", not_fecha_alta);
        map.put("not_estado", not_estado);

        return map;
    }

    /*****************************
     * GETTERS & SETTERS
     *****************************/
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getNot_inc_id() {
        return not_inc_id;
    }

    public void setNot_inc_id(long not_inc_id) {
        this.not_inc_id = not_inc_id;
    }

    public String getNot_fecha_ejecucion() {
        return not_fecha_ejecucion;
    }

    public void setNot_fecha_ejecucion(String not_fecha_ejecucion) {
        this.not_fecha_ejecucion = not_fecha_ejecucion;
    }

    public String getNot_comentario() {
        return not_comentario;
    }

    public void setNot_comentario(String not_comentario) {
        this.not_comentario = not_comentario;
    }

    public int getNot_estado() {
        return not_estado;
    }

    public void setNot_estado(int not_estado) {
        this.not_estado = not_estado;
    }

    public String getNot_fecha_alta() {
        return not_fecha_alta;
    }

    public void setNot_fecha_alta(String not_fecha_alta) {
        this.not_fecha_alta = not_fecha_alta;
    }

    public Incidencia getIncidencia() {
        return incidencia;
    }

    public int getNot_notificada() {
        return not_notificada;
    }

    public void setNot_notificada(int not_notificada) {
        this.not_notificada = not_notificada;
    }

    public void setIncidencia(Incidencia incidencia) {
        this.incidencia = incidencia;
    }

    public int getNot_de_sentinel() {
        return not_de_sentinel;
    }

    public void setNot_de_sentinel(int not_de_sentinel) {
        this.not_de_sentinel = not_de_sentinel;
    }

    public long getNot_lot_id() {
        return not_lot_id;
    }

    public void setNot_lot_id(long not_lot_id) {
        this.not_lot_id = not_lot_id;
    }

    public long getNot_cam_id() {
        return not_cam_id;
    }

    public void setNot_cam_id(long not_cam_id) {
        this.not_cam_id = not_cam_id;
    }
}
