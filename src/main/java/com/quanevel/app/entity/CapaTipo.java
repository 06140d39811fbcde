/*
 * Describes one layer type: an id, a name, a description, and the int fields tip_activa and
 * tip_incidencia. All fields have plain getters and setters, with no validation.
 */
package com.quanevel.app.entity;

public class CapaTipo {

    public static final int CAPA_ZONA_DE_MUESTRO = 42;

    private long id;
    private String tip_nombre;
    private String tip_descripcion;
    /**
     * Kept as plain ints, and this class gives their values no meaning; any int set here is stored
     * as given.
     */
    private int tip_activa;
    private int tip_incidencia;

    public int getTip_incidencia() {
        return tip_incidencia;
    }

    public void setTip_incidencia(int tip_incidencia) {
        this.tip_incidencia = tip_incidencia;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTip_nombre() {
        return tip_nombre;
    }

    public void setTip_nombre(String tip_nombre) {
        this.tip_nombre = tip_nombre;
    }

    public String getTip_descripcion() {
        return tip_descripcion;
    }

    public void setTip_descripcion(String tip_descripcion) {
        this.tip_descripcion = tip_descripcion;
    }

    public int getTip_activa() {
        return tip_activa;
    }

    public void setTip_activa(int tip_activa) {
        this.tip_activa = tip_activa;
    }
}
