/*
 * Data holder for one campo. It holds its own id, the ubicacion and user ids it points to, a name
 * and a creation date string, plus lists of Lote, Notificacion and Lluvia and an incident count
 * that callers fill in. Setters store list references as passed and getters return those same
 * lists, with no copying.
 */
package com.quanevel.app.entity;

import java.util.List;

public class Campo {
    private long id;
    private long cam_ubi_id;
    private long cam_usr_id;
    private String cam_nombre;
    private String cam_fecha_alta;
    /**
     * These lists are null until a setter is called, so code that loops over them must set them
     * first.
     */
    private List<Lote> lotes;
    private int cantidadIncidentes;
    private List<Notificacion> notificaciones;
    private List<Lluvia> lluvias;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCam_ubi_id() {
        return cam_ubi_id;
    }

    public void setCam_ubi_id(long cam_ubi_id) {
        this.cam_ubi_id = cam_ubi_id;
    }

    public long getCam_usr_id() {
        return cam_usr_id;
    }

    public void setCam_usr_id(long cam_usr_id) {
        this.cam_usr_id = cam_usr_id;
    }

    public String getCam_nombre() {
        return cam_nombre;
    }

    public void setCam_nombre(String cam_nombre) {
        this.cam_nombre = cam_nombre;
    }

    public String getCam_fecha_alta() {
        return cam_fecha_alta;
    }

    public void setCam_fecha_alta(String cam_fecha_alta) {
        this.cam_fecha_alta = cam_fecha_alta;
    }

    public List<Lote> getLotes() {
        return lotes;
    }

    public void setLotes(List<Lote> lotes) {
        this.lotes = lotes;
    }

    public int getCantidadIncidentes() {
        return cantidadIncidentes;
    }

    public void setCantidadIncidentes(int cantidadIncidentes) {
        this.cantidadIncidentes = cantidadIncidentes;
    }

    public List<Notificacion> getNotificaciones() {
        return notificaciones;
    }

    public void setNotificaciones(List<Notificacion> notificaciones) {
        this.notificaciones = notificaciones;
    }

    public List<Lluvia> getLluvias() {
        return lluvias;
    }

    public void setLluvias(List<Lluvia> lluvias) {
        this.lluvias = lluvias;
    }

    /**
     * Returns cam_nombre, so anything that renders a Campo through toString shows its name. A null
     * name makes this return null.
     */
    @Override
    public String toString() {
        return cam_nombre;
    }
}
