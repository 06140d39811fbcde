/*
 * Plain data holder for an evalscript row: a long id, a name, the script text and an int active
 * flag, each with a getter and setter and no checks.
 */
package com.quanevel.app.entity;

/**
 * A Sentinel evalscript: eva_descripcion holds the script text sent with each image request.
 */
public class Evalscript {

    private long id;
    private String eva_nombre;
    private String eva_descripcion;
    /**
     * Kept as an int rather than a boolean, and no range of values is enforced here.
     */
    private int eva_activo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEva_nombre() {
        return eva_nombre;
    }

    public void setEva_nombre(String eva_nombre) {
        this.eva_nombre = eva_nombre;
    }

    public String getEva_descripcion() {
        return eva_descripcion;
    }

    public void setEva_descripcion(String eva_descripcion) {
        this.eva_descripcion = eva_descripcion;
    }

    public int getEva_activo() {
        return eva_activo;
    }

    public void setEva_activo(int eva_activo) {
        this.eva_activo = eva_activo;
    }
}
