/*
 * Data holder for an image linked to a lot through img_lot_id, with a name, a path and two date
 * strings. As an ItemRowList row it reports the name, the creation date, the year derived from
 * that date through Helper.getYearFromDb, and the manual date unchanged.
 */
package com.quanevel.app.entity;

import com.quanevel.app.interfaces.ItemRowList;
import com.quanevel.app.util.Helper;

public class Imagen implements ItemRowList {

    private long id;
    private long img_lot_id;
    private String img_nombre;
    /**
     * The path is stored as given; nothing in this class checks that it points to an existing
     * file.
     */
    private String img_path;
    private String img_fecha_alta;
    private String img_fecha_manual;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getImg_lot_id() {
        return img_lot_id;
    }

    public void setImg_lot_id(long img_lot_id) {
        this.img_lot_id = img_lot_id;
    }

    public String getImg_nombre() {
        return img_nombre;
    }

    public String getImg_path() {
        return img_path;
    }

    public void setImg_path(String img_path) {
        this.img_path = img_path;
    }

    public void setImg_nombre(String img_nombre) {
        this.img_nombre = img_nombre;
    }

    public String getImg_fecha_alta() {
        return img_fecha_alta;
    }

    public void setImg_fecha_alta(String img_fecha_alta) {
        this.img_fecha_alta = img_fecha_alta;
    }

    public String getImg_fecha_manual() {
        return img_fecha_manual;
    }

    public void setImg_fecha_manual(String img_fecha_manual) {
        this.img_fecha_manual = img_fecha_manual;
    }

    @Override
    public String getFechaAlta() {
        return img_fecha_alta;
    }

    @Override
    public String getAñoFechaAlta() {
        return Helper.getYearFromDb(img_fecha_alta);
    }

    @Override
    public String getAñoFechaManual() {
        return img_fecha_manual;
    }

    @Override
    public String getNombre() {
        return img_nombre;
    }

    /**
     * Always returns false, so images are never flagged as Sentinel rows, unlike Capa, which
     * returns its own flag.
     */
    @Override
    public Boolean isSentinel() {
        return false;
    }
}
