/*
 * Data holder for a crop: an id, a name, an int active field and a list of IncidenciaTipo.
 * toString returns the name, so the crop is shown by that text wherever toString is used.
 */
package com.quanevel.app.entity;

import java.util.List;

public class Cultivo {

    private long id;
    private String cul_nombre;
    private int cul_activo;
    private List<IncidenciaTipo> incidenciaTipo;

    public Cultivo() {
    }

    /**
     * Sets only id and name; cul_activo stays 0 and the IncidenciaTipo list stays null until they
     * are set.
     */
    public Cultivo(long id, String cul_nombre) {
        this.id = id;
        this.cul_nombre = cul_nombre;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCul_nombre() {
        return cul_nombre;
    }

    public void setCul_nombre(String cul_nombre) {
        this.cul_nombre = cul_nombre;
    }

    public int getCul_activo() {
        return cul_activo;
    }

    public void setCul_activo(int cul_activo) {
        this.cul_activo = cul_activo;
    }

    public List<IncidenciaTipo> getIncidenciaTipo() {
        return incidenciaTipo;
    }

    public void setIncidenciaTipo(List<IncidenciaTipo> incidenciaTipo) {
        this.incidenciaTipo = incidenciaTipo;
    }

    @Override
    public String toString() {
        return cul_nombre;
    }
}
