/*
 * One vertex of a plot outline, linked to its plot through pol_lot_id; Lote.getArrayLatLng reads
 * pol_lat and pol_lng in list order to build the shape.
 */
package com.quanevel.app.entity;

public class Poligono {

    private long id;
    private long pol_lot_id;
    /**
     * Plain doubles with no range check; the setters accept any value.
     */
    private double pol_lat;
    private double pol_lng;
    private String pol_fecha_alta;

    /*****************************
     * GETTERS & SETTERS
     *****************************/
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPol_lot_id() {
        return pol_lot_id;
    }

    public void setPol_lot_id(long pol_lot_id) {
        this.pol_lot_id = pol_lot_id;
    }

    public double getPol_lat() {
        return pol_lat;
    }

    public void setPol_lat(double pol_lat) {
        this.pol_lat = pol_lat;
    }

    public double getPol_lng() {
        return pol_lng;
    }

    public void setPol_lng(double pol_lng) {
        this.pol_lng = pol_lng;
    }

    public String getPol_fecha_alta() {
        return pol_fecha_alta;
    }

    public void setPol_fecha_alta(String pol_fecha_alta) {
        this.pol_fecha_alta = pol_fecha_alta;
    }
}
