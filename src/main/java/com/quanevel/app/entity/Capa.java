/*
 * Data holder for one layer attached to a lot, which also serves as an ItemRowList row. The
 * interface methods expose the creation date, its year through Helper.getYearFromDb, the manual
 * date as stored, the name of the linked CapaTipo and the isFromSentinel flag.
 */
package com.quanevel.app.entity;

import com.quanevel.app.interfaces.ItemRowList;
import com.quanevel.app.util.Helper;

public class Capa implements ItemRowList {

    public static final long CAPA_INCIDENCIAS_MAPA_CE_030 = 1;

    private long id;
    private long cap_lot_id;
    private long cap_tip_id;
    private String cap_fecha_alta;
    private String cap_fecha_manual;
    private CapaTipo capa_tipo;
    private boolean isFromSentinel;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCap_lot_id() {
        return cap_lot_id;
    }

    public void setCap_lot_id(long cap_lot_id) {
        this.cap_lot_id = cap_lot_id;
    }

    public long getCap_tip_id() {
        return cap_tip_id;
    }

    public void setCap_tip_id(long cap_tip_id) {
        this.cap_tip_id = cap_tip_id;
    }

    public String getCap_fecha_alta() {
        return cap_fecha_alta;
    }

    public void setCap_fecha_alta(String cap_fecha_alta) {
        this.cap_fecha_alta = cap_fecha_alta;
    }

    public CapaTipo getCapa_tipo() {
        return capa_tipo;
    }

    public void setCapa_tipo(CapaTipo capa_tipo) {
        this.capa_tipo = capa_tipo;
    }

    public boolean isFromSentinel() {
        return isFromSentinel;
    }

    public void setFromSentinel(boolean fromSentinel) {
        isFromSentinel = fromSentinel;
    }

    public String getCap_fecha_manual() {
        return cap_fecha_manual;
    }

    public void setCap_fecha_manual(String cap_fecha_manual) {
        this.cap_fecha_manual = cap_fecha_manual;
    }

    @Override
    public String getFechaAlta() {
        return cap_fecha_alta;
    }

    /**
     * The year is derived from the stored creation date, whereas getAñoFechaManual below returns
     * the whole manual date string unchanged.
     */
    @Override
    public String getAñoFechaAlta() {
        return Helper.getYearFromDb(cap_fecha_alta);
    }

    @Override
    public String getAñoFechaManual() {
        return cap_fecha_manual;
    }

    /**
     * Requires capa_tipo to be set; if it is null, this throws a NullPointerException.
     */
    @Override
    public String getNombre() {
        return capa_tipo.getTip_nombre();
    }

    /**
     * Autoboxes the primitive flag, so the result is never null.
     */
    @Override
    public Boolean isSentinel() {
        return isFromSentinel;
    }

}
