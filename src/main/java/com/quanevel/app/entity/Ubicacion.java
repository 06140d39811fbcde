/*
 * Holds a location entry: an id, a name and a ubi_padre_id, all left at their defaults (0 or null)
 * until set.
 */
package com.quanevel.app.entity;

public class Ubicacion {

    private long id;
    private String ubi_nombre;
    private long ubi_padre_id;

    /*****************************
     * GETTERS & SETTERS
     *****************************/
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUbi_nombre() {
        return ubi_nombre;
    }

    public void setUbi_nombre(String ubi_nombre) {
        this.ubi_nombre = ubi_nombre;
    }

    public long getUbi_padre_id() {
        return ubi_padre_id;
    }

    public void setUbi_padre_id(long ubi_padre_id) {
        this.ubi_padre_id = ubi_padre_id;
    }
}
