/*
 * Data holder for one incident on a lot, with a crop id, a description, sowing and creation dates,
 * a state, coordinates, an image string, an optional Notificacion and a list of
 * IncidenciaIncidenciaTipo links. toJSONObject flattens it into a nested map of plain values,
 * calling toJSONObject on the notification and on each link.
 */
package com.quanevel.app.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Incidencia {

    private long id;
    private long inc_lot_id;
    private long inc_cul_id;
    private List<IncidenciaIncidenciaTipo> incidenciaIncidenciaTipos;
    private String inc_descripcion;
    private String inc_fecha_siembra;
    private String inc_fecha_alta;
    /**
     * The state is a bare int, and this class defines no meaning for its values.
     */
    private int inc_estado;
    private double inc_lat;
    private double inc_lng;
    private String inc_imagen;
    private Notificacion notificacion;


    /**
     * Keys match the field names. Numbers are autoboxed as Long, Double and Integer, and null
     * strings are kept as null values because HashMap allows them. HashMap does not keep keys in
     * insertion order.
     */
    public Map<String, Object> toJSONObject() {
        Map<String, Object> incidencia = new HashMap<>();
        incidencia.put("id", this.id);
        incidencia.put("inc_lot_id", this.inc_lot_id);
        incidencia.put("inc_cul_id", this.inc_cul_id);
        incidencia.put("inc_descripcion", this.inc_descripcion);
        incidencia.put("inc_fecha_siembra", this.inc_fecha_siembra);
        incidencia.put("inc_fecha_alta", this.inc_fecha_alta);
        incidencia.put("inc_lat", this.inc_lat);
        incidencia.put("inc_lng", this.inc_lng);
        incidencia.put("inc_estado", this.inc_estado);
        incidencia.put("inc_imagen", this.inc_imagen);
        // When no notification is set, the notificacion key is left out entirely rather than
        // mapped to null.
        if (notificacion != null) {
            incidencia.put("notificacion", this.notificacion.toJSONObject());
        }

        // incidenciaIncidenciaTipos must be set before this is called, because a null list makes
        // the loop throw a NullPointerException. An empty list gives an empty list under the key.
        // Example: two links produce a two-element list holding their maps in list order.
        List<Object> incidTipos = new ArrayList<>();
        for (IncidenciaIncidenciaTipo iit : incidenciaIncidenciaTipos) {
            incidTipos.add(iit.toJSONObject());
        }

        incidencia.put("incidenciaIncidenciaTipos", incidTipos);
        return incidencia;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getInc_lot_id() {
        return inc_lot_id;
    }

    public void setInc_lot_id(long inc_lot_id) {
        this.inc_lot_id = inc_lot_id;
    }

    public long getInc_cul_id() {
        return inc_cul_id;
    }

    public void setInc_cul_id(long inc_cul_id) {
        this.inc_cul_id = inc_cul_id;
    }

    public String getInc_descripcion() {
        return inc_descripcion;
    }

    public void setInc_descripcion(String inc_descripcion) {
        this.inc_descripcion = inc_descripcion;
    }

    public String getInc_fecha_siembra() {
        return inc_fecha_siembra;
    }

    public void setInc_fecha_siembra(String inc_fecha_siembra) {
        this.inc_fecha_siembra = inc_fecha_siembra;
    }

    public double getInc_lat() {
        return inc_lat;
    }

    public void setInc_lat(double inc_lat) {
        this.inc_lat = inc_lat;
    }

    public double getInc_lng() {
        return inc_lng;
    }

    public void setInc_lng(double inc_lng) {
        this.inc_lng = inc_lng;
    }

    public String getInc_fecha_alta() {
        return inc_fecha_alta;
    }

    public void setInc_fecha_alta(String inc_fecha_alta) {
        this.inc_fecha_alta = inc_fecha_alta;
    }

    public List<IncidenciaIncidenciaTipo> getIncidenciaIncidenciaTipos() {
        return incidenciaIncidenciaTipos;
    }

    public void setIncidenciaIncidenciaTipos(List<IncidenciaIncidenciaTipo> incidenciaIncidenciaTipos) {
        this.incidenciaIncidenciaTipos = incidenciaIncidenciaTipos;
    }

    public int getInc_estado() {
        return inc_estado;
    }

    public void setInc_estado(int inc_estado) {
        this.inc_estado = inc_estado;
    }

    public Notificacion getNotificacion() {
        return notificacion;
    }

    public void setNotificacion(Notificacion notificacion) {
        this.notificacion = notificacion;
    }

    public String getInc_imagen() {
        return inc_imagen;
    }

    public void setInc_imagen(String inc_imagen) {
        this.inc_imagen = inc_imagen;
    }
}
