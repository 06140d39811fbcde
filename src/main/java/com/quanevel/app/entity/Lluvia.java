/*
 * Plain holder for one rain record: an id, a llu_cam_id reference, a reading in whole millimetres,
 * an int state and a creation date kept as text.
 */
package com.quanevel.app.entity;

public class Lluvia {

    private long id;
    private long llu_cam_id;
    /**
     * The reading is an int, so only whole millimetres can be stored.
     */
    private int llu_registro_mm;
    private int llu_estado;
    /**
     * Kept as a String exactly as received; nothing here parses it.
     */
    private String llu_fecha_alta;

    /*****************************
     * GETTERS & SETTERS
     *****************************/
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLlu_cam_id() {
        return llu_cam_id;
    }

    public void setLlu_cam_id(long llu_cam_id) {
        this.llu_cam_id = llu_cam_id;
    }

    public int getLlu_registro_mm() {
        return llu_registro_mm;
    }

    public void setLlu_registro_mm(int llu_registro_mm) {
        this.llu_registro_mm = llu_registro_mm;
    }

    public int getLlu_estado() {
        return llu_estado;
    }

    public void setLlu_estado(int llu_estado) {
        this.llu_estado = llu_estado;
    }

    public String getLlu_fecha_alta() {
        return llu_fecha_alta;
    }

    public void setLlu_fecha_alta(String llu_fecha_alta) {
        this.llu_fecha_alta = llu_fecha_alta;
    }
}
