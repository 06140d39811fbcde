/*
 * Holds the link row between an incidencia and a tipo, with a state and a quantity, and can
 * flatten itself into a map for JSON.
 */
package com.quanevel.app.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A tipo (or subtipo) chosen for an incidencia, with its quantity.
 */
public class IncidenciaIncidenciaTipo {

    private long id;
    private long inc_id;
    private long tip_id;
    private int estado;
    private int cantidad;

    /**
     * Builds a fresh HashMap on each call and boxes all five fields under their own names as keys.
     * The ids become Long and estado and cantidad become Integer. Unset fields appear as 0 rather
     * than being left out.
     */
    public Map<String, Object> toJSONObject() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("inc_id", inc_id);
        map.put("tip_id", tip_id);
        map.put("estado", estado);
        map.put("cantidad", cantidad);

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

    public long getInc_id() {
        return inc_id;
    }

    public void setInc_id(long inc_id) {
        this.inc_id = inc_id;
    }

    public long getTip_id() {
        return tip_id;
    }

    public void setTip_id(long tip_id) {
        this.tip_id = tip_id;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }
}
