/*
 * Bundles the inputs for one satellite request: a date range, a latitude/longitude box, an
 * evalScript text, outline vertices and an output file name. It holds data only; nothing here
 * checks that fechaFrom comes before fechaTo or that each min is below its max.
 */
package com.quanevel.app.entity;

import java.util.Date;
import java.util.List;

public class SentinelServiceInput {

    private Date fechaFrom;
    private Date fechaTo;
    private double lat_min;
    private double lat_max;
    private double lng_min;
    private double lng_max;
    private String evalScript;
    /**
     * Stores the list reference as given; the getter returns that same list.
     */
    private List<Poligono> poligonos;
    /**
     * Kept as text with no checks; the value is used as given.
     */
    private String nombreArchivo;

    public Date getFechaFrom() {
        return fechaFrom;
    }

    public void setFechaFrom(Date fechaFrom) {
        this.fechaFrom = fechaFrom;
    }

    public Date getFechaTo() {
        return fechaTo;
    }

    public void setFechaTo(Date fechaTo) {
        this.fechaTo = fechaTo;
    }

    public double getLat_min() {
        return lat_min;
    }

    public void setLat_min(double lat_min) {
        this.lat_min = lat_min;
    }

    public double getLat_max() {
        return lat_max;
    }

    public void setLat_max(double lat_max) {
        this.lat_max = lat_max;
    }

    public double getLng_min() {
        return lng_min;
    }

    public void setLng_min(double lng_min) {
        this.lng_min = lng_min;
    }

    public double getLng_max() {
        return lng_max;
    }

    public void setLng_max(double lng_max) {
        this.lng_max = lng_max;
    }

    public String getEvalScript() {
        return evalScript;
    }

    public void setEvalScript(String evalScript) {
        this.evalScript = evalScript;
    }

    public List<Poligono> getPoligonos() {
        return poligonos;
    }

    public void setPoligonos(List<Poligono> poligonos) {
        this.poligonos = poligonos;
    }

    public String getNombreArchivo() {
        return nombreArchivo;
    }

    public void setNombreArchivo(String nombreArchivo) {
        this.nombreArchivo = nombreArchivo;
    }
}
